/*
 * Starts one embedded Jetty server from the web config for the whole class. Each test sends HTTP
 * requests to binding endpoints and compares the pipe-joined values that the controller echoes
 * back with an exact string. Every call goes through the body helper, which fails the test on any
 * status other than 200 and otherwise hands back the body. The tests cover query and form
 * parameters, path variables, nested bean fields, char values, form bodies on DELETE and OPTIONS,
 * headers, cookies, sessions, and missing or empty values.
 */
package net.quavadex.core.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: request binding through ZWebFilter in Jetty (zwebtest.web.BindController). */
public class WebBindingTest {

  /**
   * Shared by every test. It is created once before the first test and stopped after the last.
   */
  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new JettyServer("classpath:web.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static String body(JettyServer.Response r) {
    // The body is the failure message, so an error page returned with a non-200 status shows up in
    // the report.
    assertEquals(r.body(), 200, r.status);
    return r.body();
  }

  @Test
  public void bindsParamsPathBeansFieldsAndFormBodies() throws Exception {
    // The repeated tags parameter binds as a list, which prints as [x, y].
    assertEquals("T|ann|30|[x, y]|5", body(server.get("/bind/params?title=T&name=ann&age=30&tags=x&tags=y&score=5")));
    // The POST body is percent-decoded, so b%25c arrives as b%c. score=abc does not convert and
    // comes back null, and the absent title and tags also stay null.
    assertEquals("null|b%c|7|null|null", body(server.post("/bind/params", "name=b%25c&age=7&score=abc")));
    assertEquals("42:ann:30", body(server.get("/bind/user/42?user.name=ann&user.age=30")));
    // With no user.age sent, the bean's age stays 0.
    assertEquals("9:bob:0", body(server.post("/bind/user/9", "user.name=bob")));
    assertEquals("x|y|ab", body(server.get("/bind/chars?c=x&d=y&cs=a&cs=b")));
    String form = "id=1&id=2&note=a%20b";
    byte[] bytes = form.getBytes("UTF-8");
    String type = "application/x-www-form-urlencoded";
    // A form body sent with DELETE still binds: the two id values become [1, 2] and a%20b decodes
    // to "a b".
    assertEquals("delete [1, 2] a b", body(server.request("DELETE", "/bind/form", bytes, "Content-Type", type)));
    assertEquals("options [3]", body(server.request("OPTIONS", "/bind/form", "id=3".getBytes("UTF-8"), "Content-Type", type)));
  }

  @Test
  public void bindsRequestDataAndFrameworkObjects() throws Exception {
    // Opens a session. The loop keeps the name=value part, before the first semicolon, of the last
    // Set-Cookie header that starts with JSESSIONID=; if no header matches, session stays null.
    JettyServer.Response login = server.get("/resp/extras");
    String session = null;
    for (String c : login.headers.get("Set-Cookie")) {
      session = c.startsWith("JSESSIONID=") ? c.split(";")[0] : session;
    }
    for (String sid : new String[] { "s1", "s2" }) {
      String ctx = body(server.get("/bind/ctx/", "X-Token", "tok", "Cookie", session + "; sid=" + sid + "; k=v"));
      // The eighth field is the base URL, whose port changes from run to run. It is checked by
      // pattern and then spliced into the exact expected string.
      String base = ctx.split("\\|")[7];
      assertTrue(base, base.matches("http://127\\.0\\.0\\.1:\\d+"));
      assertEquals("tok|" + sid + "|v|alice|127.0.0.1|/bind/ctx|GET|" + base + "|true|ZWeb-Web1|hello " + sid, ctx);
    }
    assertEquals("user:pass|Basic dXNlcjpwYXNz", body(server.get("/bind/auth", "Authorization", "Basic dXNlcjpwYXNz")));
    assertEquals("http://shop.example", body(server.get("/shop", "Host", "shop.example")));
    String types = body(server.get("/bind/types?q=1&b=2"));
    // The query string is expected back as ?b=2&q=1, not in the order it was sent.
    assertEquals("1|true|true||?b=2&q=1|true|ZWeb-Web1", types);
  }

  @Test
  public void missingParamsTakeTheDefaultOrStayEmpty() throws Exception {
    // With no parameters at all, age takes 18 and every other field stays null.
    assertEquals("null|null|18|null|null", body(server.get("/bind/params")));
    // An empty name binds as the empty string, while an empty age gives 0 rather than the 18 used
    // when age is absent.
    assertEquals("null||0|null|null", body(server.get("/bind/params?name=&age=")));
    assertEquals("0.0|0|0", body(server.get("/bind/scale?f=")));
    assertTrue(body(server.get("/bind/ctx")).startsWith("null|null|null|null|127.0.0.1|/bind/ctx|GET|"));
  }
}
