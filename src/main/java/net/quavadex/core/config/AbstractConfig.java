/*
 * Gives configuration objects a Map view and typed reads over the single map returned by getMap(),
 * which every method reads or writes and nothing else in the class stores. Scalar getters convert
 * the raw value with CommonUtil and fall back to the caller's default when the conversion yields
 * null. List getters go through elements(), which flattens collections, arrays and separated text
 * into raw items, then convert each item and drop those that come back null.
 */
package net.quavadex.core.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.quavadex.core.util.CommonUtil;

/**
 * base config: Map methods delegate to getMap(), typed getters convert the values
 *
 * @param <K> key
 * @param <V> value
 */
public abstract class AbstractConfig<K, V> implements Config<K, V> {

	@Override
	public void init() {
	}

	@Override
	public V get(Object key, V defaultValue) {
		// A key mapped to null and a missing key both give the default here.
		V val = getMap().get(key);
		return val == null ? defaultValue : val;
	}

	/* ---------------- java.util.Map ---------------- */

	@Override
	public int size() {
		return getMap().size();
	}

	@Override
	public boolean isEmpty() {
		return getMap().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return getMap().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return getMap().containsValue(value);
	}

	@Override
	public V get(Object key) {
		return getMap().get(key);
	}

	@Override
	public V put(K key, V value) {
		return getMap().put(key, value);
	}

	@Override
	public V remove(Object key) {
		return getMap().remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		getMap().putAll(m);
	}

	@Override
	public void clear() {
		getMap().clear();
	}

	@Override
	public Set<K> keySet() {
		return getMap().keySet();
	}

	@Override
	public Collection<V> values() {
		return getMap().values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return getMap().entrySet();
	}

	/* ---------------- scalar getters ---------------- */

	@Override
	public String getString(K key, String defaultValue) {
		Object val = getMap().get(key);
		// Non-string values are turned into text with String.valueOf, so a stored Integer 5 reads
		// as "5".
		return val == null ? defaultValue : String.valueOf(val);
	}

	@Override
	public String getString(K key) {
		return getString(key, null);
	}

	@Override
	public Integer getInteger(K key, Integer defaultValue) {
		// The default is used whenever CommonUtil.toInt returns null, whether the key is missing
		// or the value does not convert.
		Integer val = CommonUtil.toInt(getMap().get(key));
		return val == null ? defaultValue : val;
	}

	@Override
	public Integer getInteger(K key) {
		return getInteger(key, null);
	}

	@Override
	public int getInt(K key, int defaultValue) {
		Integer val = CommonUtil.toInt(getMap().get(key));
		return val == null ? defaultValue : val.intValue();
	}

	@Override
	public int getInt(K key) {
		// With 0 as the default, a missing key cannot be told apart from a stored 0.
		return getInt(key, 0);
	}

	@Override
	public byte getByte(K key, byte defaultValue) {
		Byte val = CommonUtil.toByte(getMap().get(key));
		return val == null ? defaultValue : val.byteValue();
	}

	@Override
	public Byte getByte(K key) {
		// Unlike the two-argument form, this returns null instead of a default when the conversion
		// gives null.
		return CommonUtil.toByte(getMap().get(key));
	}

	@Override
	public Long getLong(K key, Long defaultValue) {
		Long val = CommonUtil.toLong(getMap().get(key));
		return val == null ? defaultValue : val;
	}

	@Override
	public long getLong(K key, long defaultValue) {
		Long val = CommonUtil.toLong(getMap().get(key));
		return val == null ? defaultValue : val.longValue();
	}

	@Override
	public Long getLong(K key) {
		return CommonUtil.toLong(getMap().get(key));
	}

	@Override
	public Float getFloat(K key, Float defaultValue) {
		Float val = CommonUtil.toFloat(getMap().get(key));
		return val == null ? defaultValue : val;
	}

	@Override
	public float getFloat(K key, float defaultValue) {
		Float val = CommonUtil.toFloat(getMap().get(key));
		return val == null ? defaultValue : val.floatValue();
	}

	@Override
	public Float getFloat(K key) {
		return CommonUtil.toFloat(getMap().get(key));
	}

	@Override
	public Double getDouble(K key, Double defaultValue) {
		Double val = CommonUtil.toDouble(getMap().get(key));
		return val == null ? defaultValue : val;
	}

	@Override
	public double getDouble(K key, double defaultValue) {
		Double val = CommonUtil.toDouble(getMap().get(key));
		return val == null ? defaultValue : val.doubleValue();
	}

	@Override
	public Double getDouble(K key) {
		return CommonUtil.toDouble(getMap().get(key));
	}

	@Override
	public Boolean getBoolean(K key, Boolean defaultValue) {
		Boolean val = CommonUtil.toBoolean(getMap().get(key));
		return val == null ? defaultValue : val;
	}

	@Override
	public boolean getBoolean(K key, boolean defaultValue) {
		Boolean val = CommonUtil.toBoolean(getMap().get(key));
		return val == null ? defaultValue : val.booleanValue();
	}

