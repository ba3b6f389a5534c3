/*
 * Config backed by a plain map. The map passed to the constructor is used as is, not copied, and a
 * null map is replaced by an empty HashMap.
 */
package net.quavadex.core.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * config of java.util.Map
 *
 * @param <K>
 * @param <V>
 */
public class MapConfig<K, V> extends AbstractConfig<K, V> {
	private Map<K, V> values = null;

    public MapConfig() {
        values = new HashMap<K, V>();
    }

	public MapConfig(int size) {
		values = new HashMap<K, V>(size);
	}

	public MapConfig(Map<K, V> map) {
		if(map == null) {
			map = new HashMap<K, V>();
		}
		values = map;
	}

	@Override
	public Map<K, V> getMap() {
		return values;
	}

	@Override
	public <T extends Config<String, ?>> T getConfig(K key) {
		// The stored value is cast without a check, so a value that is not a Config fails with
		// ClassCastException where the result is used.
		return (T) get(key);
	}

	@Override
	public V get(K key, Object... mapping) {
		Map<K, V> m = getMap();
		if(m == null) {
			return null;
		}
		return m.get(key);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Config<String, ?>> getListConfig(K key) {
		Map<K, V> m = getMap();
		if(m == null) {
			return null;
		}
		return (List<Config<String, ?>>) m.get(key);
	}

	@Override
	public String toString() {
		if(values == null) {
			return null;
		}
		return values.toString();
	}
	

}
