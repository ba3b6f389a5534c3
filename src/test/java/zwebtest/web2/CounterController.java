/*
 * Singleton controller whose hits field counts every call to hit across requests. Each response
 * puts the count before the text of other.hello().
 */
package zwebtest.web2;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Singleton;

@Controller
@Singleton
public class CounterController {
  private int hits;

  public Result hit(OtherController other) {
    hits++;
    return Results.text_plain(hits + " " + other.hello());
  }
}
