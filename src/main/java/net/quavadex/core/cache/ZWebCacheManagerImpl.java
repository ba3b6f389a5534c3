/*
 * Keeps an in-memory cache of named groups, each a concurrent map from hashed keys to entries with
 * an optional expiry time. init must run first because it creates the outer map, and every other
 * method except destroy uses that map without a null check. Each store writes two items under the
 * hashed key: the value wrapped with its expiry, and a companion text under the key plus a
 * ____sql____ suffix, which keys() skips and sql() reads back. Expiry is checked only on load,
 * which purges a stale entry and reports a miss.
 */
package net.quavadex.core.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.quavadex.core.util.CommonUtil;

public class ZWebCacheManagerImpl extends CacheManager {
	/**
	 * Initial capacity for the outer group map and for each group's map.
	 */
	private static final Integer INIT_SIZE = 200;
	private boolean showLog = false;
    private final Logger logger = Logger.getLogger(ZWebCacheManagerImpl.class.getName());

	private Map<String, Map<String, Object>> caches;
	public ZWebCacheManagerImpl() {
		
	}
	public ZWebCacheManagerImpl(boolean showLog) {
		this.showLog = showLog;
	}

	@Override
	public void init() {
		caches = new ConcurrentHashMap<String, Map<String, Object>>(INIT_SIZE);
	}

	@Override
	public void destroy() {
		if(caches != null) {
			caches.clear();
		}
	}
	
	/**
	 * Returns the group's map, creating it on first use; putIfAbsent makes two threads racing on a
	 * new group share one map, so neither thread's stores are lost.
	 */
	private Map<String, Object> cache(String group) {
		Map<String, Object> cache = caches.get(group);
		if (cache == null) {
			cache = new ConcurrentHashMap<String, Object>(INIT_SIZE);
			Map<String, Object> other = caches.putIfAbsent(group, cache); // another thread may have made it
			if (other != null) {
				cache = other;
			}
		}
		return cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T load(String group, String k) {
		// Stored keys are in hashed form, so the caller's key is hashed the same way store hashes
		// it.
		String key = CommonUtil.md5(k);
		CacheEntry entry = (CacheEntry) cache(group).get(key);
		if (entry == null) {
			return null;
		}
		long timestamp = entry.getExpireBy();
		// A value of -1 marks an entry that never expires; otherwise a 5-second entry stored at
		// time t is purged on the first load after t+5000 ms.
		if (timestamp != -1L) {// isTimeout
			if (System.currentTimeMillis() > timestamp) {
				purge(group, key);
				return null;
			}
		}
		Object val =  entry.getEntry();
		if(val == null) {
			if(showLog) {
				logger.info("load cache[not hit] | group->" + group + ", key->" + key);
			}
		} else if(showLog) {
			logger.info("load cache[hit] | group->" + group + ", key->" + key);
		}
		return (T) val;
	}

	/**
	 * With no text given, the caller's key itself is saved as the companion text.
	 */
	public void store(String group, String k, Object item) {
		store(group, k, item, k);
	}
	
	public void store(String group, String k, Object item, int secondsToLive) {
		store(group, k, item, k, secondsToLive);
	}

	public void store(String group, String k, Object item, String sql) {
		store(group, k, item, sql, -1);
	}
	
	public void store(String group, String k, Object item, String sql, int secondsToLive) {
		String key = CommonUtil.md5(k);
		// A null item stores nothing, so any earlier entry for the key stays in place.
		if (item == null) {
			// not allowed to put null value
		} else {
			// For example, secondsToLive 5 stored at t gives expireBy t+5000; the 1000L keeps the
			// multiplication in long, so large values don't overflow int.
			long expireBy = secondsToLive == -1 ? secondsToLive : System.currentTimeMillis() + (secondsToLive * 1000L);
			cache(group).put(key, new CacheEntry(expireBy, item));
			cache(group).put(key + "____sql____" , sql);
			if(showLog) {
				logger.info("store cache | group->" + group + ", key->" + key);
			}
		}
	}

	public void purge() {
		caches.clear();
		if(showLog) {
			logger.info("clean cache");
		}
	}
	public void purge(String group) {
		if(caches.containsKey(group)) {
			caches.remove(group);
			if(showLog) {
				logger.info("purge cache | group->" + group);
			}
		}
	}
	
	public void purge(String group, String key) {
		if(caches.containsKey(group)) {
			Map<String, Object> cache = caches.get(group);
			if(!cache.containsKey(key)) {
				key = CommonUtil.md5(key); // a key given to store (keys() gives hashed ones)
			}
			if(cache.containsKey(key)){
				cache.remove(key);
				if(showLog) {
					logger.info("purge cache | group->" + group + ", key->" + key);
				}
			}
		}
	}

    @Override
    public Set<String> groups() {
        // Returns the live key set of the outer map, so it changes as groups are added or purged.
        return caches.keySet();
    }

    @Override
    public Set<String> keys(String group) {
        // An unknown group gives null rather than an empty set; otherwise the result is a copy of
        // the hashed keys without the companion entries.
        Map<String, Object> cache = caches.get(group);
        if(cache == null) {
            return null;
        }
        Set<String> r = null;
        Set<String> keys = cache.keySet();
        if(keys != null) {
            r = new HashSet<String>(keys.size());
            for (String key : keys) {
                if(key.endsWith("____sql____")) {
                    continue;
                }
                r.add(key);
            }
            return r;
        }
        return r;
    }

    @Override
    public String sql(String group, String key) {
        Map<String, Object> cache = caches.get(group);
        if(cache == null) {
            return null;
        }
        Object r = cache.get(key + "____sql____");
        if(r == null) {
            r = cache.get(CommonUtil.md5(key) + "____sql____"); // the key given to store
        }
        return r == null ? null : r.toString();
    }

    private class CacheEntry {
		private long expireBy;	
		private Object entry;
		
		public CacheEntry(long expireBy, Object entry) {
			this.expireBy = expireBy;
			this.entry = entry;
		}
		
		/**
		 * @return the expireBy
		 */
		public long getExpireBy() {
			return expireBy;
		}

		/**
		 * @return the entry
		 */
		public Object getEntry() {
			return entry;
		}
	}
	/**
	 * Demo: stores a value for 5 seconds, then reads it once a second until lazy expiry makes load
	 * return null.
	 */
	public static void main(String[] args) throws InterruptedException {
		CacheManager cache = new ZWebCacheManagerImpl();
		cache.init();
		String group = "demo";
		String key = "name";
		String value = "alice";
		int secondsToLive = 5;
		cache.store(group, key, value, secondsToLive);
		System.out.println("store the demo.name to cache at -> " + CommonUtil.getNowTime());
		while(true) {
			String val = cache.load(group, key);
			if(val == null)
				break;
			System.out.println("read the demo.name->" + val + " from cache at -> " + CommonUtil.getNowTime());
			Thread.sleep(1000);
		}
	}
}
