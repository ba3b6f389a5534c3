/*
 * Caches one ReflectUtil per class, so that scanning a class's fields happens only once.
 */
package net.quavadex.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ReflectUtil cache, one per class
 */
public class ReflectUtils {

	private static final Map<Class<?>, ReflectUtil> CACHE = new ConcurrentHashMap<Class<?>, ReflectUtil>();

	public static ReflectUtil get(Class<?> clazz) {
		ReflectUtil ru = CACHE.get(clazz);
		// Two concurrent first calls may each build an instance, and the later put replaces the
		// earlier one.
		if (ru == null) {
			ru = new ReflectUtil(clazz);
			CACHE.put(clazz, ru);
		}
		return ru;
	}
}
