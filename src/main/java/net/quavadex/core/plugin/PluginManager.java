package net.quavadex.core.plugin;

import java.util.List;

import net.quavadex.core.ZWeb;

/**
 * 组件管理顶层类
 */
public abstract class PluginManager {

	/**
	 * Null until setZWeb is called, so subclasses cannot rely on it before that.
	 */
	protected ZWeb zweb;

	public void setZWeb(ZWeb zweb) {
		this.zweb = zweb;
	}

	/**
	 * 获取所有组件列表
	 * 
	 */
	public abstract List<Plugin> getPlugins();

	/**
	 * 根据Plugin的标识获取Plugin
	 * 
	 * @param pluginId
	 *            plug的标识
	 * @return Plugin
	 */
	public abstract Plugin getPlugin(String pluginId);

	/**
	 * 安装新组件.
	 * 
	 * @param plugin
	 *            组件
	 * @return boolean
	 */
	public abstract boolean install(Plugin plugin);

	/**
	 * 卸载已存在的组件.
	 * 
	 * @param plugin
	 *            组件
	 * @return boolean
	 */
	public abstract boolean uninstall(Plugin plugin);

	/**
	 * 升级已存在的组件.
	 * 
	 * @param plugin
	 *            组件
	 * @return boolean
	 */
	public abstract boolean upgrade(Plugin plugin);

	/**
	 * 停用所有组件.
	 */
	public abstract boolean stopAll();
}
