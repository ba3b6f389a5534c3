/*
 * Throws a chosen exception from boom so a test can see which handler answers. The OnState class
 * catches IllegalStateException, the class's own onArg catches IllegalArgumentException, and
 * Global answers RuntimeException with service unavailable.
 */
package zwebtest.web2;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Catch;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.ExceptionHanlder;
import net.quavadex.core.mvc.annotation.HandleException;
import net.quavadex.core.mvc.annotation.Param;

@Controller
@HandleException
public class ErrController {
  @HandleException(ErrController.OnState.class)
  public Result boom(@Param("kind") String kind) throws java.io.IOException {
    if ("state".equals(kind)) {
      throw new IllegalStateException("s");
    } else if ("arg".equals(kind)) {
      throw new IllegalArgumentException("a");
    } else if ("num".equals(kind)) {
      // NumberFormatException is a subclass of IllegalArgumentException, the type onArg declares.
      throw new NumberFormatException("n");
    } else if ("op".equals(kind)) {
      throw new UnsupportedOperationException("o");
    } else if ("io".equals(kind)) {
      // IOException is checked and is not a RuntimeException, so it does not match Global's catch
      // type.
      throw new java.io.IOException("i");
    }
    return Results.text_plain("fine");
  }

  @Catch(IllegalArgumentException.class)
  public Result onArg(IllegalArgumentException e) {
    // kind=arg gives status 422 with the text "class a".
    return Results.status(422).text_plain("class " + e.getMessage());
  }

  @ExceptionHanlder
  public static class OnState {
    @Catch(IllegalStateException.class)
    public Result on(IllegalStateException e, @Param("kind") String kind) {
      // Receives the kind parameter as well as the exception, so kind=state gives 418 with "method
      // s state".
      return Results.status(418).text_plain("method " + e.getMessage() + " " + kind);
    }
  }

  /** The yml mvc.exception_handler. */
  @ExceptionHanlder
  public static class Global {
    @Catch(RuntimeException.class)
    public Result on(RuntimeException e) {
      return Results.service_unavailable("global " + e.getMessage());
    }
  }
}
