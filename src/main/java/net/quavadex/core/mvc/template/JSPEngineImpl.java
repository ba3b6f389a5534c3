/*
 * Maps view names to JSP files and renders them through the servlet container. getPath finds the
 * file a URI stands for. render copies the model into request attributes and forwards. With a
 * layout, it first includes each fragment into a buffer and exposes the captured text to the
 * layout page. The string render evaluates EL against the model.
 */
package net.quavadex.core.mvc.template;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.el.BeanNameResolver;
import javax.el.ELContext;
import javax.el.ELProcessor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPEngineImpl extends TemplateEngine {

	@Override
	public String getPath(String uri) {
		String relativePath = uri + ".jsp";
		String fileName = this.viewAbsolutePath + File.separator
				+ relativePath;
		File jsp = new File(fileName);
		if (!jsp.exists()) {
			relativePath = uri + ".html";
			fileName = this.viewAbsolutePath + File.separator
					+ relativePath;
			jsp = new File(fileName);
		}

		if (!jsp.exists()) {
			String dir = this.viewAbsolutePath
					+ File.separator + uri;
			jsp = new File(dir);
			if (!jsp.exists()) {
				return null;
			} else {
				relativePath =uri + File.separator + "index.jsp";
				String indexJsp = dir + File.separator + "index.jsp";
				jsp = new File(indexJsp);
				if (!jsp.exists()) {
					return null;
				}
			}
		}

		// A directory named like "x.jsp" passes the exists checks, so this rejects anything that
		// is not a regular file.
		if (!jsp.isFile()) {
			return null;
		} else {
			return relativePath;
		}
	}

	@Override
	public void render(HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> datas) {
		try {
			if (datas != null) {
				Iterator<Map.Entry<String, Object>> it = datas.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					if (key != null && val != null) {
						request.setAttribute(key, val);
					}
				}
			}
			if (layout != null) {
				Iterator<Map.Entry<String, String>> it = paths.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					String paramName = e.getKey();
					String path = e.getValue();
					// Each fragment gets its own buffer, so its output is captured separately and
					// stored under the entry's key rather than reaching the client.
					BufferedResponse my_res = new BufferedResponse(response);
					servletContext.getRequestDispatcher(
							this.viewRelativePath + path).include(request,
							my_res);
					String screenContent = my_res.getScreenContent();
					request.setAttribute(paramName, screenContent);
				}

				// The layout is forwarded only after every fragment is included, because it reads
				// their text from request attributes.
				servletContext.getRequestDispatcher(
						this.viewRelativePath + layout).forward(request,
						response);
			} else {
				String defaultPath = paths.get("screen");
				// Example: "/WEB-INF/views/" plus "/user/list.jsp" becomes
				// "WEB-INF/views/user/list.jsp", and the dispatcher below gets it with one leading
				// slash.
				String viewRP = this.viewRelativePath + defaultPath;
				StringBuilder path = new StringBuilder();
				// join the non-empty segments with single slashes
				for (String part : viewRP.split("/")) {
					if (part != null && part.trim().length() != 0) {
						if (path.length() > 0) {
							path.append("/");
						}
						path.append(part);
					}
				}
				servletContext.getRequestDispatcher("/" + path.toString())
						.forward(request, response);
			}
		} catch (Throwable e) {
			// Checked exceptions from include and forward are wrapped, so callers see only
			// unchecked failures.
			throw new RuntimeException(e);
		}

	}

	@Deprecated
	@Override
	public String render(String content, Map<String, Object> datas) {
		if (content == null) {
			return null;
		}
		// evaluate ${...} with the expression language; a name is its model entry, null when missing
		ELProcessor el = new ELProcessor();
		final Map<String, Object> model = datas;
		el.getELManager().addBeanNameResolver(new BeanNameResolver() {
			@Override
			public boolean isNameResolved(String beanName) {
				return true;
			}

			@Override
			public Object getBean(String beanName) {
				return model == null ? null : model.get(beanName);
			}
		});
		ELContext ctx = el.getELManager().getELContext();
		Object val = el.getELManager().getExpressionFactory()
				.createValueExpression(ctx, content, Object.class).getValue(ctx);
		// A null result stays null rather than becoming the text "null"; "${n}" with n=5 gives
		// "5".
		return val == null ? null : String.valueOf(val);
	}

	@Deprecated
	@Override
	public void render(Writer writer, Map<String, Object> datas) {
	}

	@Override
	public void destroy() {
	}
}
