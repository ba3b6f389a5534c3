package net.quavadex.core.config;

import java.util.List;
import java.util.Map;

/**
 * config
 *
 * @param <K> key
 * @param <V> value
 */
public interface Config<K, V> extends Map<K, V>{

    /**
     * initialize the config
     */
    public void init();

    /**
     * get map entries
     *
     * @return
     */
    public Map<K, V> getMap();

    /**
     * get config by key
     *
     * @param key
     * @param <T>
     * @return
     */
    public <T extends Config<String, ?>> T getConfig(K key);

    /**
     * get config list by key
     *
     * @param key
     * @return
     */
    public List<Config<String, ?>> getListConfig(K key);

    /**
     * get object by key
     *
     * @param key
     * @param mapping
     * @return
     */
    public V get(K key, Object... mapping) ;

    /**
     * With two arguments, Java picks this over the varargs get(K, Object...), since non-varargs
     * overloads win first. So get("a", x) treats x as a default, and get("a") resolves to Map.get.
     */
    public V get(Object key, V defaultValue);

    /**
     * get typed list by key, separator and default text
     */
    public List<Double> getListDouble(K key, String separator, String defaultText) ;
    /**
     * Each element type has three list getters: with separator and default text, with separator
     * only, and with key only.
     */
    public List<Float> getListFloat(K key,  String separator, String defaultText) ;
    public List<Long> getListLong(K key,  String separator, String defaultText);
    public List<Integer> getListInteger(K key,  String separator, String defaultText) ;
    public List<Byte> getListByte(K key,  String separator, String defaultText) ;
    public List<String> getListString(K key,  String separator, String defaultText);

    /**
     * get typed list by key and separator
     */
    public List<Double> getListDouble(K key, String separator);
    public List<Float> getListFloat(K key, String separator) ;
    public List<Long> getListLong(K key,  String separator) ;
    public List<Integer> getListInteger(K key, String separator);
    public List<Byte> getListByte(K key, String separator);
    public List<String> getListString(K key,  String separator) ;


    /**
     * get typed list by key
     */
    public List<Double> getListDouble(K key) ;
    public List<Float> getListFloat(K key) ;
    public List<Long> getListLong(K key) ;
    public List<Integer> getListInteger(K key) ;
    public List<Byte> getListByte(K key) ;
    public List<String> getListString(K key) ;

    /**
     * get function
     */
    public String getString(K key, String defaultValue);
    /**
     * Boxed and primitive overloads are chosen by argument type. getLong(k, 0L) picks the long
     * one, and getLong(k, (Long) null) picks the Long one; only the boxed forms can return null.
     */
    public Integer getInteger(K key, Integer defaultValue);
    public int getInt(K key, int defaultValue);
    public byte getByte(K key, byte defaultValue);
    public Long getLong(K key, Long defaultValue);
    public long getLong(K key, long defaultValue);
    public Float getFloat(K key, Float defaultValue);
    public float getFloat(K key, float defaultValue);
    public Double getDouble(K key, Double defaultValue);
    public double getDouble(K key, double defaultValue);
    public Boolean getBoolean(K key, Boolean defaultValue);
    public boolean getBoolean(K key, boolean defaultValue);

    /**
     * get function
     */
    public Integer getInteger(K key);
    public Byte getByte(K key);
    /**
     * Returns a primitive, so it cannot report a missing key as null.
     */
    public int getInt(K key);
    public String getString(K key);
    public Long getLong(K key);
    public Float getFloat(K key);
    public Double getDouble(K key);
    public Boolean getBoolean(K key);
}
