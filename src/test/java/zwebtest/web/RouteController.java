package zwebtest.web;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Alias;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.GET;
import net.quavadex.core.mvc.annotation.HttpMethod;
import net.quavadex.core.mvc.annotation.POST;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class RouteController {
  // no method annotation: any HTTP method
  public Result any(@HttpMethod String method) {
    return Results.text_plain("any " + method);
  }

  @GET
  public Result show() {
    return Results.text_plain("show");
  }

  @POST
  @Alias("store")
  public Result save() {
    return Results.text_plain("saved");
  }

  @Alias("/items/{id}/part/{part}")
  public Result item(@Param("id") int id, @Param("part") String part) {
    return Results.text_plain("item " + id + " " + part);
  }
}
