package net.quavadex.core.mvc.template;

import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the template engines. One shared instance is configured at startup;
 * each render works on a copy made by {@link #target(String)}.
 */
public abstract class TemplateEngine implements Cloneable {

	protected String viewAbsolutePath;
	protected String viewRelativePath;
	// name -> template path; "screen" is the page to render
	protected Map<String, String> paths = new LinkedHashMap<String, String>();
	protected ServletContext servletContext;
	protected String layout;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setViewAbsolutePath(String viewAbsolutePath) {
		this.viewAbsolutePath = viewAbsolutePath;
	}

	public void setViewRelativePath(String viewRelativePath) {
		this.viewRelativePath = viewRelativePath;
	}

	public String getViewRelativePath() {
		return viewRelativePath;
	}

	/**
	 * Returns a copy of this engine whose "screen" is the given path; this engine is left unchanged.
	 */
	public TemplateEngine target(String path) {
		try {
			TemplateEngine copy = (TemplateEngine) super.clone();
			copy.paths = new LinkedHashMap<String, String>(paths);
			copy.paths.put("screen", path);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Template path for the uri, relative to the view directory, or null when there is none.
	 */
	public abstract String getPath(String uri);

	public abstract void render(HttpServletRequest request, HttpServletResponse response, Map<String, Object> datas);

	public abstract String render(String content, Map<String, Object> datas);

	public abstract void render(Writer writer, Map<String, Object> datas);

	public abstract void destroy();
}
