package zwebtest.web2;

import net.quavadex.core.mvc.ActionInvoker;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Interceptor;
import net.quavadex.core.mvc.annotation.Param;

/** Interceptors: each before step appends its mark to the "trace" param, each after step to the X-After header. */
@Interceptor(defaultMethod = "yml")
public class Steps {
  public static Result add(Result prev, String mark) {
    // A null prev starts the trace empty; otherwise the trace param is extended, e.g. trace C plus
    // mark B gives CB.
    Object t = prev == null ? null : prev.getParams().get("trace");
    return Results.next().setParam("trace", (t == null ? "" : t) + mark);
  }

  public static Result mark(Result r, String mark) {
    String h = r.getHeaders().get("X-After");
    // Appends to any existing X-After value, so after steps accumulate, e.g. m then c gives mc.
    return r.setHeader("X-After", (h == null ? "" : h) + mark);
  }

  public Result yml(Result prev, @Param("token") String token) {
    // A missing token throws, a token of bad stops with forbidden, and any other token continues.
    if (token == null) {
      throw new IllegalStateException("no token");
    } else if ("bad".equals(token)) {
      return Results.forbidden("denied " + token);
    }
    return add(prev, "Y").setModelAttr("who", "yml").setBeanParam("acct", "u-" + token);
  }

  public Result cls(Result prev) {
    return add(prev, "C");
  }

  public Result post(Result prev) {
    return add(prev, "P");
  }

  // an interceptor gets the ActionInvoker of the action it wraps
  public Result after(Result r, ActionInvoker ai) {
    // m only when the wrapped method is named run, ? for any other.
    return mark(r, "run".equals(ai.getRequestMapping().getInvoker().getMethod()) ? "m" : "?");
  }

  public Result ymlAfter(Result r) {
    return mark(r, "y");
  }
}
