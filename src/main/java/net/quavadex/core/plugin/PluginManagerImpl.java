package net.quavadex.core.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 组件管理器: plugins keyed by ID, kept in install order
 */
public class PluginManagerImpl extends PluginManager {

	private static final Logger logger = Logger.getLogger(PluginManagerImpl.class.getName());

	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

	@Override
	public synchronized List<Plugin> getPlugins() {
		return new ArrayList<Plugin>(plugins.values());
	}

	@Override
	public synchronized Plugin getPlugin(String pluginId) {
		return plugins.get(pluginId);
	}

	/**
	 * init and start the plugin; false when its ID is installed already.
	 * Re-entrant: a plugin may install others from its start().
	 */
	@Override
	public synchronized boolean install(Plugin plugin) {
		if (plugins.containsKey(plugin.ID)) {
			return false;
		}
		plugins.put(plugin.ID, plugin);
		boolean done = false;
		try {
			plugin.init(zweb);
			plugin.start();
			done = true;
		} finally {
			if (!done) {
				plugins.remove(plugin.ID);
			}
		}
		return true;
	}

	@Override
	public synchronized boolean uninstall(Plugin plugin) {
		Plugin installed = plugins.remove(plugin.ID);
		if (installed == null) {
			return false;
		}
		installed.stop();
		return true;
	}

	@Override
	public synchronized boolean upgrade(Plugin plugin) {
		uninstall(plugin);
		return install(plugin);
	}

	/**
	 * stop every plugin, newest first; false when one failed to stop
	 */
	@Override
	public synchronized boolean stopAll() {
		List<Plugin> list = new ArrayList<Plugin>(plugins.values());
		boolean ok = true;
		for (int i = list.size() - 1; i >= 0; i--) {
			Plugin plugin = list.get(i);
			try {
				plugin.stop();
			} catch (Throwable e) {
				ok = false;
				logger.log(Level.WARNING, "plugin " + plugin.ID + " failed to stop", e);
			}
		}
		return ok;
	}
}
