/*
 * Holds the schedule of one task under an ID fixed at construction; the task class and the timing
 * strings are filled in afterwards through the setters.
 */
package net.quavadex.core.task;

/**
 * schedule of a task; blank values are taken from the task's @Schedule
 */
public class ScheduleConfig {

	private String id;

	/**
	 * The Task subclass that the schedule runs; it stays null until setTask is called.
	 */
	private Class<? extends Task> task;

	/**
	 * The timing fields are kept as raw strings, so they are not parsed or checked when they are
	 * set.
	 */
	private String period;

	private String firstTime;

	private String endTime;

	private String delay;

	private String cron;

	/**
	 * Stays 0 when setRepeatCount is never called, because it is a primitive int.
	 */
	private int repeatCount;

	public ScheduleConfig(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Class<? extends Task> getTask() {
		return task;
	}

	public void setTask(Class<? extends Task> task) {
		this.task = task;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(String firstTime) {
		this.firstTime = firstTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
}
