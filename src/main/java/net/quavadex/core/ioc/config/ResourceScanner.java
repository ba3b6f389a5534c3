/*
 * Builds a map-shaped description of how to construct and wire a class: its scope (from @Resource,
 * else prototype), its class name, constructor argument references and setter-backed field
 * references. Constructor entries come from the first declared constructor with a non-empty
 * parameter-annotation array, and the JVM returns declared constructors in no particular order.
 * Only parameters whose first annotation is @Inject and whose type is neither primitive nor String
 * are kept. Field entries need a setter found by ReflectUtil and skip primitives and Strings, but
 * do not need @Inject. Each reference defaults to the type's full name unless a non-blank refer is
 * given.
 */
package net.quavadex.core.ioc.config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.ioc.annotation.Resource;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

public class ResourceScanner {

	/**
	 * Returns null for a null class. Otherwise the result always has scope and class, gains
	 * constructors once a constructor with parameters is found, and gains setters when ReflectUtil
	 * reports fields.
	 */
	public static final Config<String, Object> scan(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		ReflectUtil rutil = ReflectUtils.get(clazz);
		Resource rs = (Resource) rutil.getClassAnnotation(Resource.class);
		Config<String, Object> cfg = new MapConfig<String, Object>();
		String scope = Resource.Scope.prototype.toString();
		if (rs != null) {
			scope = rs.scope().toString();
		}

		cfg.put("scope", scope);
		cfg.put("class", clazz.getName());
		Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		if (constructors != null && constructors.length > 0) {
			// 使用第一个带参数的构造函数
			for (Constructor<?> constructor : constructors) {
				constructor.setAccessible(true);
				Class<?>[] ptypes = constructor.getParameterTypes();
				Annotation[][] anns = constructor.getParameterAnnotations();
				// A constructor with no parameters yields an empty annotation array, so it is
				// skipped.
				if (anns == null || anns.length == 0) {
					continue;
				}
				List<Config<String, Object>> carg = new ArrayList<Config<String, Object>>();
				for (int i = 0; i < anns.length; ++i) {
					Annotation[] __anns = anns[i];
					// Only the first annotation on each parameter is checked, so an @Inject placed
					// after another annotation is ignored.
					if (__anns != null && __anns.length != 0 && __anns[0] instanceof Inject) {
						Class<?> pc = ptypes[i];
						// Skipped parameters leave no entry, so carg positions need not match
						// parameter positions.
						if (pc.isPrimitive() || "java.lang.String".equals(pc.getName())) {
							continue;
						}
						String refer = pc.getName();
						Inject injt = (Inject) __anns[0];
						if (!CommonUtil.isBlank(injt.refer())) {
							refer = injt.refer();
						}
						Config<String, Object> map = new MapConfig<String, Object>();
						map.put("type", pc.getName());
						map.put("refer", refer);
						carg.add(map);
					}
				}
				cfg.put("constructors", carg);
				// Only this constructor is described, even if carg stayed empty because no
				// parameter qualified.
				break;
			}
		}
		Field[] fields = rutil.getFields();
		if (fields != null && fields.length > 0) {
			List<Config<String, Object>> setters = new ArrayList<Config<String, Object>>(fields.length);
			for (Field f : fields) {
				if (f.getType().isPrimitive() || "java.lang.String".equals(f.getType().getName())) {
					continue;
				}
				Method m = rutil.getSetter(f.getName());
				if (m != null) {
					String refer = f.getType().getName();
					Inject injt = f.getAnnotation(Inject.class);
					if (injt != null && !CommonUtil.isBlank(injt.refer())) {
						refer = injt.refer();
					}
					Config<String, Object> map = new MapConfig<String, Object>(3);
					map.put("name", f.getName());
					map.put("type", f.getType().getName());
					map.put("refer", refer);
					// 字段相关信息
					ReferConfig rcfg = new ReferConfig();
					rcfg.ID = refer;
					rcfg.className = f.getType().getName();
					rcfg.fieldName = f.getName();
					// Carries the same name, type and refer again, bundled as a ReferConfig
					// object.
					map.put("refer-cfg", rcfg);
					setters.add(map);
				}
			}
			cfg.put("setters", setters);
			return cfg;
		}
		return cfg;
	}
}
