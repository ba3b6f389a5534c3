package net.quavadex.core.task;

import java.util.Map;

import net.quavadex.core.ZWeb;

/**
 * job iTask
 */
public interface Task {

	/**
	 * Task.Context
	 */
	public class Context {
		/**
		 * ZWeb Instance
		 */
		private ZWeb zweb;
		/**
		 * task arguments, also holds the run count ("count")
		 */
		private Map<String, Object> data;

		/**
		 * The map is kept, not copied; TimerTaskManager writes "count" into it before each timed
		 * run.
		 */
		public Context(ZWeb zweb, Map<String, Object> data) {
			this.zweb = zweb;
			this.data = data;
		}

		public ZWeb getZweb() {
			return zweb;
		}

		public Map<String, Object> getData() {
			return data;
		}

	}

	/**
	 * Task.Listener
	 */
	interface Listener {
		/**
		 * task before execute
		 * 
		 * @param context
		 */
		void beforeExecute(Task.Context context);
		/**
		 * task after execute
		 * 
		 * @param context
		 */
		void afterExecute(Task.Context context);
		/**
		 * task on cancel
		 * 
		 * @param context
		 */
		void onCancel(Task.Context context);
		/**
		 * task execute error
		 * 
		 * @param e
		 * @param context
		 */
		void onExecuteError(Throwable e, Task.Context context);

		/**
		 * task inner data change . when task execute .contain data push. pop etc
		 * operate
		 * 
		 * @param context
		 */
		void onExecute(Task.Context context);
	}

	/**
	 * Task.Listener's Adaptor
	 */
	public static class ListenerAdaptor implements Listener {
		/**
		 * All callbacks do nothing, so a subclass overrides only the events it needs.
		 * TimerTaskManager uses one of these as its default listener.
		 */
		public void beforeExecute(Context ctx) {
		};

		public void afterExecute(Context ctx) {
		};

		public void onCancel(Context ctx) {
		};

		@Override
		public void onExecuteError(Throwable e, Context ctx) {
		}
		
		@Override
		public void onExecute(Context ctx) {
		}
	}

	/**
	 * task execute
	 * 
	 * @param context
	 */
	void execute(Task.Context context);
}
