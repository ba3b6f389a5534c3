/*
 * Builds a cache key from the request URI followed by the serialized parameters, minus those
 * excluded by @Cache.
 */
package net.quavadex.core.mvc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.quavadex.core.mvc.annotation.Cache;

public class DefaultCacheKeyGenerator implements CacheKeyGenerator {

	@Override
	public String generateKey(RequestContext reqCtx, Cache ann) {
		Set<String> ignoredKeys = new HashSet<String>(Arrays.asList(ann.ignoreKeyParams()));
		Set<String> include = new HashSet<String>(Arrays.asList(ann.keyParams()));
		ignoredKeys.remove(""); // the annotation defaults are {""}
		include.remove("");
		// Whitelist mode applies only when no ignore list is given. With keyParams {"id"} and
		// params id and page, page is added to ignoredKeys. When both lists are set, keyParams is
		// disregarded.
		if ((ignoredKeys == null || ignoredKeys.isEmpty()) && include != null && !include.isEmpty()) {
			for (String key : reqCtx.params.getFieldParams().keySet()) {
				if (!include.contains(key)) {
					ignoredKeys.add(key);
				}
			}
		}
		return new StringBuilder().append(reqCtx.uri)
				.append(reqCtx.params.serialize(ignoredKeys)).toString();
	}

}
