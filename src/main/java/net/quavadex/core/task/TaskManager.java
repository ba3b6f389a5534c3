package net.quavadex.core.task;

import java.util.List;

/**
 * Task Manager
 */
public interface TaskManager {

	/**
	 * set TaskListener
	 * 
	 * @param listener
	 */
	public void setListener(Task.Listener listener);

	/**
	 * schedule all tasks
	 * 
	 * @param args
	 */
	public void scheduleAll(Object... args);

	/**
	 * schedule the task
	 * 
	 * @param task
	 * @param args
	 */
	public void schedule(Class<? extends Task> task, Object... args);

	/**
	 * schedule the task,used by ScheduleConfig
	 * 
	 * @param scheduleConfig
	 * @param args
	 */
	public void schedule(ScheduleConfig scheduleConfig, Object... args);

	/**
	 * cancel the task
	 * 
	 * @param task
	 */
	public void cancel(Class<? extends Task> task, Object... args);

	/**
	 * cancel the ScheduleConfig 's task
	 * 
	 * @param configId
	 * @param args
	 */
	public void cancel(String configId, Object... args);

	/**
	 * cancell only , need handle cancel's args
	 * 
	 * @param args
	 */
	public void cancelAll(Object... args);

	/**
	 * add task to this manager, unify manage
	 * 
	 * @param task
	 */
	public void addTask(Class<? extends Task> task);

	/**
	 * get all tasks
	 * 
	 * @return
	 */
	public List<Class<? extends Task>> getTasks();

}
