/*
 * Sends requests through an embedded Jetty server to check how the filter routes URIs to
 * controller methods. Routing is tested by convention, by alias, by path parameters and by HTTP
 * method. Other tests cover template files rendered for their URI and requests that fall through
 * to 404. The last test floods the filter with distinct URIs and then reads two of its private
 * cache fields by reflection, so the field names in that test must match ZWebFilter's declared
 * fields.
 */
package net.quavadex.core.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: routing through ZWebFilter in Jetty (zwebtest.web.RouteController, WEB-INF/views/route). */
public class WebRoutingTest {

  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new JettyServer("classpath:web.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static void expect(JettyServer.Response r, int status, String body) {
    // Checks the status before the body, so a failed route reports its status code first.
    assertEquals(status, r.status);
    assertEquals(body, r.body());
  }

  @Test
  public void routesByConventionAliasPathParamsAndMethod() throws Exception {
    expect(server.get("/route/any"), 200, "any GET");
    // A trailing slash reaches the same route as /route/any.
    expect(server.post("/route/any/", "x=1"), 200, "any POST");
    // A PUT with no body still reaches the catch-all method.
    expect(server.request("PUT", "/route/any", null), 200, "any PUT");
    expect(server.get("/route/show"), 200, "show");
    expect(server.post("/route/store", ""), 200, "saved");
    expect(server.get("/route/edit"), 200, "form");
    expect(server.post("/route/edit", ""), 200, "edited");
    expect(server.get("/items/7/part/wheel"), 200, "item 7 wheel");
    // The path parameter is percent-decoded, so a%20b binds as "a b".
    expect(server.get("/items/12/part/a%20b"), 200, "item 12 a b");
    // The header is lowercased before the comparison, so the check ignores case.
    assertEquals("text/plain;charset=utf-8", server.get("/route/show").header("Content-Type").toLowerCase());
  }

  @Test
  public void rendersTemplateFilesForTheirUri() throws Exception {
    JettyServer.Response r = server.get("/route/about?who=ann");
    expect(r, 200, "About ann 6\n");
    assertTrue(r.header("Content-Type").startsWith("text/html"));
    expect(server.get("/route/help"), 200, "<p>static help</p>\n");
  }

  @Test
  public void unmappedUriAndWrongMethodFallThroughTo404() throws Exception {
    assertEquals(404, server.get("/route/nothing").status);
    // The same unmapped URI is asked for twice, so a repeated lookup must answer 404 just like the
    // first one.
    assertEquals(404, server.get("/route/nothing").status);
    // store answers POST only and show answers GET only, so the opposite method gets 404.
    assertEquals(404, server.get("/route/store").status);
    assertEquals(404, server.post("/route/show", "").status);
    // A URI shorter than the items pattern matches no route.
    assertEquals(404, server.get("/items/7").status);
  }

  // many distinct unmapped and path-parameter URIs: the filter's route caches stay bounded
  @Test
  public void routeCachesStayBounded() throws Exception {
    // Runs 1001 iterations, one past the bound of 1000. Each iteration adds a new unmapped URI and
    // a new path-parameter URI.
    for (int i = 0; i < 1001; i++) {
      server.get("/route/nothing/" + i);
      server.get("/items/" + i + "/part/p");
    }
    for (String name : new String[] { "theURIThatNotMatchAnyMappings", "theURIThatMatchMapping" }) {
      Field f = ZWebFilter.class.getDeclaredField(name);
      f.setAccessible(true);
      Object cache = f.get(server.filter.getFilter());
      // The cache field may be a Map or a Set. A field of any other type would fail here with
      // ClassCastException.
      int size = cache instanceof Map ? ((Map<?, ?>) cache).size() : ((Set<?>) cache).size();
      assertTrue(name + " " + size, size <= 1000);
    }
  }
}
