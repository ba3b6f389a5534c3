/*
 * Returns each kind of response the Results builder offers. These include typed text bodies, a
 * JSON map, raw bytes, a redirect with added parameters, a 201 with a header and cookie, a 404,
 * cookie and session changes, a temp-file download or zip, and JSP and string-template rendering.
 */
package zwebtest.web;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class RespController {

  public Result kind(@Param("k") String k) {
    // Any k other than html, xml or json, including none, falls through to plain text.
    if ("html".equals(k)) {
      return Results.html("<b>h</b>");
    } else if ("xml".equals(k)) {
      return Results.xml("<x/>");
    } else if ("json".equals(k)) {
      return Results.json("{\"a\":1}");
    }
    return Results.text_plain("plain");
  }

  public Result obj() {
    // LinkedHashMap keeps insertion order, with name before tags.
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("name", "bob");
    m.put("tags", Arrays.asList("a", "b"));
    return Results.json(m);
  }

  public Result bytes() {
    return Results.body(new byte[] { 1, 2, 3 }).setContentType("application/octet-stream");
  }

  public Result go(@Param("q") String q) {
    // Redirects to /resp/kind with k=xml added, plus the caller's q.
    return Results.redirect("/resp/kind").setParam("k", "xml").setParam("q", q);
  }

  public Result wrapped() {
    // The header value holds embedded quotes and the body holds a newline, before json() is
    // applied.
    return Results.created().setHeader("X-Note", "say \"hi\"").setCookie("a", "1").bodyStr("two\nlines").json();
  }

  public Result missing() {
    return Results.not_found("no such thing");
  }

  public Result extras() {
    return Results.ok("extras").setHeader("X-Extra", "1").setCookie("a", "1").removeCookie("b")
        .setSessionAttr("who", "alice");
  }

  public Result file(@Param("zip") boolean zip) throws Exception {
    // Creates a new temp file on every call. It is removed only at JVM exit through deleteOnExit,
    // and it holds the UTF-8 bytes of "file body".
    File f = File.createTempFile("zweb", ".txt");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write("file body".getBytes("UTF-8"));
    out.close();
    // zip=true sends the file inside all.zip; otherwise it goes out as report.txt.
    return zip ? Results.zip("all.zip", f) : Results.file("report.txt", f);
  }

  public Result page(@Param("name") String name) {
    return Results.render("resp/page.jsp", "name", name);
  }

  public Result count(@Param("n") String n) {
    return Results.render("resp/count.jsp", "n", n);
  }

  public Result tpl(@Param("name") String name) {
    // n is bound to the Integer 41, so ${n + 1} relies on arithmetic in the template. nobody is
    // never bound.
    return Results.renderString("Hi ${name}, ${n + 1}${nobody}", "name", name, "n", 41);
  }
}
