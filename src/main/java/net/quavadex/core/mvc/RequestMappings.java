/*
 * Builds request mappings by reflection. create finds the target Method (given directly, else by
 * @Alias value, then by name), wraps it in an Invoker and records the injection annotations of
 * each parameter position. createForInterceptor fills in the class's @Interceptor default method
 * before delegating to create. toRegex turns a URI template with {name} placeholders into a regex.
 * create uses it to set the mapping's match pattern, and findURIParamAndValue uses it to pull
 * placeholder values out of a concrete path.
 */
package net.quavadex.core.mvc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavadex.core.config.annotation.GetConfig;
import net.quavadex.core.config.annotation.GetSqlConfig;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.mvc.annotation.Accept;
import net.quavadex.core.mvc.annotation.AcceptCharset;
import net.quavadex.core.mvc.annotation.AcceptEncoding;
import net.quavadex.core.mvc.annotation.AcceptLanguage;
import net.quavadex.core.mvc.annotation.Alias;
import net.quavadex.core.mvc.annotation.Authorization;
import net.quavadex.core.mvc.annotation.BaseURL;
import net.quavadex.core.mvc.annotation.BeanParam;
import net.quavadex.core.mvc.annotation.CharacterEncoding;
import net.quavadex.core.mvc.annotation.Connection;
import net.quavadex.core.mvc.annotation.Cookies;
import net.quavadex.core.mvc.annotation.CurrentURI;
import net.quavadex.core.mvc.annotation.Default;
import net.quavadex.core.mvc.annotation.Header;
import net.quavadex.core.mvc.annotation.Host;
import net.quavadex.core.mvc.annotation.HttpMethod;
import net.quavadex.core.mvc.annotation.IP;
import net.quavadex.core.mvc.annotation.Interceptor;
import net.quavadex.core.mvc.annotation.Param;
import net.quavadex.core.mvc.annotation.Range;
import net.quavadex.core.mvc.annotation.Referer;
import net.quavadex.core.mvc.annotation.Root;
import net.quavadex.core.mvc.annotation.Session;
import net.quavadex.core.mvc.annotation.UserAgent;
import net.quavadex.core.mvc.config.HttpRequestMapping;
import net.quavadex.core.mvc.config.ZWebHttpRequestMapping;
import net.quavadex.core.util.CommonUtil;

/**
 * Builds HttpRequestMapping objects from controller / interceptor methods.
 */
public class RequestMappings {

	/**
	 * What a mapping is made of: the class, and either the method itself or its name (or @Alias value).
	 */
	public static class CreateCfg {
		/**
		 * Class whose public methods are searched and handed to the Invoker.
		 */
		private final Class<?> clazz;
		/**
		 * When non-null it is used as is and methodName is not consulted.
		 */
		private final Method method;
		/**
		 * URI template; null leaves the mapping without a URI regex.
		 */
		private final String uri;
		private final String methodName;
		private final String text;
		/**
		 * create trims and upper-cases it unless it is blank.
		 */
		private final String httpMethod;

		public CreateCfg(Class<?> clazz, Method method, String httpMethod) {
			this(clazz, method, null, null, null, httpMethod);
		}

		public CreateCfg(Class<?> clazz, String uri, String methodName, String text, String httpMethod) {
			this(clazz, null, uri, methodName, text, httpMethod);
		}

		public CreateCfg(Class<?> clazz, Method method, String uri, String methodName, String text, String httpMethod) {
			this.clazz = clazz;
			this.method = method;
			this.uri = uri;
			this.methodName = methodName;
			this.text = text;
			this.httpMethod = httpMethod;
		}
	}

