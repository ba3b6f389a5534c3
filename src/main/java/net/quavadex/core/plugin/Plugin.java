/*
 * Base for components driven through init, start and stop, holding a replaceable config map and a
 * list of extension point classes. A class given by name is loaded and then recorded in that list;
 * blank names are ignored and a failed load is rethrown as an unchecked exception.
 */
package net.quavadex.core.plugin;

import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.util.ClassUtil;

/**
 * 组件顶层类
 * 
 */
public abstract class Plugin {
	protected List<Class<? extends ExtensionPoint>> extensionPointClasses = new ArrayList<Class<? extends ExtensionPoint>>();

	/**
	 * plugin 标识.
	 */
	public String ID;


	/**
	 * Starts as an empty MapConfig, so getConfigs returns a map even if setConfigs is never
	 * called.
	 */
	private Config<String, ?> configs = new MapConfig<String, Object>();

	public void setConfigs(Config<String, ?> configs) {
		this.configs = configs;
	}

	public Config<String, ?> getConfigs() {
		return this.configs;
	}

	public abstract void init(ZWeb zweb);

	public abstract void start();

	public abstract <T extends ExtensionPoint> T getExtensionPoint(
			Class<T> clazz);

	public abstract <T extends ExtensionPoint> List<T> getExtensionPoints(
			Class<T> clazz);

	public void addExtensionPoint(String className) {
		if (className == null || className.trim().length() == 0) {
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<ExtensionPoint> clazz = (Class<ExtensionPoint>) ClassUtil
					.loadClass(className);
			addExtensionPoint(clazz);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

	}

	public void addExtensionPoint(
			Class<? extends ExtensionPoint> extensionPoint) {
		// Appends without a duplicate check, so registering one class twice stores it twice.
		extensionPointClasses.add(extensionPoint);
	}

	@SuppressWarnings("unused")

	public <T extends ExtensionPoint> void addExtensionPoint(T extensionPoint) {
	}

	public abstract void stop();
}
