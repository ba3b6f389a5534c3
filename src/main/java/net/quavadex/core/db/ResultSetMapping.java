/*
 * Turns the rows of one JDBC ResultSet into scalars, Object arrays, maps or beans. init reads the
 * column labels once, and every reader then advances the same cursor. toSingleValue and
 * toListValue pick a reader by the requested class. Scalar types take the first column, Map and
 * Object[] types take whole rows, classes registered in the MetaModel config are filled from their
 * field metadata, and other classes are filled through public setters named like the columns. The
 * list readers, and the single readers built on them, use up every remaining row, while toArray
 * takes only one; no rows gives null rather than an empty result.
 */
package net.quavadex.core.db;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.db.config.MetaModel;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

/**
 * 结果映射，不支持级联对象
 */
public class ResultSetMapping {

	/**
	 * The cursor every reader advances; nothing here resets it, so each call continues from the
	 * row where the previous call stopped.
	 */
	private ResultSet resultSet;

	/**
	 * Metadata keyed by class name; a requested type whose name is a key here is mapped by
	 * toTableBeanList instead of by setter matching. It is never null once init has run.
	 */
	private Config<String, MetaModel> config;

	/**
	 * Column labels in result-set order, with repeats kept as they are; bean mapping reads values
	 * by these names.
	 */
	private List<String> columns = new ArrayList<String>();

	/**
	 * The same labels in the same order, but the second and later copies of a repeated label get a
	 * counter suffix, so toMapList can keep every column under a distinct key.
	 */
	private List<String> mapColumns = new ArrayList<String>();

	/**
	 * Kept for the array readers, which take their column count from it.
	 */
	private ResultSetMetaData metaData;

	/**
	 * Without a config no class is registered, so every bean requested from this instance is
	 * filled through setters.
	 */
	public ResultSetMapping(ResultSet resultSet) {
		init(null, resultSet);
	}

	public ResultSetMapping(Config<String, MetaModel> config, ResultSet resultSet) {
		init(config, resultSet);
	}

	/**
	 * The readers depend on columns, mapColumns and metaData, so this must run before any of them;
	 * the constructors call it. A second call on the same object appends to the existing column
	 * lists instead of replacing them.
	 */
	public void init(Config<String, MetaModel> config, ResultSet resultSet) {
		this.config = config;
		if (this.config == null) {
			this.config = new MapConfig<String, MetaModel>();
		}
		this.resultSet = resultSet;
		try {
			// Holds, for each label, the suffix given to its latest copy.
			Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();
			metaData = this.resultSet.getMetaData();
			int colCount = metaData.getColumnCount();
			for (int i = 1; i <= colCount; i++) {
				String label = metaData.getColumnLabel(i);
				String suffix;
				// Example: labels id, name, id, id give columns [id, name, id, id] and mapColumns
				// [id, name, id1, id2], because the counter for id goes 0, then 1, then 2.
				if (columnIndexMap.containsKey(label)) {
					Integer lastIndex = columnIndexMap.get(label);
					lastIndex++;
					columnIndexMap.put(label, lastIndex);
					suffix = lastIndex + "";
				} else {
					columnIndexMap.put(label, 0);
					suffix = "";
				}
				columns.add(label);
				mapColumns.add(label + suffix);
			}
		} catch (Throwable e) {
			throw new Db.DbException("reading the result set's columns failed", e);
		}
	}

