/*
 * Per-request state: servlet objects, URI, method, client IP, cookies, parameters, the previous
 * result and any exception. Constructing one binds it to the current thread, so current() returns
 * the newest context made on this thread until clearCurrent() removes it.
 */
package net.quavadex.core.mvc;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;

public class RequestContext {
	// 当前正在被处理的请求
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

	public static final RequestContext current() {
		return CURRENT.get();
	}

	// forgets this thread's request once it has been served
	static void clearCurrent() {
		CURRENT.remove();
	}

	public ZWeb zweb;

	/**
	 * ServletContext
	 */
	public ServletContext servletContext;
	/**
	 * HttpServletRequest
	 */
	public HttpServletRequest request;
	/**
	 * 项目路径
	 */
	public String root;
	/**
	 * 项目根路径
	 */
	public String baseUrl;
	/**
	 * 应用路径
	 */
	public String contextPath;
	/**
	 * 请求URI
	 */
	public String uri;
	/**
	 * 请求方法
	 */
	public String method;
	/**
	 * 客户端IP
	 */
	public String ip;
	/**
	 * Cookies
	 */
	public Config<String, Object> cookies;
	/**
	 * 请求参数
	 */
	public RequestParameters params;
	/**
	 * 前一个Controller执行的结果
	 */
	public Result prevResult;

	public String uriWithParams;

	public HttpServletResponse response;

	private HttpSession session;

	/**
	 * 请求过程抛出的异常信息
	 */
	public Throwable exception;

	public RequestContext() {
		// Any context created on this thread, for whatever purpose, replaces the thread's current
		// one.
		CURRENT.set(this);
	}

	/**
	 * When no earlier result was set, lazily stores Results.next() and returns it.
	 */
	public Result prevResult() {
		if (this.prevResult == null) {
			this.prevResult = Results.next();
		}
		return prevResult;
	}

	public HttpSession session() {
		if (this.session == null) {
			this.session = this.request.getSession();
		}
		return session;
	}

	/**
	 * create matters only until a session is cached; after that the cached session is returned
	 * whatever the flag. A null from getSession(false) is not cached, so the next call asks again.
	 */
	public HttpSession session(boolean create) {
		if (this.session == null) {
			this.session = this.request.getSession(create);
		}
		return session;
	}
}
