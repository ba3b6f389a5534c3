/*
 * Starts the framework once from the boot config and exercises its cache manager. Values are
 * stored and loaded by group and key, with an optional time to live or attached SQL. The tests
 * also list groups and keys and purge single entries, whole groups and the entire cache. The first
 * test ends with purge(), leaving the cache empty, and the expiry test uses its own group, so
 * neither test relies on entries left by the other.
 */
package zwebtest.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.cache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CacheTest {

  static ZWeb zweb;
  static CacheManager cm;

  @BeforeClass
  public static void start() {
    zweb = new SimpleZWeb("classpath:boot.config.yml").startup();
    cm = zweb.getConfig().getCacheManager();
  }

  @AfterClass
  public static void stop() {
    zweb.shutdown();
  }

  @Test
  public void storeLoadGroupsKeysAndPurge() {
    // The cache manager held by the config is the same instance the container hands out.
    assertSame(cm, zweb.getIOC().getInstance(CacheManager.class));
    cm.store("users", "u1", "alice");
    cm.store("users", "u2", "bob", 60);
    cm.store("users", "u3", null); // null values are not stored
    cm.store("books", "b1", "dune", "select * from books");
    assertEquals("alice", cm.load("users", "u1"));
    assertEquals("bob", cm.load("users", "u2"));
    assertNull(cm.load("users", "u3"));
    assertNull(cm.load("nobody", "u1"));
    assertTrue(cm.groups().containsAll(Arrays.asList("users", "books")));
    // Two keys, because u3 was stored with a null value and so was never kept.
    assertEquals(2, cm.keys("users").size());
    cm.purge("users", "u2"); // the key given to store
    assertNull(cm.load("users", "u2"));
    // The group's listed key is used to read the SQL, rather than the b1 given to store.
    String b1 = cm.keys("books").iterator().next();
    assertEquals("select * from books", cm.sql("books", b1));

    cm.purge("books", b1);
    assertNull(cm.load("books", "b1"));
    cm.purge("books");
    assertFalse(cm.groups().contains("books"));
    assertEquals("alice", cm.load("users", "u1"));
    cm.purge();
    assertTrue(cm.groups().isEmpty());
    assertNull(cm.load("users", "u1"));
  }

  @Test
  public void expiredEntryIsGone() throws Exception {
    // A 1-second life: after the 1.5-second sleep, k loads as null and only the entry stored
    // without a time remains listed.
    cm.store("short", "k", "v", 1);
    cm.store("short", "forever", "w");
    assertEquals("v", cm.load("short", "k"));
    Thread.sleep(1500);
    assertNull(cm.load("short", "k"));
    assertEquals(1, cm.keys("short").size());
    assertEquals("w", cm.load("short", "forever"));
  }
}
