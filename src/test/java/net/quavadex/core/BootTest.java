package net.quavadex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

import org.junit.Test;

public class BootTest {

  static final List<String> events = new ArrayList<String>();

  public static class RecordingPlugin extends Plugin {
    public void init(ZWeb zweb) {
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

  @Test
  public void startupInstallsEnabledPluginsAndNotifiesListeners() {
    events.clear();
    SimpleZWeb zweb = new SimpleZWeb("classpath:zweb.config.yml");
    zweb.startup();
    Plugin on = zweb.getPluginManager().getPlugin("on");
    assertSame(RecordingPlugin.class, on.getClass());
    assertNull(zweb.getPluginManager().getPlugin("off"));
    zweb.shutdown();
    assertEquals("[init on, start on, startup, shutdown, stop on]", events.toString());
  }
}
