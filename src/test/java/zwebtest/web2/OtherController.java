/*
 * Builds a greeting from the set name and a running call count, served as plain text by who.
 */
package zwebtest.web2;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;

@Controller
public class OtherController {
  private String name;
  private int hits;

  public void setName(String name) {
    this.name = name;
  }

  public String hello() {
    // The counter rises before concatenation, so name "a" gives "hello a 1", then "hello a 2".
    return "hello " + name + " " + ++hits;
  }

  public Result who() {
    return Results.text_plain(hello());
  }
}
