/*
 * Plugin that, on start, scans the configured controller packages, asks ControllerScanner for each
 * class's URI mappings, and publishes them in the shared ZWebConfig. They go under
 * http_request_mapping (URI to mapping) and controller_class (class name to one mapping). init
 * must run before start, because start reads the ZWebConfig that init stores. Classes annotated
 * @Singleton are instantiated once and registered in the IoC pool under their class name. In dev
 * mode each scanned class's mappings are logged. stop removes only the URI map.
 */
package net.quavadex.core.mvc;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.mvc.annotation.Singleton;
import net.quavadex.core.mvc.config.ControllerScanner;
import net.quavadex.core.mvc.config.HttpRequestMapping;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

public class MVCPlugin extends Plugin {

	public static final Logger logger = Logger.getLogger(MVCPlugin.class.getName());

	private ZWeb zweb = null;

	private ZWebConfig zwebConfig = null;

	@Override
	public final void init(ZWeb aZweb) {
		zweb = aZweb;
		zwebConfig = zweb.getZWebConfig();
	}

	@Override
	public final void start() {
		/*******************************************************
		 * MVC处理相关配置信息
		 */ 
		ZWebConfig.MVCConfig mvcConfig = zwebConfig.getMVCConfig();
		List<String> mvcCls = null;
		if (mvcConfig != null) {
			mvcCls = mvcConfig.getControllers();
		}
		// 从Controllers的包下扫描所有的Controller类
		zwebConfig.scanClasses(mvcCls);

		// URI对应Controller类信息
		Config<String, HttpRequestMapping> hrms = new MapConfig<String, HttpRequestMapping>();
		zwebConfig.addConfig("http_request_mapping", hrms);

		// Controller类=》HttpRequestMapping 的映射关系 （用于其他地方查找Controller类上的注解信息等用处）
		// 如果一个类有多个映射，则取第一个
		Config<String, HttpRequestMapping> hrmsForClass = new MapConfig<String, HttpRequestMapping>();
		zwebConfig.addConfig("controller_class", hrmsForClass);

		try {
			for (Class<?> clazz : zwebConfig.getScanClasses()) {
				String className = clazz.getName();
				Map<String, HttpRequestMapping> map = ControllerScanner.scan(clazz, zwebConfig);
				if (map == null || map.isEmpty()) {
					continue;
				}

				StringBuilder sb = new StringBuilder();

				// 单态的Controller，实例注册到IoC中
				Singleton sg = clazz.getAnnotation(Singleton.class);
				if (sg != null) {
					// Needs an accessible no-arg constructor; any failure is wrapped below and
					// aborts start.
					Object instance = clazz.newInstance();
					zweb.getIOC().registerInstance(className, instance);

					if ("dev".equals(zwebConfig.getAppConfig().getMode())) {
						sb.append("Controller[").append(clazz)
								.append("]: register to the IoC pool cause it use @Singleton");
					}
				}

				if ("dev".equals(zwebConfig.getAppConfig().getMode())) {
					sb.append("scan::::").append(clazz);
					for (String KEY : map.keySet()) {
						sb.append("\r\n\tKEY->").append(KEY);
						sb.append("\r\n\t\t").append(map.get(KEY));
					}
				}

				// Outside dev mode sb is empty, so an empty message is still logged for each
				// controller.
				logger.info(sb.toString());

				// A later class overwrites an earlier class's entry for the same URI.
				hrms.putAll(map);
				// 取第一个元素
				HttpRequestMapping hrm = map.entrySet().iterator().next().getValue();
				hrmsForClass.put(className, hrm);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void stop() {
		zwebConfig.remove("http_request_mapping");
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