	@Override
	public Boolean getBoolean(K key) {
		return CommonUtil.toBoolean(getMap().get(key));
	}

	/* ---------------- list getters ---------------- */

	/**
	 * raw elements of the value: List/array elements, a String split on the
	 * separator, one scalar; when the key is missing, the default text split the same way
	 */
	private List<Object> elements(K key, String separator, String defaultText) {
		// A null or empty separator falls back to a comma, so getList*(key, null) splits like
		// getList*(key).
		String sep = (separator == null || separator.length() == 0) ? "," : separator;
		Object val = getMap().get(key);
		// The default text is only read when the key has no value; a stored value is never merged
		// with it.
		if (val == null) {
			val = defaultText;
		}
		List<Object> list = new ArrayList<Object>();
		// Both missing gives an empty list, so callers never receive null.
		if (val == null) {
			return list;
		}
		// Collection items are copied as they are, nulls included; the typed getters drop those
		// nulls later.
		if (val instanceof Collection) {
			list.addAll((Collection<?>) val);
		} else if (val.getClass().isArray()) {
			// Items are read through reflection so primitive arrays such as int[] work as well as
			// Object[].
			for (int i = 0, n = Array.getLength(val); i < n; i++) {
				list.add(Array.get(val, i));
			}
		} else if (val instanceof String) {
			// Pattern.quote makes the separator literal, so "." or "|" are not read as regex; " 1,
			// ,2 " split on "," gives ["1", "2"] because pieces are trimmed and blank ones
			// dropped.
			for (String s : ((String) val).split(Pattern.quote(sep))) {
				String t = s.trim();
				if (t.length() > 0) {
					list.add(t);
				}
			}
		} else {
			// Any other value becomes a single item and is not split, e.g. a stored Integer 7
			// gives [7].
			list.add(val);
		}
		return list;
	}

	@Override
	public List<String> getListString(K key, String separator, String defaultText) {
		List<String> list = new ArrayList<String>();
		for (Object o : elements(key, separator, defaultText)) {
			// Null items from a stored collection or array are skipped rather than becoming the
			// text "null".
			if (o != null) {
				list.add(String.valueOf(o));
			}
		}
		return list;
	}

	@Override
	public List<Integer> getListInteger(K key, String separator, String defaultText) {
		List<Integer> list = new ArrayList<Integer>();
		for (Object o : elements(key, separator, defaultText)) {
			// Items that toInt cannot convert are dropped, so the result can be shorter than the
			// raw item list.
			Integer v = CommonUtil.toInt(o);
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public List<Long> getListLong(K key, String separator, String defaultText) {
		List<Long> list = new ArrayList<Long>();
		for (Object o : elements(key, separator, defaultText)) {
			Long v = CommonUtil.toLong(o);
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public List<Float> getListFloat(K key, String separator, String defaultText) {
		List<Float> list = new ArrayList<Float>();
		for (Object o : elements(key, separator, defaultText)) {
			Float v = CommonUtil.toFloat(o);
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public List<Double> getListDouble(K key, String separator, String defaultText) {
		List<Double> list = new ArrayList<Double>();
		for (Object o : elements(key, separator, defaultText)) {
			Double v = CommonUtil.toDouble(o);
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public List<Byte> getListByte(K key, String separator, String defaultText) {
		List<Byte> list = new ArrayList<Byte>();
		for (Object o : elements(key, separator, defaultText)) {
			Byte v = CommonUtil.toByte(o);
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public List<String> getListString(K key, String separator) {
		// A null default text means a missing key yields an empty list.
		return getListString(key, separator, null);
	}

	@Override
	public List<Integer> getListInteger(K key, String separator) {
		return getListInteger(key, separator, null);
	}

	@Override
	public List<Long> getListLong(K key, String separator) {
		return getListLong(key, separator, null);
	}

	@Override
	public List<Float> getListFloat(K key, String separator) {
		return getListFloat(key, separator, null);
	}

	@Override
	public List<Double> getListDouble(K key, String separator) {
		return getListDouble(key, separator, null);
	}

	@Override
	public List<Byte> getListByte(K key, String separator) {
		return getListByte(key, separator, null);
	}

	@Override
	public List<String> getListString(K key) {
		// Passing "," explicitly matches what elements() uses for a null or empty separator.
		return getListString(key, ",", null);
	}

	@Override
	public List<Integer> getListInteger(K key) {
		return getListInteger(key, ",", null);
	}

	@Override
	public List<Long> getListLong(K key) {
		return getListLong(key, ",", null);
	}

	@Override
	public List<Float> getListFloat(K key) {
		return getListFloat(key, ",", null);
	}

	@Override
	public List<Double> getListDouble(K key) {
		return getListDouble(key, ",", null);
	}

	@Override
	public List<Byte> getListByte(K key) {
		return getListByte(key, ",", null);
	}
}
