package zwebtest.web2;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Cache;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class CacheController {
  static int runs;

  @Cache(group = "web2", keyParams = "id")
  public Result count(@Param("id") String id) {
    runs++;
    Result r = Results.text_plain("id " + id + " run " + runs).setHeader("X-Run", runs);
    return "0".equals(id) ? r.notCache() : r;
  }
}
