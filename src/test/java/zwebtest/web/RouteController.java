/*
 * Routing cases: an action open to any HTTP method, plain GET and POST actions, a POST action
 * renamed by alias, a GET/POST pair sharing the route edit, and a path alias with two variables.
 */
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

  // GET edit is form() by its alias, POST edit is edit() by its name
  @GET
  @Alias("edit")
  public Result form() {
    return Results.text_plain("form");
  }

  @POST
  public Result edit() {
    return Results.text_plain("edited");
  }

  @Alias("/items/{id}/part/{part}")
  public Result item(@Param("id") int id, @Param("part") String part) {
    return Results.text_plain("item " + id + " " + part);
  }
}
