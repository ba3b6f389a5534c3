package net.quavadex.core.cache;

import java.util.Set;

/**
 * cache manager
 *
 */
public abstract class CacheManager {

    /**
     * init
     */
	public abstract void init();

    /**
     * destroy
     */
	public abstract void destroy();

    /**
     * load cache
     *
     * @param group
     * @param key
     * @return
     */
	public abstract <T> T load(String group, String key) ;

    /**
     * store cache
     *
     * @param group
     * @param key
     * @param item
     */
	public abstract void store(String group, String key, Object item);

    /**
     * store cache
     *
     * @param group
     * @param key
     * @param item
     * @param secondsToLive
     */
	public abstract void store(String group, String key, Object item, int secondsToLive);

    /**
     * store cache
     *
     * @param group
     * @param key
     * @param item
     * @param sql
     */
	public abstract void store(String group, String key, Object item, String sql);

    /**
     * store cache
     *
     * @param group
     * @param key
     * @param item
     * @param sql
     * @param secondsToLive
     */
	public abstract void store(String group, String key, Object item, String sql, int secondsToLive);

	/**
	 * purge cache
	 */
	public abstract void purge() ;

	/**
	 * purge cache for group
	 * @param group
	 */
	public abstract void purge(String group) ;
	
	/**
	 * purge cache for group and key
	 * @param group
	 * @param key
	 */
	public abstract void purge(String group, String key) ;

    /**
     * get group of cache
     *
     * @return
     */
    public abstract Set<String> groups();

    /**
     * get keys by group
     *
     * @param group
     * @return
     */
    public abstract Set<String> keys(String group);

    /**
     * get sql of cache by group and key
     *
     * @param group
     * @param key
     * @return
     */
    public abstract String sql(String group, String key);
}
