/*
 * Checks which status and body each failure kind gets when the config names no global exception
 * handler.
 */
package net.quavadex.core.mvc;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8 without a yml mvc.exception_handler: SimpleExceptionHandler takes what no controller handler does. */
public class Web2DefaultHandlerTest {
  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new JettyServer("classpath:web2.default.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void simpleExceptionHandler() throws Exception {
    // Each kind parameter selects a failure: version gives 409, bad gives 400 "no id", npe gives
    // 500 "gone".
    JettyServer.Response r = server.get("/fail/fail?kind=version");
    assertEquals(409, r.status);
    assertEquals("\u6570\u636e\u7248\u672c\u4e0d\u4e00\u81f4", r.body());
    r = server.get("/fail/fail?kind=bad");
    assertEquals(400, r.status);
    assertEquals("no id", r.body());
    r = server.get("/fail/fail?kind=npe");
    assertEquals(500, r.status);
    assertEquals("gone", r.body());
    // When nothing is thrown, the normal 200 "fine" response must come through unchanged.
    Web2Test.check(server.get("/fail/fail?kind=none"), 200, "fine");
  }
}
