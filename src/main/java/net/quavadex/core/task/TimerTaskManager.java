/*
 * Runs Task classes on java.util.Timer threads, one Timer per schedule id, with timing taken from
 * a ScheduleConfig and filled in from the class's @Schedule annotation. schedule creates the task,
 * replaces any timer under the same id and registers the new one in timers. Each run checks the
 * end time and repeat limit, calls the listener around execute and removes one-shot timers. cancel
 * and cancelAll stop the timers and notify the listener.
 */
package net.quavadex.core.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.quavadex.core.ZWeb;
import net.quavadex.core.task.annotation.Schedule;
import net.quavadex.core.util.CommonUtil;

// TimerTask
public class TimerTaskManager implements TaskManager {

	// ZWeb
	private ZWeb zweb;

	// eg. static job TimerTaskManager.addTask
	private List<Class<? extends Task>> tasks;

	// Timers
	private Map<String, Timer> timers;

	// TaskListener
	private Task.Listener listener = new Task.ListenerAdaptor();

	@Override
	public void setListener(Task.Listener listener) {
		this.listener = listener;
	}

	public TimerTaskManager(ZWeb zweb) {
		this.zweb = zweb;
		tasks = new ArrayList<Class<? extends Task>>();
		// The timers map is concurrent because timer threads remove entries while caller threads
		// add or cancel them.
		timers = new ConcurrentHashMap<String, Timer>();
	}

	@Override
	public void schedule(Class<? extends Task> task, Object... args) {
		ScheduleConfig cfg = new ScheduleConfig(task.getName());
		cfg.setTask(task);
		schedule(cfg, args);
	}

