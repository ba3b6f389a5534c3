/*
 * Supplies the JSP engine under the key "jsp". It needs no setup from the view path, offers no
 * extension points and returns null from both lookups.
 */
package net.quavadex.core.mvc.template;

import java.util.List;

import net.quavadex.core.plugin.ExtensionPoint;

public class JSPPlugin extends AbstractTemplateEnginePlugin {
	private static final String engine_key = "jsp";
	@Override
	public void init(String viewAbsolutePath) {
	}

	@Override
	public TemplateEngine templateEngine() {
		return new JSPEngineImpl();
	}

	@Override
	public String engine_key() {
		return engine_key;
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