	/**
	 * Creates the mapping, with the parameter annotation lists filled index by index.
	 * Returns null when the method can not be found.
	 */
	public static HttpRequestMapping create(CreateCfg cfg) {
		Method m = cfg.method;
		// The lookup runs only when no Method is given and a name is; with neither, create returns
		// null.
		if (m == null && !CommonUtil.isBlank(cfg.methodName)) {
			Method[] methods = cfg.clazz.getMethods();
			// by @Alias value first, else by name
			for (Method pm : methods) {
				Alias alias = pm.getAnnotation(Alias.class);
				// The m == null check keeps the first match in getMethods() order, which the JDK
				// does not specify.
				if (m == null && alias != null && cfg.methodName.equals(alias.value())) {
					m = pm;
				}
			}
			// The name pass runs after the alias pass, so an alias match wins. For example,
			// "user/{id}" finds user(long) through its @Alias.
			for (Method pm : methods) {
				if (m == null && pm.getName().equals(cfg.methodName)) {
					m = pm;
				}
			}
		}
		if (m == null) {
			return null;
		}

		String httpMethod = cfg.httpMethod;
		if (!CommonUtil.isBlank(httpMethod)) {
			// For example, " get " becomes "GET". A null or whitespace-only value is kept
			// unchanged.
			httpMethod = httpMethod.trim().toUpperCase();
		}
		Invoker invoker = new Invoker(cfg.clazz, m);
		ZWebHttpRequestMapping hrm = new ZWebHttpRequestMapping(invoker, cfg.uri, cfg.text, httpMethod);

		// one entry per parameter: the annotation on it, or null
		for (int i = 0; i < m.getParameterTypes().length; i++) {
			// a.get returns null for a missing annotation, so every list gains exactly one entry
			// here and index i in any list refers to parameter i.
			Map<Class<?>, Annotation> a = invoker.getParamAnnsMap().get(i);
			hrm.getParam().add((Param) a.get(Param.class));
			hrm.getDefault().add((Default) a.get(Default.class));
			hrm.getCookie().add((net.quavadex.core.mvc.annotation.Cookie) a.get(net.quavadex.core.mvc.annotation.Cookie.class));
			hrm.getCookies().add((Cookies) a.get(Cookies.class));
			hrm.getHeader().add((Header) a.get(Header.class));
			hrm.getAccept().add((Accept) a.get(Accept.class));
			hrm.getAcceptCharset().add((AcceptCharset) a.get(AcceptCharset.class));
			hrm.getAcceptEncoding().add((AcceptEncoding) a.get(AcceptEncoding.class));
			hrm.getCharacterEncoding().add((CharacterEncoding) a.get(CharacterEncoding.class));
			hrm.getAcceptLanguage().add((AcceptLanguage) a.get(AcceptLanguage.class));
			hrm.getAuthorization().add((Authorization) a.get(Authorization.class));
			hrm.getConnection().add((Connection) a.get(Connection.class));
			hrm.getHost().add((Host) a.get(Host.class));
			hrm.getRange().add((Range) a.get(Range.class));
			hrm.getReferer().add((Referer) a.get(Referer.class));
			hrm.getUserAgent().add((UserAgent) a.get(UserAgent.class));
			hrm.getBeanParam().add((BeanParam) a.get(BeanParam.class));
			hrm.getSession().add((Session) a.get(Session.class));
			hrm.getIOC().add((Inject) a.get(Inject.class));
			hrm.getIP().add((IP) a.get(IP.class));
			hrm.getCurrentURI().add((CurrentURI) a.get(CurrentURI.class));
			hrm.getRequestMethod().add((HttpMethod) a.get(HttpMethod.class));
			hrm.getBaseURL().add((BaseURL) a.get(BaseURL.class));
			hrm.getRoot().add((Root) a.get(Root.class));
			hrm.getConfig().add((GetConfig) a.get(GetConfig.class));
			hrm.getSqlConfig().add((GetSqlConfig) a.get(GetSqlConfig.class));
		}

		if (cfg.uri != null) {
			// This regex has no capture groups and the names list is discarded, so it only tests
			// whether a path fits. For example, "/greet/user/{id}" becomes \Q/greet/user/\E[^/]+.
			// A template without {x} leaves the regex null.
			hrm.setUriRegex(toRegex(cfg.uri, "[^/]+", new ArrayList<String>()));
		}
		return hrm;
	}

	/**
	 * As create; a blank method name means the @Interceptor defaultMethod. Null when no method is found.
	 */
	public static ZWebHttpRequestMapping createForInterceptor(CreateCfg cfg) {
		CreateCfg c = cfg;
		// Only the default method needs filling in. A given Method or a non-blank name goes
		// straight to create.
		if (c.method == null && CommonUtil.isBlank(c.methodName)) {
			Interceptor inter = c.clazz.getAnnotation(Interceptor.class);
			if (inter == null) {
				// Without @Interceptor there is no default method to fall back on.
				return null;
			}
			c = new CreateCfg(c.clazz, c.uri, inter.defaultMethod(), c.text, c.httpMethod);
		}
		// create always builds a ZWebHttpRequestMapping, so the cast holds, and a null result
		// passes through.
		return (ZWebHttpRequestMapping) create(c);
	}

	/**
	 * ("/user/7/book/3", "/user/{uid}/book/{bid}") -> {uid:["7"], bid:["3"]}, values URL-decoded.
	 */
	public static Map<String, String[]> findURIParamAndValue(String uri, String uriMapping) {
		Map<String, String[]> result = new HashMap<String, String[]>();
		// Each early return gives an empty map: null input, a template without placeholders, or a
		// path that does not fit.
		if (uri == null || uriMapping == null) {
			return result;
		}
		List<String> names = new ArrayList<String>();
		String regex = toRegex(uriMapping, "([^/]+)", names);
		if (regex == null) {
			return result;
		}
		Matcher m = Pattern.compile(regex).matcher(uri);
		// matches() needs the whole path to fit, and [^/]+ cannot cross "/". So "/greet/user/42/x"
		// does not match "/greet/user/{id}".
		if (!m.matches()) {
			return result;
		}
		// Each placeholder becomes one capture group in order, and literals are quoted without
		// groups, so group i+1 belongs to names[i].
		for (int i = 0; i < names.size(); i++) {
			// a '+' in a path is a plain '+'
			result.put(names.get(i), new String[] { CommonUtil.uriDecoding(m.group(i + 1)) });
		}
		return result;
	}

	// literal parts quoted, each {x} -> part (x added to names); null when there is no {x}
	private static String toRegex(String uriMapping, String part, List<String> names) {
		StringBuilder sb = new StringBuilder();
		// A placeholder is braces around one or more characters with no '/', '{' or '}', so
		// "{a/b}" stays literal text.
		Matcher m = Pattern.compile("\\{([^/{}]+)\\}").matcher(uriMapping);
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				// Pattern.quote wraps literal text in \Q...\E, so characters such as '.' or '?' in
				// the template match only themselves.
				sb.append(Pattern.quote(uriMapping.substring(last, m.start())));
			}
			sb.append(part);
			names.add(m.group(1));
			last = m.end();
		}
		// Callers pass a fresh list, so an empty one means the template had no placeholder.
		if (names.isEmpty()) {
			return null;
		}
		if (last < uriMapping.length()) {
			sb.append(Pattern.quote(uriMapping.substring(last)));
		}
		// Trace: "/user/{uid}/book/{bid}" with part "([^/]+)" gives
		// \Q/user/\E([^/]+)\Q/book/\E([^/]+) and names [uid, bid].
		return sb.toString();
	}
}
