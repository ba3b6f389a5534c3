/*
 * Strategy for turning a request and its @Cache settings into a key.
 */
package net.quavadex.core.mvc;

import net.quavadex.core.mvc.annotation.Cache;

public interface CacheKeyGenerator {
	/**
	 * 生成缓存key
	 */
	String generateKey(RequestContext reqCtx, Cache ann);
}
