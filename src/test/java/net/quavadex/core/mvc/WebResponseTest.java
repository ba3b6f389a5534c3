/*
 * Starts one Jetty server for the class and checks what the response endpoints send back: status,
 * Content-Type prefix, body, and the headers added to every response. The expect helper issues a
 * GET, checks those values and returns the response, so tests can go on to check headers, cookies
 * or raw bytes. Passing null as the body skips the body comparison; binary replies use this and
 * are read from the bytes field instead. The covered cases are plain, HTML, XML and JSON bodies,
 * serialized objects, wrapped responses, byte arrays, JSP and template views, downloads, zip
 * archives, 404, redirects, extra headers, cookies and sessions.
 */
package net.quavadex.core.mvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: responses through ZWebFilter in Jetty (zwebtest.web.RespController, WEB-INF/views/resp). */
public class WebResponseTest {

  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new JettyServer("classpath:web.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  // status, Content-Type prefix and body; every response carries mvc.http.headers and app.server
  static JettyServer.Response expect(String path, int status, String type, String body) throws Exception {
    JettyServer.Response r = server.get(path);
    assertEquals(path, status, r.status);
    // The actual Content-Type is the failure message, so a wrong type is shown as it arrived.
    assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith(type));
    if (body != null) {
      assertEquals(body, r.body());
    }
    assertEquals("DENY", r.header("X-Frame-Options"));
    assertEquals("zweb", r.header("X-App"));
    assertEquals("ZWeb-Web1", r.header("Server"));
    return r;
  }

  @Test
  public void writesBodiesTemplatesAndDownloads() throws Exception {
    expect("/resp/kind", 200, "text/plain", "plain");
    expect("/resp/kind?k=html", 200, "text/html", "<b>h</b>");
    expect("/resp/kind?k=xml", 200, "text/xml", "<x/>");
    expect("/resp/kind?k=json", 200, "application/json", "{\"a\":1}");
    expect("/resp/obj", 200, "application/json", "{\"name\":\"bob\",\"tags\":[\"a\",\"b\"]}");
    // The wrapped response serializes as JSON with its status and description, a body whose
    // newline is escaped, a header value with escaped quotes, and a cookie list in which domain is
    // null and maxAge is -1.
    expect("/resp/wrapped", 200, "application/json", "{\"status\":201,\"statusDesc\":\"Created\",\"body\":\"two\\nlines\","
        + "\"headers\":{\"X-Note\":\"say \\\"hi\\\"\"},\"cookies\":[{\"name\":\"a\",\"value\":\"1\",\"domain\":null,"
        + "\"path\":\"/\",\"maxAge\":-1,\"secure\":false}]}");
    assertArrayEquals(new byte[] { 1, 2, 3 }, expect("/resp/bytes", 200, "application/octet-stream", null).bytes);
    expect("/resp/page?name=ann", 200, "text/html", "Page ann!\n");
    // The decoded name %3Cb%3E is expected in the page as a literal <b>, unescaped.
    expect("/resp/page?name=%3Cb%3E", 200, "text/html", "Page <b>!\n");
    // n=4 renders as 5.
    expect("/resp/count?n=4", 200, "text/html", "5\n");
    assertEquals(500, server.get("/resp/count?n=four").status); // the JSP fails
    expect("/resp/tpl?name=bob", 200, "text/html", "Hi bob, 42");
    // Without a name parameter the template writes an empty name, but the fixed 42 still appears.
    expect("/resp/tpl", 200, "text/html", "Hi , 42");
    JettyServer.Response f = expect("/resp/file", 200, "application/x-download", "file body");
    assertEquals("attachment;filename=report.txt", f.header("Content-Disposition"));
    // With zip=true the download comes as an archive. Only the first entry is checked, and its
    // name must end in .txt.
    JettyServer.Response z = expect("/resp/file?zip=true", 200, "application/zip", null);
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(z.bytes));
    assertTrue(zip.getNextEntry().getName().endsWith(".txt"));
  }

  @Test
  public void setsStatusRedirectHeadersCookiesAndSession() throws Exception {
    expect("/resp/missing", 404, "text/plain", "no such thing");
    JettyServer.Response r = server.get("/resp/go");
    assertEquals(302, r.status);
    assertTrue(r.header("Location"), r.header("Location").endsWith("/resp/kind?k=xml"));
    r = server.get("/resp/go?q=Tom+%26+Jerry");
    // The encoded plus signs and ampersand in the query stay encoded in the redirect Location.
    assertTrue(r.header("Location"), r.header("Location").contains("q=Tom+%26+Jerry"));
    r = expect("/resp/extras", 200, "text/plain", "extras");
    assertEquals("1", r.header("X-Extra"));
    String cookies = r.headers.get("Set-Cookie").toString();
    // Cookie a is set with Path=/. Cookie b is deleted: it has an empty value and an expiry at the
    // 1970 epoch.
    assertTrue(cookies, cookies.contains("a=1; Path=/") && cookies.contains("b=; Path=/; Expires=Thu, 01-Jan-1970"));
    assertTrue(cookies, cookies.contains("JSESSIONID="));
  }
}
