/*
 * Boots SimpleZWeb from yml files on the classpath and checks the order of lifecycle calls. A
 * plugin, a startup listener and a transaction listener all append to one static events list. One
 * test compares the whole sequence from startup to shutdown; the other expects the constructor to
 * fail when a plugin class cannot be loaded.
 */
package net.quavadex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.db.Transaction;
import net.quavadex.core.db.Transactions;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

import org.junit.Test;

public class BootTest {

  /**
   * Static, so it outlives each test and must be cleared at the start of any test that reads it.
   */
  static final List<String> events = new ArrayList<String>();

  public static class RecordingPlugin extends Plugin {
    public void init(ZWeb zweb) {
      // Records the plugin's ID so the expected sequence shows which plugin ran.
      events.add("init " + ID);
    }

    public void start() {
      events.add("start " + ID);
    }

    public void stop() {
      events.add("stop " + ID);
    }

    public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {
      return null;
    }

    public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {
      return null;
    }
  }

  public static class RecordingListener implements ZWeb.Listener {
    public void onStartup(ZWeb zweb) {
      events.add("startup");
    }

    public void onShutdown(ZWeb zweb) {
      events.add("shutdown");
    }
  }

  /** in yml listeners: becomes the transaction listener */
  public static class TxListener implements Transactions.Listener {
    public void init(ZWeb zweb) {
      events.add("tx init");
    }

    public void afterCommit(Transaction t) {
      events.add("tx commit");
    }

    public void afterBegin(int level, Transaction t) {}
    public void afterRun(Transaction t) {}
    public void afterRollback(Transaction t) {}
    public void afterRollbackException(Throwable e, Transaction t) {}
    public void afterClose(Transaction t) {}
    public void afterRunException(Throwable e, Transaction t) {}
  }

  @Test
  public void startupInstallsEnabledPluginsAndNotifiesListeners() {
    // Clears events left over from an earlier test in the same JVM.
    events.clear();
    SimpleZWeb zweb = new SimpleZWeb("classpath:zweb.config.yml");
    zweb.startup();
    // Only the "on" plugin is expected to be installed, while "off" must be absent.
    Plugin on = zweb.getPluginManager().getPlugin("on");
    assertSame(RecordingPlugin.class, on.getClass());
    assertNull(zweb.getPluginManager().getPlugin("off"));
    // An empty transaction is enough to fire afterCommit and record "tx commit".
    Transactions.execute(new Transaction() {
      public void run() {
      }
    });
    zweb.shutdown();
    // Expects plugins to init and start before the transaction listener's init, both before the
    // startup listener, and plugins to stop after the shutdown listener.
    assertEquals("[init on, start on, tx init, startup, tx commit, shutdown, stop on]", events.toString());
  }

  @Test
  public void unknownPluginClassFails() {
    try {
      new SimpleZWeb("classpath:bad-plugin.config.yml");
      fail();
    } catch (RuntimeException e) {
      // The failure must come from the constructor itself, wrapping a ClassNotFoundException as
      // its cause.
      assertEquals(ClassNotFoundException.class, e.getCause().getClass());
    }
  }
}
