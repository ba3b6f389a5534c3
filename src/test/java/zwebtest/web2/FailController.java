/*
 * Chooses one of three exceptions from the kind parameter, e.g. kind=bad throws
 * BadRequestException with "no id". Any other kind, or none, returns "fine".
 */
package zwebtest.web2;

import net.quavadex.core.db.VersionConflictException;
import net.quavadex.core.mvc.BadRequestException;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

/** No handler of its own: the global one (SimpleExceptionHandler by default) takes its exceptions. */
@Controller
public class FailController {
  public Result fail(@Param("kind") String kind) {
    if ("version".equals(kind)) {
      // Unlike the other two, this exception is built without a message.
      throw new VersionConflictException();
    } else if ("bad".equals(kind)) {
      throw new BadRequestException("no id");
    } else if ("npe".equals(kind)) {
      throw new NullPointerException("gone");
    }
    return Results.text_plain("fine");
  }
}
