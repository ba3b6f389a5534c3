/*
 * Bridges a template engine into the plugin lifecycle: init(ZWeb) keeps the config and IOC
 * container, makes sure the engine map exists and gives the subclass the view directory, then
 * start() builds the engine through templateEngine() and publishes it. start needs init to have
 * run first, and stop needs start, since each uses fields the earlier step sets.
 */
package net.quavadex.core.mvc.template;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.plugin.Plugin;

public abstract class AbstractTemplateEnginePlugin extends Plugin {
	protected TemplateEngine engine;
	protected ZWebConfig zwebConfig;
	protected IOC ioc;
	protected ZWebConfig.MVCConfig.TemplateConfig templateConfig;

	public abstract String engine_key();

	public abstract void init(String viewAbsolutePath);

	public abstract TemplateEngine templateEngine();

	@Override
	public void init(ZWeb zweb) {
		this.zwebConfig = zweb.getZWebConfig();
		this.ioc = zweb.getIOC();
		Config<String, TemplateEngine> engines = zwebConfig
				.getTemplateEngineConfig();
		if (engines == null) {
			engines = new MapConfig<String, TemplateEngine>();
			zwebConfig.setTemplateEngineConfig(engines);
		}
		ZWebConfig.MVCConfig mvcConfig = zwebConfig.getMVCConfig();
		templateConfig = mvcConfig.getTemplateConfig();
		String relativePath = templateConfig.getPath();
		// Plain concatenation: a root of "/app" and a path of "/views" give "/app/views", so any
		// separator must already be in one of the two values.
		String absolutePath = zwebConfig.getAppConfig().getRoot() + relativePath;
		init(absolutePath);
	}

	@Override
	public void start() {
		engine = this.templateEngine();
		engine.setViewRelativePath(templateConfig.getPath());
		engine.setViewAbsolutePath(zwebConfig.getAppConfig().getRoot()
				+ engine.getViewRelativePath());
		// The engine is stored under its own key, as the default engine and as the IOC instance
		// for TemplateEngine, so each lookup route reaches it.
		zwebConfig.getTemplateEngineConfig().put(engine_key(), engine);
		ioc.registerInstance(TemplateEngine.class.getName(), engine);
		zwebConfig.getTemplateEngineConfig().put("default_template_engine",
				engine);
	}

	@Override
	public void stop() {
		templateConfig.clear();
		engine.destroy();
	}
}
