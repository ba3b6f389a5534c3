/*
 * Cached actions that share the runs counter, so each output shows whether the body ran again.
 * count caches per id in group web2, brief caches for one second ignoring t, and user takes its
 * key from generateKey.
 */
package zwebtest.web2;

import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.mvc.CacheKeyGenerator;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Cache;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class CacheController implements CacheKeyGenerator {
  /**
   * Static, so it counts across all three actions and every controller instance.
   */
  static int runs;

  @Cache(group = "web2", keyParams = "id")
  public Result count(@Param("id") String id, CacheManager cm) {
    runs++;
    // X-Cached reports whether the cache manager already lists the web2 group at the time of this
    // run.
    Result r = Results.text_plain("id " + id + " run " + runs).setHeader("X-Run", runs)
        .setHeader("X-Cached", cm.groups().contains("web2"));
    // id 0 opts out through notCache, so that call runs every time.
    return "0".equals(id) ? r.notCache() : r;
  }

  @Cache(expired = "1s", ignoreKeyParams = "t")
  public Result brief(@Param("id") String id) {
    return Results.text_plain("brief " + id + " run " + ++runs);
  }

  @Cache(keyGenerator = CacheController.class)
  public Result user() {
    return Results.text_plain("user run " + ++runs);
  }

  // the key of user(): the X-User header; none -> blank key -> no cache
  @Override
  public String generateKey(RequestContext reqCtx, Cache ann) {
    // getHeader returns null when the request has no X-User header.
    return reqCtx.request.getHeader("X-User");
  }
}
