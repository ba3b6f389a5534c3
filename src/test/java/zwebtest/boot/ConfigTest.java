/*
 * Loads the boot config without starting the framework and reads it through typed getters,
 * defaults, list splitting and section views. Some of the values read come from include, includes
 * and directory patterns. A second test expects construction itself to fail when an included file
 * is missing, with a RuntimeException whose cause is FileNotFoundException.
 */
package zwebtest.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.ZWebConfig;

import org.junit.Test;

public class ConfigTest {

  @Test
  public void ymlWithIncludesReadsThroughTypedGettersAndViews() {
    ZWebConfig cfg = new SimpleZWeb("classpath:boot.config.yml").getConfig();
    Config<String, Object> demo = cfg.getConfig("demo");
    assertEquals(8080, demo.getInt("port"));
    // getLong returns a boxed Long, so the comparison is against Long.valueOf.
    assertEquals(Long.valueOf(8080), demo.getLong("port"));
    // The 0 default is not used because ratio is present.
    assertEquals(0.5, demo.getDouble("ratio", 0d), 0);
    assertTrue(demo.getBoolean("debug"));
    assertFalse(demo.getBoolean("flag"));
    // The number 8080 also reads back as the string "8080".
    assertEquals("8080", demo.getString("port"));
    assertEquals(Arrays.asList("alpha", "beta"), demo.getListString("hosts"));
    assertEquals(Arrays.asList(3, 5, 8), demo.getListInteger("ids"));
    // The separator argument splits the value on semicolons.
    assertEquals(Arrays.asList("a", "b"), demo.getListString("paths", ";"));
    // bad gives the supplied default of 7 instead of an int.
    assertEquals(7, demo.getInt("bad", 7));
    // missing keys
    assertEquals(0, demo.getInt("none"));
    assertNull(demo.getInteger("none"));
    assertEquals("x", demo.getString("none", "x"));
    List<String> none = demo.getListString("none");
    // The list returned for a missing key accepts add without throwing.
    none.add("added");
    // The added element does not show up in a later call, and the default "x, y" is split on the
    // comma and trimmed to [x, y].
    assertEquals(Arrays.asList("x", "y"), demo.getListString("none", ",", "x, y"));

    // include (db), includes (mvc) and dir/* (root and mvc, subfolders too)
    assertEquals("select * from users", cfg.getDbConfig().getConfig("sql").getString("users"));
    assertEquals(50, cfg.getDbConfig().getInt("batch_cascade_threshold"));
    assertEquals("/WEB-INF/views/", cfg.getMVCConfig().getTemplateConfig().getPath());
    assertEquals(1, cfg.getMVCConfig().getInt("from_a"));
    assertEquals("b", cfg.getString("from_b"));
    // from_a is visible both through the MVC view and at the root.
    assertEquals(1, cfg.getInt("from_a"));
    assertEquals(2, cfg.getDbConfig().getInt("own")); // keys beside include(s) stay
    assertEquals(3, cfg.getMVCConfig().getInt("own"));

    // The app root is resolved against ZWeb.Constants.root.
    assertEquals(ZWeb.Constants.root + "/src/test/webapp", cfg.getAppConfig().getRoot());
    assertEquals("dev", cfg.getAppConfig().getMode());
    assertTrue(cfg.getAppConfig().isDevMode());
    // Scan packages are held as regular expressions, with the dots escaped.
    assertEquals(Collections.singletonList("zwebtest\\.boot\\..*"), cfg.getAppConfig().getScanPackages());
    assertEquals(3, cfg.getPluginConfigs().size());
    assertEquals("utf-8", cfg.getMVCConfig().getHttpConfig().getInputCharset());
  }

  @Test
  public void missingIncludeFileFails() {
    try {
      new SimpleZWeb("classpath:bad-include.config.yml");
      fail();
    } catch (RuntimeException e) {
      assertEquals(FileNotFoundException.class, e.getCause().getClass());
    }
  }
}