	@Override
	public void schedule(ScheduleConfig cfg, Object... args) {

		if (cfg == null) {
			throw new RuntimeException("ScheduleConfig required");
		}

		String configId = cfg.getId();

		Class<? extends Task> task = cfg.getTask();
		if (task == null) {
			throw new RuntimeException("ScheduleConfig.task required");
		}

		String periodStr = cfg.getPeriod();
		String firstTimeStr = cfg.getFirstTime();
		String endTimeStr = cfg.getEndTime();
		String delayStr = cfg.getDelay();
		String cron = cfg.getCron();
		int repeatCount = cfg.getRepeatCount();

		// Config values win. An annotation value is used only where the config value is blank, and
		// the annotation repeat count only when the config count is zero or less.
		Schedule job = task.getAnnotation(Schedule.class);
		if (job != null) {
			if (CommonUtil.isBlank(periodStr)) {
				periodStr = job.period();
			}
			if (CommonUtil.isBlank(firstTimeStr)) {
				firstTimeStr = job.firstTime();
			}
			if (CommonUtil.isBlank(endTimeStr)) {
				endTimeStr = job.endTime();
			}
			if (CommonUtil.isBlank(delayStr)) {
				delayStr = job.delay();
			}
			if (CommonUtil.isBlank(cron)) {
				cron = job.cron();
			}
			if (repeatCount <= 0 && !CommonUtil.isBlank(job.repeatCount())) {
				repeatCount = CommonUtil.toInt(job.repeatCount());
			}
		}

		if (!CommonUtil.isBlank(cron)) {
			throw new RuntimeException("sorry, this TaskManager can not suport the cron expression");
		}
		Long period = null;
		if (!CommonUtil.isBlank(periodStr)) {
			// Durations are converted to seconds and then to milliseconds; for example, a period
			// that converts to 60 becomes 60000. A null period means the task runs once.
			period = CommonUtil.toSeconds(periodStr).longValue() * 1000L;
		}

		try {
			// Each schedule gets its own Task instance and context, and every run of that schedule
			// shares the same data map.
			final Task obj = task.newInstance();

			/**
			 * task arguments, the run count is put here as "count"
			 */
			Map<String, Object> data = CommonUtil.arrayToMap(args);

			final Task.Context ctx = new Task.Context(zweb, data);

			final Date endAt;
			final int maxRepeatCount = repeatCount;
			{
				// end time
				Date endTime = null;
				if (!CommonUtil.isBlank(endTimeStr)) {
					endTime = CommonUtil.parse(endTimeStr);
				}
				endAt = endTime;
			}

			// Replacing the old timer fires onCancel only if a timer was registered under this id.
			cancel(configId, args); // a new schedule replaces the one running under its id
			Timer timer = new Timer();
			final Timer own = timer;
			final boolean once = period == null;
			// TimerTask
			TimerTask tt = new TimerTask() {

				// repeat count
				private long count = 0;

				@Override
				public void run() {

					Date now = new Date();
					// when after the end time,cancel the timer
					if (endAt != null && now.after(endAt)) {
						TimerTaskManager.this.cancel(cfg.getId(), args);
						return;
					}
					// when take the max count,cancel the timer
					if (maxRepeatCount > 0 && count >= maxRepeatCount) {
						TimerTaskManager.this.cancel(cfg.getId(), args);
						return;
					}

					ctx.getData().put("count", count);

					try {
						listener.beforeExecute(ctx);
						obj.execute(ctx);
						listener.afterExecute(ctx);
					} catch (Throwable e) {
						listener.onExecuteError(e, ctx);
					} finally {
						count++;
					}
					// a one-shot timer ends after its run
					if (once && timers.remove(cfg.getId(), own)) {
						own.cancel();
					}

				}
			};

			// firstTime takes precedence over delay. Both paths register the timer before
			// scheduling it, so a later cancel can find it.
			if (!CommonUtil.isBlank(firstTimeStr)) {

				timers.put(configId, timer);

				Date firstTime = CommonUtil.parse(firstTimeStr);

				// 2,repeat period model
				if (period != null) {
					timer.schedule(tt, firstTime, period);
				} else {
					// 1,once
					timer.schedule(tt, firstTime);
				}
			} else if (!CommonUtil.isBlank(delayStr)) {

				timers.put(configId, timer);

				long delay = CommonUtil.toSeconds(delayStr).longValue() * 1000L;

				// 2,repeat period model
				if (period != null) {
					timer.schedule(tt, delay, period);
				} else {
					// 1,once
					timer.schedule(tt, delay);
				}
			} else {
				// With neither a first time nor a delay, a periodic task starts at once. A
				// one-shot task runs right here on the caller's thread, is never stored in timers
				// and cannot be cancelled.
				if (period != null) {
					timers.put(configId, timer);
					timer.schedule(tt, 0, period);
				} else {
					// run once right now, without the timer
					timer.cancel();
					timer = null;
					try {
						listener.beforeExecute(ctx);
						obj.execute(ctx);
						listener.afterExecute(ctx);
					} catch (Throwable e) {
						listener.onExecuteError(e, ctx);
					}
				}
			}

		} catch (Throwable e) {
			// Failures while creating, parsing or scheduling are wrapped. Missing config, missing
			// task and cron errors are thrown directly before this point.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void cancel(Class<? extends Task> task, Object... args) {
		cancel(task.getName(), args);
	}

	@Override
	public void cancelAll(Object... args) {
		// One context built from args is passed to onCancel once for every registered timer.
		final Task.Context ctx = new Task.Context(zweb, CommonUtil.arrayToMap(args));

		Iterator<Map.Entry<String, Timer>> it = timers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Timer> e = it.next();
			Timer timer = e.getValue();
			timer.cancel();
			listener.onCancel(ctx);
		}

		timers.clear();
	}

	@Override
	public void cancel(String configId, Object... args) {
		final Task.Context ctx = new Task.Context(zweb, CommonUtil.arrayToMap(args));
		Timer timer = timers.get(configId);
		// An unknown id does nothing and fires no listener call.
		if (timer != null) {
			timer.cancel();
			timers.remove(configId);
			listener.onCancel(ctx);
		}
	}

	@Override
	public void addTask(Class<? extends Task> job) {
		tasks.add(job);
	}

	@Override
	public List<Class<? extends Task>> getTasks() {
		return tasks;
	}

	@Override
	public void scheduleAll(Object... args) {
		for (Class<? extends Task> task : tasks) {
			schedule(task, args);
		}
	}

}
