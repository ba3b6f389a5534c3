/*
 * Exercises parameter binding. Each action receives values the framework injects, such as request
 * parameters with defaults and arrays, a path variable, a bean, headers, cookies, session data,
 * client address, URI, config values, servlet and framework objects, primitive and char types, and
 * the Authorization header. It echoes them joined with '|' as plain text, so a test compares one
 * string.
 */
package zwebtest.web;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.config.annotation.GetConfig;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.RequestParameters;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Alias;
import net.quavadex.core.mvc.annotation.Authorization;
import net.quavadex.core.mvc.annotation.BaseURL;
import net.quavadex.core.mvc.annotation.BeanParam;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Cookie;
import net.quavadex.core.mvc.annotation.Cookies;
import net.quavadex.core.mvc.annotation.CurrentURI;
import net.quavadex.core.mvc.annotation.DELETE;
import net.quavadex.core.mvc.annotation.Default;
import net.quavadex.core.mvc.annotation.Header;
import net.quavadex.core.mvc.annotation.HttpMethod;
import net.quavadex.core.mvc.annotation.IP;
import net.quavadex.core.mvc.annotation.OPTIONS;
import net.quavadex.core.mvc.annotation.Param;
import net.quavadex.core.mvc.annotation.Root;
import net.quavadex.core.mvc.annotation.Session;

@Controller
public class BindController {

  /**
   * Has setters only, and user() reads its private fields directly, which a nested class is
   * allowed to do.
   */
  public static class User {
    private String name;
    private int age;

    public void setName(String name) {
      this.name = name;
    }

    public void setAge(int age) {
      this.age = age;
    }
  }

  /**
   * Printed first by params(); it stays null, shown as "null", unless setTitle is called.
   */
  private String title;

  public void setTitle(String title) {
    this.title = title;
  }

  public Result params(@Param("name") String name, @Param("age") @Default("18") int age,
      @Param("tags") String[] tags, @Param("score") Integer score) {
    // Output order is title|name|age|tags|score, e.g. null|bob|18|[x, y]|null.
    return Results.text_plain(title + "|" + name + "|" + age + "|" + Arrays.toString(tags) + "|" + score);
  }

  /**
   * uid comes from the {uid} segment, so user/7 with name ann and age 3 gives 7:ann:3.
   */
  @Alias("user/{uid}")
  public Result user(@Param("uid") long uid, @BeanParam("user") User user) {
    return Results.text_plain(uid + ":" + user.name + ":" + user.age);
  }

  public Result ctx(@Header("X-Token") String token, @Cookie("sid") String sid, @Cookies Map<String, Object> cookies,
      @Session("who") String who, @IP String ip, @CurrentURI String uri, @HttpMethod String method,
      @BaseURL String baseUrl, @Root String root, @GetConfig("app.server") String server, @Inject Greeter greeter) {
    // root is reduced to whether it ends in /src/test/webapp, so the output does not depend on the
    // machine's path. greeter.greet(sid) prints "hello " plus the cookie value.
    return Results.text_plain(token + "|" + sid + "|" + cookies.get("k") + "|" + who + "|" + ip + "|" + uri + "|"
        + method + "|" + baseUrl + "|" + root.endsWith("/src/test/webapp") + "|" + server + "|" + greeter.greet(sid));
  }

  public Result types(HttpServletRequest req, HttpServletResponse res, HttpSession session, ServletContext sc,
      RequestContext rc, RequestParameters rp, ZWeb zweb, IOC ioc, ZWebConfig cfg) {
    // These are identity checks, not equals: the session against the RequestContext's, and
    // zweb.getIOC() against the injected IOC.
    return Results.text_plain(req.getParameter("q") + "|" + (res != null) + "|" + (session == rc.session()) + "|"
        + sc.getContextPath() + "|" + rp.serialize() + "|" + (zweb.getIOC() == ioc) + "|" + cfg.getAppConfig().getServer());
  }

  public Result scale(@Param("f") float f, @Param("b") byte b, @Param("s") short s) {
    // Values print by Java's own rules, e.g. f=2 prints 2.0.
    return Results.text_plain(f + "|" + b + "|" + s);
  }

  public Result chars(@Param("c") char c, @Param("d") Character d, @Param("cs") char[] cs) {
    // c is a primitive char and d is a boxed Character, which prints null when unset. cs becomes a
    // String built from the char array.
    return Results.text_plain(c + "|" + d + "|" + new String(cs));
  }

  /**
   * Binds the same Authorization header twice, once decoded and once as sent (decode = false).
   */
  public Result auth(@Authorization String decoded, @Authorization(decode = false) String raw) {
    return Results.text_plain(decoded + "|" + raw);
  }

  @Alias("/shop")
  public Result shop(@BaseURL String baseUrl) {
    return Results.text_plain(baseUrl);
  }

  /**
   * delete and options share the alias form; the DELETE or OPTIONS method decides which one runs.
   */
  @DELETE
  @Alias("form")
  public Result delete(@Param("id") String[] ids, @Param("note") String note) {
    // ids prints through Arrays.toString, e.g. "delete [1, 2] x".
    return Results.text_plain("delete " + Arrays.toString(ids) + " " + note);
  }

  @OPTIONS
  @Alias("form")
  public Result options(@Param("id") String[] ids) {
    return Results.text_plain("options " + Arrays.toString(ids));
  }
}
