/*
 * Finds the application's scheduled task classes and registers them with the ZWeb task manager
 * during the plugin lifecycle. init must run first, since start and stop use the stored ZWeb
 * instance. start only records task classes with the manager and schedules nothing, and stop
 * cancels every timer the manager holds.
 */
package net.quavadex.core.task;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import net.quavadex.core.ZWeb;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.task.annotation.Schedule;

/**
 * ZWeb Task Plugin , task=schedule=job
 */
public class TaskPlugin extends Plugin {

	public static final Logger logger = Logger.getLogger(TaskPlugin.class.getName());

	private ZWeb zweb = null;

	@Override
	public void init(ZWeb zweb) {
		this.zweb = zweb;
	}

	@Override
	public void start() {
		// A manager that is already set is kept. Only a newly built TimerTaskManager is registered
		// in the IOC container, and only when nothing is registered under the TaskManager class
		// name.
		TaskManager taskManager = zweb.getTaskManager();
		if (taskManager == null) {
			taskManager = new TimerTaskManager(zweb);
			zweb.setTaskManager(taskManager);

			// TaskManager can inject
			if (!zweb.getIOC().containsID(TaskManager.class.getName())) {
				zweb.getIOC().registerInstance(TaskManager.class.getName(), taskManager);
			}
		}
		// Classes named under the "task" config key are scanned first, then every class the config
		// reports as scanned is checked.
		List<String> taskCls = zweb.getZWebConfig().getListString("task");
		zweb.getZWebConfig().scanClasses(taskCls);
		Collection<Class<?>> classes = zweb.getZWebConfig().getScanClasses();

		StringBuilder sb = new StringBuilder();
		for (Class<?> jobClass : classes) {
			try {
				Schedule taskAnn = jobClass.getAnnotation(Schedule.class);
				// A class needs both the @Schedule annotation and the Task type. If either is
				// missing the class is skipped, and an error for one class is printed without
				// stopping the loop.
				if (taskAnn == null || !Task.class.isAssignableFrom(jobClass)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				Class<? extends Task> job = (Class<? extends Task>) jobClass;
				taskManager.addTask(job);

				// Scan details are built only in "dev" mode. In other modes an empty message is
				// still logged.
				if ("dev".equals(zweb.getZWebConfig().getAppConfig().getMode())) {
					sb.append("\r\nscan::::" + jobClass);
					sb.append("\r\n\tJOB->" + jobClass.getName());
					sb.append("\r\n\t\t" + taskAnn);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		logger.info(sb.toString());
	}

	@Override
	public void stop() {
		zweb.getTaskManager().cancelAll(); // shutdown stops the task threads
	}

	@Override
	public <T extends ExtensionPoint> T getExtensionPoint(Class<T> aClass) {
		return null;
	}

	@Override
	public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> aClass) {
		return null;
	}

}
