package net.quavadex.core.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * reflection helper of one class
 */
public class ReflectUtil {

	private final Class<?> clazz;

	private final Field[] fields;

	public ReflectUtil(Class<?> clazz) {
		this.clazz = clazz;
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					list.add(f);
				}
			}
		}
		this.fields = list.toArray(new Field[list.size()]);
	}

	public Annotation getClassAnnotation(Class<? extends Annotation> annotationClass) {
		return clazz.getAnnotation(annotationClass);
	}

	/**
	 * declared non-static fields of the class, then of its superclasses
	 */
	public Field[] getFields() {
		return fields.clone();
	}

	public Field getField(String name) {
		for (Field f : fields) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static String capitalize(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * getX(), else isX(), else null
	 */
	public Method getGetter(String field) {
		if (field == null || field.length() == 0) {
			return null;
		}
		String name = capitalize(field);
		for (String prefix : new String[] { "get", "is" }) {
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(prefix + name) && m.getParameterTypes().length == 0) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * setX with one parameter, or null
	 */
	public Method getSetter(String field) {
		if (field == null || field.length() == 0) {
			return null;
		}
		String name = "set" + capitalize(field);
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}

	/**
	 * public method: without types the no-arg one, else the first of that name;
	 * with types the exact match; null when absent
	 */
	public Method getMethod(String name, Class<?>... types) {
		if (name == null) {
			return null;
		}
		try {
			return clazz.getMethod(name, types == null ? new Class<?>[0] : types);
		} catch (NoSuchMethodException e) {
			// look further below when no types are given
		}
		if (types != null && types.length > 0) {
			return null;
		}
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * invoke m on target; null when m is null
	 */
	public Object invoke(Object target, Method m, Object... args) {
		if (m == null) {
			return null;
		}
		try {
			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
