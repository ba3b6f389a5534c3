/*
 * Declares three actions that ControllerScanner maps under /greet. hello and page read the name
 * query parameter with "world" as fallback, while user reads a path segment.
 */
package example;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Alias;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Default;
import net.quavadex.core.mvc.annotation.Param;

/** Actions under /greet: the class name without "Controller". */
@Controller
public class GreetController {

  // GET /greet/hello?name=Ann
  public Result hello(@Param("name") @Default("world") String name) {
    return Results.text_plain("Hello, " + name + "!");
  }

  // GET /greet/user/42
  @Alias("user/{id}")
  public Result user(@Param("id") long id) {
    // The alias has no leading "/", so the scan puts the class base in front of it and maps this
    // action to /greet/user/{id}.
    return Results.text_plain("User #" + id);
  }

  // GET /greet/page?name=Ann renders WEB-INF/views/greet.jsp
  public Result page(@Param("name") @Default("world") String name) {
    return Results.render("greet.jsp", "name", name);
  }
}
