/*
 * Static helpers for text, numbers, dates, durations, hashing, URL coding and exception
 * unwrapping. The to* converters share one pattern: Numbers and Booleans are converted directly,
 * and everything else goes through text(). As a result, null, blank or unparsable input yields
 * null instead of an exception. getNowTime and parse create a new SimpleDateFormat on every call,
 * so no formatter is shared between threads.
 */
package net.quavadex.core.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavadex.core.mvc.ActionInvoker;

public class CommonUtil {

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static String getNowTime() {
		return getNowTime("yyyy-MM-dd HH:mm:ss");
	}

	public static String getNowTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * readable duration between two millisecond times, eg. "1m 2s 30ms"
	 */
	public static String calculateTime(long start, long end) {
		// Math.abs makes the argument order irrelevant; for example, 90061001 ms splits into 1d 1h
		// 1m 1s 1ms.
		long ms = Math.abs(end - start);
		long[] parts = { ms / 86400000L, ms / 3600000L % 24, ms / 60000L % 60, ms / 1000L % 60, ms % 1000 };
		String[] units = { "d", "h", "m", "s", "ms" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// Zero units are skipped, so 3600000 ms gives "1h" rather than "1h 0m 0s"; a
			// difference of 0 falls through to "0ms".
			if (parts[i] > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
			}
		}
		return sb.length() == 0 ? "0ms" : sb.toString();
	}

	/**
	 * key/value pairs to a new map; a missing last value is null
	 */
	public static Map<String, Object> arrayToMap(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (kv == null) {
			return map;
		}
		for (int i = 0; i < kv.length; i += 2) {
			// Keys go through String.valueOf, so a null key becomes "null"; a repeated key keeps
			// its later value, and ("a", 1, "b") gives {a=1, b=null}.
			map.put(String.valueOf(kv[i]), i + 1 < kv.length ? kv[i + 1] : null);
		}
		return map;
	}

	/**
	 * trimmed text of a scalar, null when null or blank
	 */
	private static String text(Object v) {
		if (v == null) {
			return null;
		}
		String s = String.valueOf(v).trim();
		return s.length() == 0 ? null : s;
	}

