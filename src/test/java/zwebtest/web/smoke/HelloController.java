package zwebtest.web.smoke;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class HelloController {
  public Result say(@Param("name") String name) {
    return Results.text_plain("hi " + name);
  }
  public Result page(@Param("name") String name) {
    return Results.render("hello.jsp", "name", name);
  }
}
