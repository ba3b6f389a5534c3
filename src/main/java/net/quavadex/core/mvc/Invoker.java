/*
 * Captures the reflected details of one controller method so request handling need not reflect
 * again: the controller class, method name, method annotations, parameter types and annotations,
 * and its @Cache, plus before and after interceptor mappings assigned later. The constructor reads
 * everything once, also indexing each parameter's annotations by annotation type in paramAnnsMap,
 * keyed by parameter position. A class-level @Singleton is recorded in clazzAnns. Each setter
 * replaces only its own field without re-deriving related ones, so changing the method name leaves
 * annos, paramTypes and cache as they were.
 */
package net.quavadex.core.mvc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.quavadex.core.mvc.annotation.Cache;
import net.quavadex.core.mvc.annotation.Singleton;
import net.quavadex.core.mvc.config.HttpRequestMapping;

public class Invoker {

	// 对应的Controller类对象
	private Class<?> clazz;

	/**
	 * Keyed by annotation type; the constructor puts only Singleton here.
	 */
	private Map<Class<? extends Annotation>, Annotation> clazzAnns = new ConcurrentHashMap<Class<? extends Annotation>, Annotation>();

	private String method;

	private Cache cache;

	private Annotation[] annos;

	private Class<?>[] paramTypes;

	private Annotation[][] paramAnns;

	/**
	 * Position i maps to that parameter's annotations by type. A parameter without annotations
	 * gets an empty map, so every index of paramAnns is present.
	 */
	private Map<Integer, Map<Class<?>,Annotation>> paramAnnsMap = new ConcurrentHashMap<Integer, Map<Class<?>,Annotation>>();

	// before拦截器
	private List<HttpRequestMapping> beforeInterceptorMappings = new ArrayList<HttpRequestMapping>();

	// after拦截器
	private List<HttpRequestMapping> afterInterceptorMappings = new ArrayList<HttpRequestMapping>();

	public Invoker(Class<?> aClazz, Method method) {
		clazz = aClazz;
		Singleton sg = aClazz.getAnnotation(Singleton.class);
		if (sg != null) {
			clazzAnns.put(Singleton.class, aClazz.getAnnotation(Singleton.class));
		}

		this.method = method.getName();
		this.annos = method.getAnnotations();
		this.paramTypes = method.getParameterTypes();
		this.paramAnns = method.getParameterAnnotations();
		for(int i = 0; i < paramAnns.length; i++){
			Annotation[] anns = paramAnns[i];
			Map<Class<?>, Annotation> annMap = new HashMap<Class<?>, Annotation>();
			for(Annotation ann : anns){
				annMap.put(ann.annotationType(), ann);
			}
			paramAnnsMap.put(i, annMap);
		}
		// Null when the method has no @Cache.
		this.cache = method.getAnnotation(Cache.class);
	}

	public final Class<?> getClazz() {
		return clazz;
	}

	public final void setClazz(Class<?> aClazz) {
		clazz = aClazz;
	}

	public final String getMethod() {
		return method;
	}

	public final void setMethod(String aMethod) {
		method = aMethod;
	}

	public Class<?>[] getParamTypes() {
		return paramTypes;
	}

	public void setParamTypes(Class<?>[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are seen by this Invoker.
	 */
	public Annotation[][] getParamAnnss() {
		return paramAnns;
	}

	public Map<Integer, Map<Class<?>, Annotation>> getParamAnnsMap() {
		return paramAnnsMap;
	}

	public List<HttpRequestMapping> getBeforeInterceptorMappings() {
		return beforeInterceptorMappings;
	}

	public void setBeforeInterceptorMappings(List<HttpRequestMapping> beforeInterceptorMappings) {
		this.beforeInterceptorMappings = beforeInterceptorMappings;
	}

	public List<HttpRequestMapping> getAfterInterceptorMappings() {
		return afterInterceptorMappings;
	}

	public void setAfterInterceptorMappings(List<HttpRequestMapping> afterInterceptorMappings) {
		this.afterInterceptorMappings = afterInterceptorMappings;
	}

	public Annotation[] getAnnos() {
		return annos;
	}

	public void setAnnos(Annotation[] annos) {
		this.annos = annos;
	}

	@Override
	public String toString() {
		// cache prints as null when the method has no @Cache.
		return new StringBuilder().append("[").append(clazz.getName()).append("#")
				.append(method).append("(").append(Arrays.asList(paramTypes)).append(") cache:")
				.append(cache).append("]").toString();
	}

	public Cache getCache() {
		return cache;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public Map<Class<? extends Annotation>, Annotation> getClazzAnns() {
		return clazzAnns;
	}

	public void setClazzAnns(Map<Class<? extends Annotation>, Annotation> clazzAnns) {
		this.clazzAnns = clazzAnns;
	}

}
