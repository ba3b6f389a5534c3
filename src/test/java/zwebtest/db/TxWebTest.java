/*
 * Rebuilds the schema through a short-lived SimpleZWeb, then starts a JettyServer from the same
 * config. It checks over HTTP that a transactional action keeps its rows only when it returns a
 * 200 result.
 */
package zwebtest.db;

import static org.junit.Assert.assertEquals;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.JettyServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14 in a web app: an action with @Before(Transactional.class), its Db parameter (job 12). */
public class TxWebTest {

  static JettyServer server;

  @BeforeClass
  public static void start() throws Exception {
    // This first app exists only to create the tables, and it is shut down before the server
    // starts.
    ZWeb zweb = new SimpleZWeb("classpath:db.config.yml").startup();
    Schema.create(zweb.getDb());
    zweb.shutdown();
    server = new JettyServer("classpath:db.config.yml");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void transactionalActionCommitsOn200AndRollsBackOtherwise() throws Exception {
    assertEquals("added", server.get("/tx/add?name=a&status=200").body());
    assertEquals(409, server.get("/tx/add?name=b&status=409").status);
    assertEquals(500, server.get("/tx/boom?name=c").status);
    // Only the 'a' call kept its rows: depts a1 and a2 give 2, while b's 409 and c's exception
    // leave no 'web' rows.
    assertEquals("2", server.get("/tx/count").body());
    assertEquals("select * from zt_emp where name = :name", server.get("/tx/sql").body());
  }
}