	public static Integer toInt(Object v) {
		if (v instanceof Number) {
			// Narrowing follows Java casts: toInt(2.7) gives 2 and toByte(300) gives 44; a string
			// such as "2.7" fails Integer.valueOf and gives null.
			return ((Number) v).intValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		String s = text(v);
		try {
			return s == null ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		String s = text(v);
		try {
			return s == null ? null : Long.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Short toShort(Object v) {
		if (v instanceof Number) {
			return ((Number) v).shortValue();
		}
		if (v instanceof Boolean) {
			return (short) (((Boolean) v) ? 1 : 0);
		}
		String s = text(v);
		try {
			return s == null ? null : Short.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Byte toByte(Object v) {
		if (v instanceof Number) {
			return ((Number) v).byteValue();
		}
		if (v instanceof Boolean) {
			return (byte) (((Boolean) v) ? 1 : 0);
		}
		String s = text(v);
		try {
			return s == null ? null : Byte.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Float toFloat(Object v) {
		if (v instanceof Number) {
			return ((Number) v).floatValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1F : 0F;
		}
		String s = text(v);
		try {
			return s == null ? null : Float.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double toDouble(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1D : 0D;
		}
		String s = text(v);
		try {
			return s == null ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "true"/"false" (any case), or a number: non-zero is true
	 */
	public static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Any non-zero number is true, including fractions such as 0.5; NaN also counts as
			// true because it never equals 0.
			return ((Number) v).doubleValue() != 0;
		}
		String s = text(v);
		if (s == null) {
			return null;
		}
		if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
			return Boolean.valueOf(s);
		}
		// Words other than true and false must parse as numbers, so "0.0" gives false and "yes"
		// gives null.
		Double d = toDouble(s);
		return d == null ? null : d.doubleValue() != 0;
	}

	/**
	 * "30", "30s", "5m", "24h", "2d" to seconds; null when blank
	 */
	public static Number toSeconds(String s) {
		if (isBlank(s)) {
			return null;
		}
		// The whole trimmed string must match; a missing suffix or "s" means seconds, so "30" and
		// "30s" both give 30 and "2d" gives 172800. "1.5h" or "-5" throw IllegalArgumentException,
		// and a digit run too long for a long makes parseLong throw NumberFormatException.
		Matcher m = Pattern.compile("(\\d+)\\s*([smhdSMHD]?)").matcher(s.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("invalid duration -> " + s);
		}
		long n = Long.parseLong(m.group(1));
		switch (m.group(2).toLowerCase()) {
		case "m":
			return n * 60L;
		case "h":
			return n * 3600L;
		case "d":
			return n * 86400L;
		default:
			return n;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when blank
	 */
	public static Date parse(String s) {
		if (isBlank(s)) {
			return null;
		}
		String text = s.trim();
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Strict parsing rejects values such as month 13, and the index check rejects trailing
			// text. Longer patterns are tried first, so "2020-01-02 10:30" fails the seconds
			// pattern, then matches the minute pattern.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(text, pos);
			if (d != null && pos.getIndex() == text.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("invalid date -> " + s);
	}

	public static String md5(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from widening with a sign, and %02x pads
				// to two digits, so the result is always 32 lowercase hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * unwrap reflection and action wrappers down to the original exception
	 */
	public static Throwable getCause(Throwable e) {
		Throwable t = e;
		while (t != null) {
			Throwable cause = t.getCause();
			// A throwable whose cause is itself ends the walk, so the loop cannot run forever.
			if (cause == null || cause == t) {
				break;
			}
			// Only reflection and action wrappers, plus plain RuntimeExceptions without a message
			// of their own, are peeled off; a wrapper that adds its own message is returned as it
			// is.
			boolean wrapper = t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
					|| t instanceof ActionInvoker.ActionException;
			// new RuntimeException(cause) carries no message of its own
			boolean plain = t.getClass() == RuntimeException.class
					&& (t.getMessage() == null || t.getMessage().equals(cause.toString()));
			if (!wrapper && !plain) {
				break;
			}
			t = cause;
		}
		return t;
	}

	public static String findOneByRegex(String input, String regex) {
		if (input == null || regex == null) {
			return null;
		}
		// The pattern is compiled on each call; the result is the first match anywhere in the
		// input, not a whole-input match.
		Matcher m = Pattern.compile(regex).matcher(input);
		return m.find() ? m.group() : null;
	}

	/**
	 * numeric sum, a Long when the result is integral
	 */
	public static Number add(String a, float b) {
		// The float passes through String.valueOf so that 0.1f adds as 0.1 instead of its binary
		// expansion; for example, "1.5" plus 0.5f is 2.0, which strips to scale 0 and returns the
		// Long 2.
		BigDecimal sum = new BigDecimal(a.trim()).add(new BigDecimal(String.valueOf(b)));
		// A zero sum is returned as the Long 0 directly, whatever its scale.
		if (sum.signum() == 0 || sum.stripTrailingZeros().scale() <= 0) {
			return sum.longValue();
		}
		return sum.doubleValue();
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String uriEncoding(String s) {
		if (s == null) {
			return null;
		}
		try {
			// URLEncoder turns spaces into '+', so they are rewritten as %20, which is the form
			// used in URI paths.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * decode %XX escapes; a '+' stays a '+' (file paths)
	 */
	public static String uriDecoding(String s) {
		if (s == null) {
			return null;
		}
		try {
			// A literal '+' is escaped first, so the decoder does not turn it into a space; a
			// malformed escape such as "%zz" makes the input come back unchanged.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * random number in [min, max)
	 */
	public static Double random(double min, double max) {
		// The result is never below min, and never reaches max unless the range is empty.
		return min + Math.random() * (max - min);
	}

	public static String join(List<String> list, String sep) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			// Null elements are appended as "null"; a null list gives an empty string.
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static String toLowCaseFirst(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// Only the first character is lowered, using the default locale, so "UserName" becomes
		// "userName".
		return s.substring(0, 1).toLowerCase() + s.substring(1);
	}
}