	/**
	 * Reads only what one result needs. Byte, short, int, long, float, double and boolean come
	 * from the first column of the next row and default to 0 or false when there is no row or that
	 * column is NULL, so a missing row looks the same as a stored zero.
	 */
	@SuppressWarnings("unchecked")
	public <T> T toSingleValue(Class<T> type) {
		String typeName = type.getName();
		if ("byte".equals(typeName) || Byte.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Byte.valueOf("0") : (T) CommonUtil.toByte(array[0]);
		}
		if ("short".equals(typeName) || Short.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Short.valueOf("0") : (T) CommonUtil.toShort(array[0]);
		}
		if ("int".equals(typeName) || Integer.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Integer.valueOf("0") : (T) CommonUtil.toInt(array[0]);
		}
		if ("long".equals(typeName) || Long.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Long.valueOf("0") : (T) CommonUtil.toLong(array[0]);
		}
		if ("float".equals(typeName) || Float.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Float.valueOf("0") : (T) CommonUtil.toFloat(array[0]);
		}
		if ("double".equals(typeName) || Double.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Double.valueOf("0") : (T) CommonUtil.toDouble(array[0]);
		}
		if ("boolean".equals(typeName) || Boolean.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return (array == null || array[0] == null) ? (T) Boolean.valueOf("false") : (T) CommonUtil.toBoolean(array[0]);
		}
		// String and Object results return null instead of a default when there is no row or the
		// first column is NULL.
		if ("string".equals(typeName) || String.class.getName().equals(typeName)) {
			Object[] array = toArray();
			return array == null ? null : (array[0] == null ? null : (T) String.valueOf(array[0]));
		}
		if ("java.lang.Object".equals(typeName)) {
			Object[] array = toArray();
			return array == null ? null : (array[0] == null ? null : (T) array[0]);
		}
		// A Blob is returned as the driver produced it, with no conversion.
		if (Blob.class.isAssignableFrom(type)) {
			Object[] array = toArray();
			return array == null ? null : (array[0] == null ? null : (T) array[0]);
		}
		// toMap reads all remaining rows and keeps the first, so later calls on this instance find
		// no rows left.
		if (Map.class.isAssignableFrom(type)) {
			return (T) toMap();
		}

		if (Object[].class.isAssignableFrom(type)) {
			return (T) toArray();
		}

		// The list holds every column of the next row, but the result is null whenever the first
		// column is NULL, even if other columns hold values.
		if (List.class.isAssignableFrom(type)) {
			Object[] array = toArray();
			return array == null ? null : (array[0] == null ? null : (T) new ArrayList<Object>(Arrays.asList(array)));
		}
		// Both bean paths go through their list readers, so all remaining rows are consumed and
		// only the first bean is returned.
		if (config.containsKey(type.getName())) {
			return toTableBean(type);
		}
		return toPureBean(type);
	}

