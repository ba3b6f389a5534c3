/*
 * Builds the cache manager when the plugin starts and destroys it when the plugin stops. init must
 * run before start, because start uses the framework and config that init captures.
 */
package net.quavadex.core.cache;

import java.util.List;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

public class ZWebCacheManagerPlugin extends Plugin {
	private ZWebConfig zwebConfig;
	private ZWeb zweb;
	@Override
	public void init(ZWeb zweb) {
		this.zweb = zweb;
		zwebConfig = zweb.getZWebConfig();
	}

	@Override
	public void start() {
		Config<String, Object> cacheConfig = zwebConfig.getConfig("cache");
		// A missing cache section still enables the cache; only an explicit enabled value other
		// than 1 turns it off.
		if(cacheConfig != null) {
			int enabled = cacheConfig.getInt("enabled");
			if(enabled != 1) {
				return;
			}
		}
		// Logging of cache hits and stores is on in every mode except prod.
		boolean showLog = !"prod".equals(zweb.getZWebConfig().getAppConfig().getMode());
		CacheManager cm = new ZWebCacheManagerImpl(showLog);
		cm.init();
		zwebConfig.setCacheManager(cm);
		zweb.getIOC().registerInstance(CacheManager.class.getName(), cm);
	}

	@Override
	public void stop() {
		if(zwebConfig == null) {
			return;
		}
		if(zwebConfig.getCacheManager() == null) {
			return;
		}
		zwebConfig.getCacheManager().destroy();
	}

	@Override
	public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {
		return null;
	}

	@Override
	public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {
		return null;
	}

}
