/*
 * Starts the framework from the boot config and checks how the IOC container wires beans.
 * Resources are found by scanning for @Resource, or declared in yml, and then get collaborators
 * through constructor arguments, setters and fields marked @Inject(refer). The tests check
 * singleton and prototype scope, instances registered at runtime, lookups of unknown names, and a
 * bean whose creation fails. A standalone ZWebIOC built from an empty MapConfig is checked as
 * well.
 */
package zwebtest.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.ioc.ZWebIOC;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.ioc.annotation.Resource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IocTest {

  /**
   * Singleton scope: every lookup of "repo" returns the same instance, which the assertSame checks
   * rely on.
   */
  @Resource(ID = "repo", scope = Resource.Scope.singleton)
  public static class Repo {
  }

  /** declared in yml ioc: greeter, lonely, broken */
  public static class Greeter {
    final String greeting;
    Repo repo;
    /**
     * Defaults to 1. The yml greeter ends up with 2, while lonely keeps 1.
     */
    int times = 1;

    public Greeter(String greeting) {
      this.greeting = greeting;
    }

    /**
     * This second constructor lets a declaration pass a Repo together with the greeting.
     */
    public Greeter(String greeting, Repo repo) {
      this(greeting);
      this.repo = repo;
    }

    public void setRepo(Repo repo) {
      this.repo = repo;
    }

    public void setTimes(int times) {
      this.times = times;
    }
  }

  public interface Service {
  }

  /** no ID: registered under its interface's name */
  @Resource
  public static class ServiceImpl implements Service {
    final Repo repo;
    @Inject(refer = "greeter")
    Greeter greeter;

    /**
     * The repo comes in through the constructor parameter, while greeter is filled through the
     * annotated field.
     */
    public ServiceImpl(@Inject(refer = "repo") Repo repo) {
      this.repo = repo;
    }

    public void setGreeter(Greeter greeter) {
      this.greeter = greeter;
    }
  }

  static ZWeb zweb;

  @BeforeClass
  public static void start() {
    zweb = new SimpleZWeb("classpath:boot.config.yml").startup();
  }

  @AfterClass
  public static void stop() {
    zweb.shutdown();
  }

  @Test
  public void scannedAndYmlResourcesAreWired() {
    IOC ioc = zweb.getIOC();
    Repo repo = ioc.getInstance("repo");

    Greeter g = ioc.getInstance("greeter");
    assertEquals("Hello", g.greeting);
    assertSame(repo, g.repo);
    assertEquals(2, g.times);
    // Each lookup of greeter builds a new instance.
    assertNotSame(g, ioc.getInstance("greeter"));

    ServiceImpl s = ioc.getInstance(Service.class);
    assertSame(repo, s.repo);
    assertEquals("Hello", s.greeter.greeting);
    // ServiceImpl is not a singleton, so each lookup by interface gives a new object.
    assertNotSame(s, ioc.getInstance(Service.class));
    assertNotSame(s.greeter, ((ServiceImpl) ioc.getInstance(Service.class)).greeter); // prototype refer

    Object clock = new Object();
    ioc.registerInstance("clock", clock);
    assertSame(clock, ioc.getInstance("clock"));
    // The container also hands out the framework's own config by its type.
    assertSame(zweb.getConfig(), ioc.getInstance(net.quavadex.core.config.ZWebConfig.class));
  }

  @Test
  public void referThatNamesNothing() {
    IOC ioc = zweb.getIOC();
    Greeter lonely = ioc.getInstance("lonely");
    // lonely receives the singleton repo, and unlike greeter it returns the same instance on every
    // lookup.
    assertSame(ioc.getInstance("repo"), lonely.repo);
    assertEquals(1, lonely.times);
    assertSame(lonely, ioc.getInstance("lonely"));
    // An unknown name returns null rather than throwing.
    assertNull(ioc.getInstance("nothing"));
    IOC own = new ZWebIOC(new MapConfig<String, Object>()); // built without a zweb
    assertNull(own.getInstance("nothing"));
    own.registerInstance("clock", lonely);
    assertSame(lonely, own.getInstance("clock"));
    try {
      // Creating broken fails with a RuntimeException whose cause is NoSuchMethodException.
      ioc.getInstance("broken");
      fail();
    } catch (RuntimeException expected) {
      assertEquals(NoSuchMethodException.class, expected.getCause().getClass());
    }
  }
}
