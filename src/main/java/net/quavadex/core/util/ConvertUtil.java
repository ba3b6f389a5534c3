package net.quavadex.core.util;

import java.lang.reflect.Array;

public class ConvertUtil {

	public static Object convertParamValue(Class<?> type, String[] values) {

		String val = null;
		if (values != null && values.length > 0) {
			val = values[0];
		}

		String typeName = type.getName();
		if (CommonUtil.isBlank(val)) {
			if ("byte".equals(typeName) || "short".equals(typeName) || "int".equals(typeName) || "long".equals(typeName)) {
				return convertParamValue(type, new String[] { "0" });
			} else if ("float".equals(typeName) || "double".equals(typeName)) {
				return convertParamValue(type, new String[] { "0" });
			} else if ("boolean".equals(typeName)) {
				return false;
			} else if ("char".equals(typeName)) {
				return '\u0000';
			}
		}

		if (type.isArray()) {
			if(values==null) {
				return null;
			}
			Class<?> cType = type.getComponentType();
			Object array = Array.newInstance(cType, values.length);
			for (int i = 0; i < values.length; i++) {
				String v = values[i];
				Object r = convertParamValue(cType, new String[] { v });
				Array.set(array, i, r);
			}
			return array;
		}
		try {

			if ("byte".equals(typeName) || Byte.class.getName().equals(typeName)) {
				return Byte.parseByte(String.valueOf(val));
			} else if ("short".equals(typeName) || Short.class.getName().equals(typeName)) {
				return Short.parseShort(String.valueOf(val));
			} else if ("int".equals(typeName) || Integer.class.getName().equals(typeName)) {
				return Integer.parseInt(String.valueOf(val));
			} else if ("long".equals(typeName) || Long.class.getName().equals(typeName)) {
				return Long.parseLong(String.valueOf(val));
			} else if ("float".equals(typeName) || Float.class.getName().equals(typeName)) {
				return Float.parseFloat(String.valueOf(val));
			} else if ("double".equals(typeName) || Double.class.getName().equals(typeName)) {
				return Double.parseDouble(String.valueOf(val));
			} else if ("boolean".equals(typeName) || Boolean.class.getName().equals(typeName)) {
				return Boolean.parseBoolean(String.valueOf(val));
			} else if ("char".equals(typeName) || Character.class.getName().equals(typeName)) {
				return val.charAt(0);
			} else {
				return val;
			}
		} catch (Throwable e) {
			return null;
		}
	}
}