	/**
	 * Applies the same dispatch to all remaining rows: scalar types collect the first column of
	 * each row, Map and Object[] types return whole rows, and other classes become beans. When
	 * there are no rows the result is null, never an empty list.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> toListValue(Class<T> type) {
		String typeName = type.getName();
		if ("byte".equals(typeName) || Byte.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Byte> list = new ArrayList<Byte>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toByte(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("short".equals(typeName) || Short.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Short> list = new ArrayList<Short>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toShort(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("int".equals(typeName) || Integer.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Integer> list = new ArrayList<Integer>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toInt(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}

		if ("long".equals(typeName) || Long.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Long> list = new ArrayList<Long>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toLong(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("float".equals(typeName) || Float.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Float> list = new ArrayList<Float>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toFloat(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("double".equals(typeName) || Double.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Double> list = new ArrayList<Double>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toDouble(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);

		}
		if ("boolean".equals(typeName) || Boolean.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Boolean> list = new ArrayList<Boolean>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(CommonUtil.toBoolean(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("string".equals(typeName) || String.class.getName().equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<String> list = new ArrayList<String>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				// A NULL first column stays a null entry here, so the list keeps one entry per
				// row.
				list.add(array[0] == null ? null : String.valueOf(array[0]));
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if ("java.lang.Object".equals(typeName)) {
			List<Object[]> arrays = toArrayList();
			if (arrays == null || arrays.isEmpty()) {
				return null;
			}
			List<Object> list = new ArrayList<Object>();
			for (Object[] array : arrays) {
				if (array == null || array.length == 0) {
					continue;
				}
				list.add(array[0]);
			}
			return (list.isEmpty() ? null : (List<T>) list);
		}
		if (Map.class.isAssignableFrom(type)) {
			return (List<T>) toMapList();
		}

		if (Object[].class.isAssignableFrom(type)) {
			return (List<T>) toArrayList();
		}

		if (config.containsKey(type.getName())) {
			return toTableBeanList(type);
		}
		return toPureBeanList(type);
	}

	/**
	 * Reads all remaining rows into beans and keeps the first; null when no row is left.
	 */
	public <T> T toPureBean(Class<T> type) {
		List<T> list = toPureBeanList(type);
		return list == null ? null : (list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Each remaining row becomes a new instance made by the no-argument constructor. Each column
	 * label is used as the property name for the setter lookup, and the setter's first parameter
	 * type chooses the conversion.
	 */
	public <T> List<T> toPureBeanList(Class<T> type) {
		List<T> list = new ArrayList<T>();
		try {
			ReflectUtil ru = ReflectUtils.get(type);
			while (resultSet.next()) {
				T t = type.newInstance();
				// Only the unsuffixed labels are used. Under JDBC, reading by a repeated label
				// returns the first matching column, so every duplicate writes that same value
				// again.
				for (String columnName : columns) {
					String fieldName = columnName;
					Method setter = ru.getSetter(fieldName);
					// The modifiers must equal PUBLIC exactly. A setter that is also final, static
					// or synchronized is therefore skipped, like a non-public one, and a column
					// with no matching setter is ignored without error.
					if (setter == null || setter.getParameterTypes().length == 0 || setter.getModifiers() != Modifier.PUBLIC) {
						continue;
					}
					String dataType = setter.getParameterTypes()[0].getName();
					Object fieldValue = resultSet.getObject(columnName);
					// A SQL NULL leaves the field as the constructor set it, so primitive fields
					// keep 0 or false.
					if (fieldValue == null) {
						continue;
					}
					String v = String.valueOf(fieldValue);
					if (v == null) {
						v = "";
					}
					// Integral values are parsed from the value's text: blank text becomes 0 and a
					// Boolean becomes 1 or 0. For example, "  " gives 0 and TRUE gives 1, while
					// "2.5" fails Integer.valueOf and ends the whole call with DbException.
					if ("int".equalsIgnoreCase(dataType) || "java.lang.Integer".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Integer.valueOf(v.trim()));
					} else if ("short".equalsIgnoreCase(dataType) || "java.lang.Short".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Short.valueOf(v.trim()));
					}
					// long
					else if ("long".equalsIgnoreCase(dataType) || "java.lang.Long".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Long.valueOf(v.trim()));

					}
					// float
					else if ("float".equalsIgnoreCase(dataType) || "java.lang.Float".equalsIgnoreCase(dataType)) {
						// Floating types use "0.0" for blank text and 1.0 or 0.0 for Booleans
						// before parsing.
						if ("".equals(v.trim())) {
							v = "0.0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1.0" : "0.0";
						}
						ru.invoke(t, setter, Float.valueOf(v.trim()));
					}
					// double
					else if ("double".equalsIgnoreCase(dataType) || "java.lang.Double".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0.0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1.0" : "0.0";
						}
						ru.invoke(t, setter, Double.valueOf(v.trim()));
					}
					// String
					else if ("string".equalsIgnoreCase(dataType) || "java.lang.String".equalsIgnoreCase(dataType)) {
						// A String setter gets String.valueOf of the driver's object, so the
						// number 42 arrives as "42".
						ru.invoke(t, setter, v);
					}
					// boolean
					else if ("boolean".equalsIgnoreCase(dataType) || "java.lang.Boolean".equalsIgnoreCase(dataType)) {
						// Only the exact trimmed texts "1", "true", "0" and "false" are
						// recognised; any other text, such as "TRUE" or "Y", leaves the field
						// untouched.
						if ("1".equals(v.trim()) || "true".equals(v.trim())) {
							ru.invoke(t, setter, true);
						} else if ("0".equals(v.trim()) || "false".equals(v.trim())) {
							ru.invoke(t, setter, false);
						}
					}
					// date && java.sql.Date
					else if ("date".equalsIgnoreCase(dataType) || "java.util.Date".equalsIgnoreCase(dataType)) {
						// A Long is taken as epoch milliseconds, so 1000 becomes one second after
						// the epoch; any other value is read again as a timestamp.
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.util.Date(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, new java.util.Date(resultSet.getTimestamp(columnName).getTime()));
						}
					} else if ("java.sql.Date".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Date(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, new java.sql.Date(resultSet.getTimestamp(columnName).getTime()));
						}
					}
					// timestamp
					else if ("timestamp".equalsIgnoreCase(dataType) || "java.sql.Timestamp".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Timestamp(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, resultSet.getTimestamp(columnName));
						}
					}
					// time
					else if ("time".equalsIgnoreCase(dataType) || "java.sql.Time".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Time(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, resultSet.getTime(columnName));
						}
					}
					// blob
					else if ("byte[]".equalsIgnoreCase(dataType) || "[B".equals(dataType) || "[Ljava.lang.Byte".equalsIgnoreCase(dataType)) {
						// The byte array is read with getBytes and passed to invoke inside a
						// one-element Object array.
						ru.invoke(t, setter, new Object[] { resultSet.getBytes(columnName) });
					} else if ("byte".equalsIgnoreCase(dataType) || "java.lang.Byte".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, resultSet.getByte(columnName));
					} else if ("java.sql.Blob".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, resultSet.getBlob(columnName));
					} else {
						// Any other parameter type receives the driver's object unconverted, so
						// that object must already match the setter's parameter type.
						ru.invoke(t, setter, fieldValue);
					}
				}
				list.add(t);
			}
		} catch (Throwable e) {
			throw new Db.DbException("mapping a row to " + type.getName() + " failed", e);
		}
		// An empty result is reported as null.
		return list.isEmpty() ? null : list;
	}

	/**
	 * Like toPureBean, this reads all remaining rows and returns only the first bean, or null.
	 */
	public <T> T toTableBean(Class<T> type) {
		List<T> list = toTableBeanList(type);
		return list == null ? null : (list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Field names, column names and declared types come from the MetaModel registered under the
	 * type's name, not from setter signatures. Setter modifiers are not checked here, and the
	 * conversion rules match toPureBeanList except for the relation case.
	 */
	public <T> List<T> toTableBeanList(Class<T> type) {
		List<T> list = new ArrayList<T>();
		try {
			ReflectUtil ru = ReflectUtils.get(type);
			while (resultSet.next()) {
				T t = type.newInstance();
				for (MetaModel.MetaField mf : config.get(type.getName()).getReadableFields()) {
					String columnName = mf.getColumnName();
					// The match against the result set's labels is exact and case-sensitive; a
					// readable field whose column was not selected is left unset.
					if (!columns.contains(columnName)) {
						continue;
					}
					String fieldName = mf.getFieldName();
					// The type text comes from the metadata; a value the branches below don't
					// recognise is passed through as the raw object.
					String dataType = mf.getType();
					Object fieldValue = resultSet.getObject(columnName);
					if (fieldValue == null) {
						continue;
					}
					Method setter = ru.getSetter(fieldName);
					if (setter == null) {
						continue;
					}
					String v = String.valueOf(fieldValue);
					if (v == null) {
						v = "";
					}
					if ("int".equalsIgnoreCase(dataType) || "java.lang.Integer".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Integer.valueOf(v.trim()));
					} else if ("short".equalsIgnoreCase(dataType) || "java.lang.Short".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Short.valueOf(v.trim()));
					}
					// long
					else if ("long".equalsIgnoreCase(dataType) || "java.lang.Long".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1" : "0";
						}
						ru.invoke(t, setter, Long.valueOf(v.trim()));

					}
					// float
					else if ("float".equalsIgnoreCase(dataType) || "java.lang.Float".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0.0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1.0" : "0.0";
						}
						ru.invoke(t, setter, Float.valueOf(v.trim()));
					}
					// double
					else if ("double".equalsIgnoreCase(dataType) || "java.lang.Double".equalsIgnoreCase(dataType)) {
						if ("".equals(v.trim())) {
							v = "0.0";
						}
						if (fieldValue instanceof Boolean) {
							v = ((Boolean) fieldValue) ? "1.0" : "0.0";
						}
						ru.invoke(t, setter, Double.valueOf(v.trim()));
					}
					// String
					else if ("string".equalsIgnoreCase(dataType) || "java.lang.String".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, v);
					}
					// boolean
					else if ("boolean".equalsIgnoreCase(dataType) || "java.lang.Boolean".equalsIgnoreCase(dataType)) {
						if ("1".equals(v.trim()) || "true".equals(v.trim())) {
							ru.invoke(t, setter, true);
						} else if ("0".equals(v.trim()) || "false".equals(v.trim())) {
							ru.invoke(t, setter, false);
						}
					}
					// date && java.sql.Date
					else if ("date".equalsIgnoreCase(dataType) || "java.util.Date".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.util.Date(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, new java.util.Date(resultSet.getTimestamp(columnName).getTime()));
						}
					} else if ("java.sql.Date".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Date(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, new java.sql.Date(resultSet.getTimestamp(columnName).getTime()));
						}
					}
					// timestamp
					else if ("timestamp".equalsIgnoreCase(dataType) || "java.sql.Timestamp".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Timestamp(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, resultSet.getTimestamp(columnName));
						}
					}
					// time
					else if ("time".equalsIgnoreCase(dataType) || "java.sql.Time".equalsIgnoreCase(dataType)) {
						Object val = resultSet.getObject(columnName);
						if (val instanceof Long) {
							ru.invoke(t, setter, new java.sql.Time(resultSet.getLong(columnName)));
						} else {
							ru.invoke(t, setter, resultSet.getTime(columnName));
						}
					}
					// blob
					else if ("byte[]".equalsIgnoreCase(dataType) || "[B".equals(dataType) || "[Ljava.lang.Byte".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, new Object[] { resultSet.getBytes(columnName) });
					} else if ("byte".equalsIgnoreCase(dataType) || "java.lang.Byte".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, resultSet.getByte(columnName));
					} else if ("java.sql.Blob".equalsIgnoreCase(dataType)) {
						ru.invoke(t, setter, resultSet.getBlob(columnName));
					} else if (JoinType.OneToOne.toString().equalsIgnoreCase(dataType) || JoinType.ManyToOne.toString().equalsIgnoreCase(dataType)) {
						// An empty key text leaves the relation field unset.
						if ("".equals(v)) {
							continue;
						}
						Field field = ru.getField(fieldName);
						Class<?> tarClass = field.getType();
						Object tarObj = tarClass.newInstance();
						tarObj = ClassUtil.injectFieldValue(tarObj, mf.getReference().getFieldName(), new String[] { v });
						ru.invoke(t, setter, tarObj);
					} else {
						ru.invoke(t, setter, fieldValue);
					}
				}
				list.add(t);
			}
		} catch (Throwable e) {
			throw new Db.DbException("mapping a row to " + type.getName() + " failed", e);
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * Reads all remaining rows by position, so columns with the same label keep separate slots.
	 * Returns null when no row is left.
	 */
	public List<Object[]> toArrayList() {
		try {
			List<Object[]> list = new ArrayList<Object[]>();
			while (resultSet.next()) {
				int cols = metaData.getColumnCount();
				Object[] result = new Object[cols];
				for (int i = 0; i < cols; i++) {
					result[i] = resultSet.getObject(i + 1);
				}
				list.add(result);
			}
			return list.isEmpty() ? null : list;
		} catch (Throwable e) {
			throw new Db.DbException("reading a row failed", e);
		}
	}

	/**
	 * Advances exactly one row and leaves the rest for later calls. Returns null when there is no
	 * row or the result has no columns.
	 */
	public Object[] toArray() {
		try {
			if (resultSet.next()) {
				int cols = metaData.getColumnCount();
				Object[] result = new Object[cols];
				for (int i = 0; i < cols; i++) {
					result[i] = resultSet.getObject(i + 1);
				}
				return result.length == 0 ? null : result;
			}
		} catch (Throwable e) {
			throw new Db.DbException("reading a row failed", e);
		}
		return null;
	}

	/**
	 * Uses up all remaining rows and returns the first map, or null.
	 */
	public Map<String, Object> toMap() {
		List<Map<String, Object>> list = toMapList();
		return list == null ? null : (list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Keys come from mapColumns while values are read by position, so repeated labels keep all
	 * their values: two id columns appear under the keys id and id1. A HashMap is used, so keys
	 * come back in no set column order.
	 */
	public List<Map<String, Object>> toMapList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			while (resultSet.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < mapColumns.size(); i++) {
					map.put(mapColumns.get(i), resultSet.getObject(i + 1));
				}
				list.add(map);
			}
		} catch (Throwable e) {
			throw new Db.DbException("reading a row failed", e);
		}
		return list.isEmpty() ? null : list;
	}
}
