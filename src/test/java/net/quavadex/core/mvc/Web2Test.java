package net.quavadex.core.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7-11 through ZWebFilter in Jetty (web2.config.yml, controllers in zwebtest.web2). */
public class Web2Test {
  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new JettyServer("classpath:web2.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static void check(JettyServer.Response r, int status, String body) {
    // The body is compared first so that a failure shows the server's text.
    assertEquals(body, r.body());
    assertEquals(status, r.status);
  }

  // job 7: yml (uri_rule), class @Before, @BeforeClass, method @Before (POST only); after: method, @AfterClass, yml
  @Test
  public void interceptors() throws Exception {
    JettyServer.Response r = server.get("/inter/run?token=t1");
    check(r, 200, "YCB yml u-t1");
    assertEquals("mcy", r.header("X-After"));
    r = server.post("/inter/run", "token=t2");
    check(r, 200, "YCBP yml u-t2");
    assertEquals("mcy", r.header("X-After"));
    // excluded by the yml exclude and by the annotations' exclude
    r = server.get("/inter/open?token=bad");
    check(r, 200, "open null");
    // When the request is excluded, the after-interceptors do not run either.
    assertNull(r.header("X-After"));
  }

  @Test
  public void interceptorStopsTheChain() throws Exception {
    JettyServer.Response r = server.get("/inter/run?token=bad");
    check(r, 403, "denied bad");
    // A before-interceptor that rejects stops the chain: 403 and no after-interceptors.
    assertNull(r.header("X-After"));
    // the yml interceptor guards a template page too: it fails without a token
    check(server.get("/inter/page?token=t1"), 200, "Page yml\n");
    assertEquals(500, server.get("/inter/page").status);
  }

  // job 8: method @HandleException class, the controller's own @Catch, the yml handler; exact type first, then super-types;
  // a type that none takes is a 500
  @Test
  public void exceptionHandlers() throws Exception {
    check(server.get("/err/boom?kind=state"), 418, "method s state");
    check(server.get("/err/boom?kind=arg"), 422, "class a");
    check(server.get("/err/boom?kind=num"), 422, "class n");
    check(server.get("/err/boom?kind=op"), 503, "global o");
    check(server.get("/err/boom?kind=none"), 200, "fine");
    assertEquals(500, server.get("/err/boom?kind=io").status);
  }

  // job 9: same key from the cache, another id another key, a notCache() result is never stored
  @Test
  public void actionCache() throws Exception {
    // The run counter is shared and its starting value unknown, so every later expectation is an
    // offset from this first n.
    int n = run(server.get("/cache/count?id=1&t=a"));
    JettyServer.Response r = server.get("/cache/count?id=1&t=b");
    // t=b still hits id 1's entry, so t does not enter the cache key.
    check(r, 200, "id 1 run " + n);
    assertEquals("" + n, r.header("X-Run"));
    r = server.get("/cache/count?id=2");
    check(r, 200, "id 2 run " + (n + 1));
    assertEquals("true", r.header("X-Cached")); // a CacheManager parameter sees id 1's entry
    // id=0 runs on every call, so its result is never stored.
    check(server.get("/cache/count?id=0"), 200, "id 0 run " + (n + 2));
    check(server.get("/cache/count?id=0"), 200, "id 0 run " + (n + 3));
    // Reuses the entry stored for id=2 above; t plays no part in the key.
    check(server.get("/cache/count?id=2&t=c"), 200, "id 2 run " + (n + 1));
  }

  static int run(JettyServer.Response r) {
    // The run count is the last space-separated token; the greedy ".* " removes everything up to
    // the last space.
    return Integer.parseInt(r.body().replaceAll(".* ", ""));
  }

  // job 9: expiry with ignoreKeyParams; a key generator of the controller's own (a blank key: no cache)
  @Test
  public void actionCacheExpiryAndKeyGenerator() throws Exception {
    int n = run(server.get("/cache/brief?id=1&t=a"));
    check(server.get("/cache/brief?id=1&t=b"), 200, "brief 1 run " + n);
    // Waits long enough for the brief entry to expire, so the next call runs again.
    Thread.sleep(1100);
    check(server.get("/cache/brief?id=1&t=b"), 200, "brief 1 run " + (n + 1));
    check(server.get("/cache/user", "X-User", "ann"), 200, "user run " + (n + 2));
    check(server.get("/cache/user", "X-User", "ann"), 200, "user run " + (n + 2));
    // Without X-User the generated key is blank, so nothing is cached and each call runs.
    check(server.get("/cache/user"), 200, "user run " + (n + 3));
    check(server.get("/cache/user"), 200, "user run " + (n + 4));
  }

  // job 10: a multipart form with a field, a File, a File[] (one part above the in-memory threshold) and a FileItem
  @Test
  public void upload() throws Exception {
    // 20000 characters, to push this part above the in-memory threshold.
    String big = new String(new char[20000]).replace('\0', 'x');
    String body = part("title", null, "d\u00e9j\u00e0 vu") + part("f", "a.txt", "hello") + part("fs", "b.txt", "one")
        + part("fs", "c.txt", big) + "--B--\r\n";
    JettyServer.Response r = server.request("POST", "/upload/put", body.getBytes("UTF-8"),
        "Content-Type", "multipart/form-data; boundary=B");
    String[] lines = r.body().split("\n");
    assertEquals(200, r.status);
    // The non-ASCII title checks UTF-8 decoding of a plain field. "2:3,20000" gives the File[]
    // count and sizes.
    assertEquals("d\u00e9j\u00e0 vu|hello|2:3,20000|true", lines[0]);
    assertEquals(4, lines.length);
    for (int i = 1; i < lines.length; i++) {
      // The remaining lines name stored files. Each must be gone once the request has finished.
      assertFalse(lines[i], new File(lines[i]).exists());
    }
  }

  static String part(String name, String file, String content) {
    return "--B\r\nContent-Disposition: form-data; name=\"" + name + "\""
        + (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: text/plain") + "\r\n\r\n" + content + "\r\n";
  }

  // job 11: a @Singleton controller keeps its state; a controller parameter is a fresh instance prepared from the request
  @Test
  public void singletonAndControllerInjection() throws Exception {
    check(server.get("/counter/hit?name=ann"), 200, "1 hello ann 1");
    // The leading count grows across requests (singleton), while the trailing 1 shows the injected
    // controller is fresh.
    check(server.get("/counter/hit?name=bob"), 200, "2 hello bob 1");
    check(server.get("/other/who?name=cy"), 200, "hello cy 1");
  }
}
