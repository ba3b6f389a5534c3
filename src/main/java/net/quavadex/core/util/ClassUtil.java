/*
 * Finds and loads classes, classifies field types and writes converted values into object fields.
 * Class names come from walking a class directory (getClassFromClassPath through collectClasses)
 * or from listing a jar's entries (getClassFromJar). Both apply the same matches filter. loadClass
 * turns a name into a Class and also handles primitive names. injectFieldValue uses the cached
 * ReflectUtil of the object's class to find the field and its setter before it stores the
 * converted value.
 */
package net.quavadex.core.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.quavadex.core.ZWeb;

public class ClassUtil {

	/**
	 * Class.forName cannot load primitive types, so names such as "int" or "void" are mapped here
	 * to their Class objects.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		Class<?>[] types = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
				float.class, double.class, void.class };
		for (Class<?> t : types) {
			PRIMITIVES.put(t.getName(), t);
		}
	}

	/**
	 * load (without initialising) by the context class loader, then Class.forName
	 */
	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		if (name == null || name.trim().length() == 0) {
			throw new ClassNotFoundException(String.valueOf(name));
		}
		String className = name.trim();
		// Primitive names are checked first, so loadClass(" int ") returns int.class without
		// consulting any class loader.
		Class<?> primitive = PRIMITIVES.get(className);
		if (primitive != null) {
			return primitive;
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, false, loader);
			} catch (ClassNotFoundException e) {
				// fall back to the defining loader
			}
		}
		// This fallback runs when there is no context loader or when that loader cannot find the
		// class; the one-argument forName also initialises the class.
		return Class.forName(className);
	}

	/**
	 * class names of the .class files under dir; null regexs keeps all
	 */
	public static List<String> getClassFromClassPath(String dir, List<String> regexs) {
		List<String> names = new ArrayList<String>();
		File root = new File(dir);
		if (root.isDirectory()) {
			collectClasses(root, "", regexs, names);
		}
		return names;
	}

	private static void collectClasses(File dir, String pkg, List<String> regexs, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// The package prefix grows by one segment for each directory level, so
				// root/net/x/A.class becomes "net.x.A"; nested classes such as "A$B" are kept as
				// well.
				collectClasses(f, pkg + f.getName() + ".", regexs, names);
			} else if (f.getName().endsWith(".class")) {
				String name = pkg + f.getName().substring(0, f.getName().length() - ".class".length());
				if (matches(name, regexs)) {
					names.add(name);
				}
			}
		}
	}

	/**
	 * A null list keeps every name, an empty list keeps none, and null patterns are skipped;
	 * String.matches must match the whole name, so "net\\..*" matches "net.x.A" but "x" does not.
	 */
	private static boolean matches(String name, List<String> regexs) {
		if (regexs == null) {
			return true;
		}
		for (String regex : regexs) {
			if (regex != null && name.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * the jar files that exist, paths resolved by ZWeb.Constants.resolve_path
	 */
	public static List<File> getJars(List<String> names) {
		List<File> jars = new ArrayList<File>();
		if (names == null) {
			return jars;
		}
		for (String name : names) {
			if (name == null || name.trim().length() == 0) {
				continue;
			}
			// Blank names are skipped, and only paths that resolve to existing regular files are
			// returned, so directories and missing jars are dropped without an error.
			File f = new File(ZWeb.Constants.resolve_path(name.trim()));
			if (f.isFile()) {
				jars.add(f);
			}
		}
		return jars;
	}

	public static List<String> getClassFromJar(File jar, List<String> regexs) {
		List<String> names = new ArrayList<String>();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String entry = entries.nextElement().getName();
				// Entries under META-INF/ are left out; each remaining path such as
				// "net/x/A.class" becomes "net.x.A".
				if (!entry.endsWith(".class") || entry.startsWith("META-INF/")) {
					continue;
				}
				String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
				if (matches(name, regexs)) {
					names.add(name);
				}
			}
		} catch (IOException e) {
			// A jar that cannot be opened or read raises an unchecked exception, while a failure
			// to close the jar is ignored in the finally block.
			throw new RuntimeException("can not read jar -> " + jar, e);
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return names;
	}

	public static boolean isBoolean(Class<?> cls) {
		return cls == boolean.class || cls == Boolean.class;
	}

	public static boolean isDate(Class<?> cls) {
		// Subclasses of Date, such as java.sql.Timestamp, also count as dates.
		return Date.class.isAssignableFrom(cls);
	}

	public static boolean isFloat(Class<?> cls) {
		return cls == float.class || cls == Float.class || cls == double.class || cls == Double.class
				|| cls == BigDecimal.class;
	}

	public static boolean isInt(Class<?> cls) {
		return cls == int.class || cls == Integer.class || cls == long.class || cls == Long.class
				|| cls == short.class || cls == Short.class || cls == byte.class || cls == Byte.class
				|| cls == BigInteger.class;
	}

	public static boolean isNumber(Class<?> cls) {
		// Primitive classes are not assignable to Number, so isInt and isFloat are needed for int
		// or double, while the final check covers any other Number subclass.
		return isInt(cls) || isFloat(cls) || Number.class.isAssignableFrom(cls);
	}

	public static boolean isString(Class<?> cls) {
		return cls == String.class;
	}

	/**
	 * first type argument of the field's type, Object.class when raw
	 */
	public static Class<?> getGenericType(Field field) {
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (args.length > 0) {
				Type arg = args[0];
				// For a nested type argument its raw class is used: List<Map<K,V>> gives
				// Map.class, List<String> gives String.class, and Map<String,Integer> gives
				// String.class.
				if (arg instanceof ParameterizedType) {
					arg = ((ParameterizedType) arg).getRawType();
				}
				// Wildcards and type variables are not Class instances, so they fall through to
				// Object.class.
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
		}
		return Object.class;
	}

	/**
	 * convert the values to the field's type and set it by the setter or the field
	 */
	public static Object injectFieldValue(Object pojo, String fieldName, String[] values) {
		// The field is looked up through the cached ReflectUtil, so fields declared in
		// superclasses are found too; an unknown name leaves the object unchanged.
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		Field field = ru.getField(fieldName);
		if (field == null) {
			return pojo;
		}
		Object val = ConvertUtil.convertParamValue(field.getType(), values);
		// A null value cannot be stored in a primitive field, whether by setter or by Field.set,
		// so the current value is kept.
		if (val == null && field.getType().isPrimitive()) {
			return pojo;
		}
		Method setter = ru.getSetter(fieldName);
		// A one-argument setX method is preferred, so any logic in the setter runs; the field is
		// written directly only when no such setter exists.
		if (setter != null) {
			ru.invoke(pojo, setter, val);
		} else {
			try {
				field.setAccessible(true);
				field.set(pojo, val);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return pojo;
	}
}
