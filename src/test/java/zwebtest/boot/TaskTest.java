/*
 * Starts a fresh framework before each test and shuts it down afterwards, so each test gets its
 * own task manager with a Recorder listener attached. Tasks append to the static runs list and
 * listener callbacks append to events; both lists are cleared in setup and are synchronized
 * because scheduled work may run outside the test thread. The await helper polls until a given
 * number of cancel events has arrived, and the first test shows that a schedule whose repeat count
 * is used up ends with one. Tests that shut down themselves set zweb to null so the teardown skips
 * a second shutdown.
 */
package zwebtest.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.task.ScheduleConfig;
import net.quavadex.core.task.Task;
import net.quavadex.core.task.TaskManager;
import net.quavadex.core.task.annotation.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zwebtest.extra.Nightly;

public class TaskTest {

  /**
   * Holds the "who" value from each run's context data, or "idle".
   */
  static final List<Object> runs = Collections.synchronizedList(new ArrayList<Object>());
  static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Runs every period, stopping after 2 runs: scheduleAll therefore yields two "all" entries.
   */
  @Schedule(name = "tick", period = "1", repeatCount = "2")
  public static class TickTask implements Task {
    public void execute(Context ctx) {
      runs.add(ctx.getData().get("who"));
    }
  }

  /** no @Schedule: not registered */
  public static class IdleTask implements Task {
    public void execute(Context ctx) {
      runs.add("idle");
    }
  }

  /**
   * Overrides only the after-execute and cancel callbacks, recording "run <who>" and "cancel".
   */
  static class Recorder extends Task.ListenerAdaptor {
    public void afterExecute(Task.Context ctx) {
      events.add("run " + ctx.getData().get("who"));
    }

    public void onCancel(Task.Context ctx) {
      events.add("cancel");
    }
  }

  ZWeb zweb;
  TaskManager tm;

  @Before
  public void start() {
    runs.clear();
    events.clear();
    zweb = new SimpleZWeb("classpath:boot.config.yml").startup();
    tm = zweb.getTaskManager();
    tm.setListener(new Recorder());
  }

  @After
  public void stop() {
    if (zweb != null) {
      zweb.shutdown();
    }
  }

  /**
   * Polls every 100 ms for at most 100 rounds, about 10 seconds. It returns silently when time
   * runs out, leaving the following assertions to fail.
   */
  static void await(int cancels) throws InterruptedException {
    for (int i = 0; i < 100 && Collections.frequency(events, "cancel") < cancels; i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void tasksRunOnTheirPeriodAndStopAfterTheirCount() throws Exception {
    // scanned, and listed in yml outside app.scan_packages
    assertEquals(new HashSet<Object>(Arrays.asList(TickTask.class, Nightly.class)), new HashSet<Object>(tm.getTasks()));
    assertSame(tm, zweb.getIOC().getInstance(TaskManager.class));
    // Passes who=all as context data to every scheduled task.
    tm.scheduleAll("who", "all");
    ScheduleConfig cfg = new ScheduleConfig("once");
    cfg.setTask(TickTask.class);
    cfg.setRepeatCount(1); // the config wins over @Schedule's 2
    tm.schedule(cfg, "who", "cfg");
    await(2);
    assertEquals(2, Collections.frequency(runs, "all"));
    assertEquals(1, Collections.frequency(runs, "cfg"));
    // Three runs in total, two "all" and one "cfg", each followed by one afterExecute event.
    assertEquals(3, Collections.frequency(events, "run all") + Collections.frequency(events, "run cfg"));
    assertEquals(2, Collections.frequency(events, "cancel"));
  }

  @Test
  public void taskCancelledBeforeItRuns() throws Exception {
    ScheduleConfig cfg = new ScheduleConfig("late");
    cfg.setTask(TickTask.class);
    cfg.setDelay("1");
    tm.schedule(cfg, "who", "late");
    tm.schedule(cfg, "who", "late"); // replaces (cancels) the first
    tm.cancel("late");
    tm.cancel("late"); // a second cancel finds nothing
    Thread.sleep(1500);
    assertTrue(runs.isEmpty());
    // One cancel comes from the replacement and one from the explicit cancel; the second cancel
    // adds no event.
    assertEquals(Arrays.asList("cancel", "cancel"), events);
  }

  @Test
  public void shutdownCancelsScheduledTasks() throws Exception {
    ScheduleConfig cfg = new ScheduleConfig("pending");
    cfg.setTask(TickTask.class);
    cfg.setDelay("1");
    tm.schedule(cfg, "who", "pending");
    // Shuts down before the 1-second delay has passed, so the task never runs and only its cancel
    // is recorded.
    zweb.shutdown();
    zweb = null;
    Thread.sleep(1500);
    assertTrue(runs.isEmpty());
    assertEquals(Collections.singletonList("cancel"), events);
  }

  @Test
  public void runAtOnceTaskLeavesNoThreadBehind() throws Exception {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    tm.schedule(IdleTask.class);
    // runs already holds "idle" when schedule returns, so this task has finished before the call
    // returns.
    assertEquals(Collections.singletonList("idle"), runs);
    zweb.shutdown();
    zweb = null;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Any new non-daemon thread must end within 2 seconds of shutdown.
      if (!before.contains(t) && !t.isDaemon()) {
        t.join(2000);
        assertFalse("the JVM would not exit: " + t.getName(), t.isAlive());
      }
    }
  }
}
