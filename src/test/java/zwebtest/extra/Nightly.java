package zwebtest.extra;

import net.quavadex.core.task.Task;
import net.quavadex.core.task.annotation.Schedule;

/** A task outside app.scan_packages, listed in boot.config.yml under task. */
@Schedule(name = "nightly", delay = "1d")
public class Nightly implements Task {
  public void execute(Context ctx) {
  }
}
