/*
 * Runs one controller method for one HTTP request: it gets or builds the controller object, fills
 * its public setters from request data, resolves each method argument, calls the method by
 * reflection and can cache the returned Result. invoke() drives the flow in this order: cache
 * lookup through getCacheKey, then prepare(), which injects fields through injectParamToField and
 * convertFieldValue, then convertParamValue for each parameter position. Fields and parameters are
 * resolved through the same priority chain: IOC beans, bean params from a chained previous Result,
 * uploaded files and chained params, session, framework context objects, cookies and request
 * facts, config lookups, and finally headers or request parameters with a Default fallback. Each
 * instance is single-use, because the invoked flag is set in a finally block and a second invoke
 * throws.
 */
package net.quavadex.core.mvc;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

import net.quavadex.core.ZWeb;
import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.config.annotation.GetConfig;
import net.quavadex.core.config.annotation.GetSqlConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.mvc.RequestParameters.FileItem;
import net.quavadex.core.mvc.annotation.Accept;
import net.quavadex.core.mvc.annotation.AcceptCharset;
import net.quavadex.core.mvc.annotation.AcceptEncoding;
import net.quavadex.core.mvc.annotation.AcceptLanguage;
import net.quavadex.core.mvc.annotation.Authorization;
import net.quavadex.core.mvc.annotation.BaseURL;
import net.quavadex.core.mvc.annotation.BeanParam;
import net.quavadex.core.mvc.annotation.Cache;
import net.quavadex.core.mvc.annotation.CharacterEncoding;
import net.quavadex.core.mvc.annotation.Connection;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Cookies;
import net.quavadex.core.mvc.annotation.CurrentURI;
import net.quavadex.core.mvc.annotation.Default;
import net.quavadex.core.mvc.annotation.Header;
import net.quavadex.core.mvc.annotation.Host;
import net.quavadex.core.mvc.annotation.HttpMethod;
import net.quavadex.core.mvc.annotation.IP;
import net.quavadex.core.mvc.annotation.Param;
import net.quavadex.core.mvc.annotation.Range;
import net.quavadex.core.mvc.annotation.Referer;
import net.quavadex.core.mvc.annotation.Root;
import net.quavadex.core.mvc.annotation.Session;
import net.quavadex.core.mvc.annotation.Singleton;
import net.quavadex.core.mvc.annotation.UserAgent;
import net.quavadex.core.mvc.config.HttpRequestMapping;
import net.quavadex.core.mvc.config.ZWebHttpRequestMapping;
import net.quavadex.core.mvc.template.TemplateEngine;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.ConvertUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

/**
 * 执行一次方法调用的调用器
 * 包括 创建对象，注入属性，调用方法
 */
public class ActionInvoker {
	
	/**
	 * Returned by getContextObject when a field or parameter is declared as ActionInvoker or a
	 * subtype; it stays null unless setReferActionInvoker is called first.
	 */
	private ActionInvoker referActionInvoker;
	
	/**
	 * 引用的ActionInvoker, 注入ActionInvoker类型时使用
	 */
	public final void setReferActionInvoker(ActionInvoker aReferActionInvoker) {
		// Must be called before invoke, because prepare() injects fields during invoke and reads
		// this value at that time.
		referActionInvoker = aReferActionInvoker;
	}

	/**
	 * Supplies the IOC container, the ZWebConfig and the cache manager used throughout resolution.
	 */
	private ZWeb zweb;
	/**
	 * request, response 等参数在这里面
	 */
	private RequestContext ctx;
	/**
	 * 当前请求所对应的被执行的方法的映射
	 */
	private HttpRequestMapping requestMapping;
	/**
	 * 方法在调用前需要根据映射进行相关准备, 这些准备目前只有一个invokerObject
	 */
	private boolean prepared;
	/**
	 * 执行当前件事的对象,
	 * 如果单例则取自ioc, 否则取newInstance
	 */
	private Object invokerObject;
	/**
	 * 每一个ActionInvoker只能使用一次, 保护其属性值的完整性
	 * 即普通方法是 new ActionInvoker.invoke(args...) 的形式
	 * 而不能:
	 * ActionInvoker invoker = new ActionInvoker();
	 * invoker.invoke(args1);
	 * invoker.invoke(args2);
	 */
	private boolean invoked;
	
	/**
	 * Null until prepare() has run; getCacheKey reads it from a helper invoker to get the key
	 * generator instance.
	 */
	public Object getInvokerObject() { return invokerObject;}
	
	public final boolean isInvoked() { return invoked; }
	public final boolean isPrepared() { return prepared; }
	public final HttpRequestMapping getRequestMapping() { return requestMapping; }
	public final RequestContext getContext() { return ctx; }
	
	/**
	 * key 为 参数的class, value为对应值
	 */
	private Map<Class<?>, Object> args = null;
	/**
	 * Null until invoke resolves parameters, so it stays null on a cache hit or for a method
	 * without parameters. Because it is keyed by class, two parameters of the same type leave only
	 * the later value.
	 */
	public final Map<Class<?>, Object> getArgs( ) { return args; }
	
	/**
	 * Only stores references; no reflection or object creation happens until invoke or prepare.
	 */
	public ActionInvoker(HttpRequestMapping mapping, RequestContext aCtx, ZWeb aZweb) { 
		requestMapping = mapping;
		ctx = aCtx;
		zweb = aZweb;
	}
	
	/**
	 * 根据映射创建invokerObject并注入属性, 已准备过则直接返回
	 * @throws Throwable 
	 */
	private final void prepare() throws Throwable {
		// Makes prepare idempotent, so getCacheKey and invoke can both call it and share one
		// controller object, injected only once.
		if (isPrepared()) return;
		
		Invoker invoker = requestMapping.getInvoker();
		Class<?> invokerClass = invoker.getClazz();
		// A class marked Singleton is taken from the IOC container, so one shared object receives
		// the injected fields on every request; other classes get a fresh no-arg instance each
		// time.
		boolean isSingleton = invoker.getClazzAnns().containsKey(Singleton.class);
		if (isSingleton) 
			invokerObject = zweb.getIOC().getInstance(invokerClass);
		else invokerObject = invokerClass.newInstance();
		
		// Top-level injection passes a null prefix, so field names map directly to request
		// parameter names.
		ReflectUtil ru = ReflectUtils.get(invokerClass);
		Field[] fields = ru.getFields();
		
		// 注入Field
		injectParamToField(invokerObject, fields, null);
		
		// Set only after injection succeeds; an exception from newInstance or a setter leaves it
		// false, so a later call would try again.
		prepared = true;
	}
	
	/**
	 * throw any exception , 必须由外部截断并处理
	 */
	public final Result invoke() {
		Invoker invoker = requestMapping.getInvoker();
		// Thrown before the try block, so this exception reaches the caller unwrapped rather than
		// as an ActionException.
		if (isInvoked()) throw new ActionHasBeenInvokedException(invoker.getClazz());
		
		Result actionResult = null;
		try {
			// Caching needs both a Cache annotation on the invoker and a configured CacheManager;
			// if either is missing, the method just runs.
			boolean useCache = invoker.getCache() != null;
			CacheManager cache = zweb.getZWebConfig().getCacheManager();
			String cacheKey = null;
			if (useCache && cache != null) { //如果使用缓存则看是否存在cache
				cacheKey = getCacheKey(invoker);
				// A blank key disables caching for this call, skipping both the load here and the
				// store below.
				if (CommonUtil.isBlank(cacheKey) == false) {
					String group = invoker.getCache().group();
					actionResult = (Result)cache.load(group, cacheKey);
					// A cache hit returns before prepare(), so no controller is built or injected;
					// the finally block still marks this invoker as invoked.
					if (actionResult != null) return actionResult;
				} // if cacheKey equals empty, cancel the use of cache.
			}
			
			// Runs after the cache check so a hit avoids building the controller; when the key
			// generator is the controller class itself, getCacheKey has already prepared it and
			// this call returns at once.
			prepare();
			
			Class<?> invokerClass = invoker.getClazz();
			ReflectUtil ru = ReflectUtils.get(invokerClass);
			// The method is found by the name and parameter types recorded in the Invoker, so
			// overloads are told apart by their signature.
			Method method = ru.getMethod(invoker.getMethod(), invoker.getParamTypes());
			
			Class[] paramTypes = method.getParameterTypes();
			// A method with no parameters is called directly, and args stays null.
			if (paramTypes == null || paramTypes.length == 0) {
				actionResult = (Result)method.invoke(invokerObject);
			} else {
				Object[] argArr = new Object[paramTypes.length];
				args = new HashMap<Class<?>, Object>(paramTypes.length);
				// Parameters are resolved by position, because every annotation list in the
				// mapping is indexed by parameter position.
				for (int index=0; index<paramTypes.length; index++) {
					Class<?> paramType = paramTypes[index];
					argArr[index] = convertParamValue(paramType, index);
					args.put(paramType, argArr[index]);
				}
				// The return value is cast to Result; any other return type raises
				// ClassCastException, which the catch below wraps.
				actionResult = (Result)method.invoke(invokerObject, argArr);
			}
			
			// Stores only when a non-blank key was produced, the result is non-null and the result
			// allows caching; the expiry from the annotation goes through CommonUtil.toSeconds
			// before the int conversion.
			if ((CommonUtil.isBlank(cacheKey) == false)
					&& useCache && cache != null && actionResult != null && actionResult.isCanCache()) {
				String group = invoker.getCache().group();
				cache.store(group, cacheKey, actionResult, 
						CommonUtil.toSeconds(invoker.getCache().expired()).intValue());
			}
		} catch (Throwable e) {
			// Every failure is wrapped in ActionException, including exceptions thrown by the
			// controller, which arrive here wrapped in InvocationTargetException; callers must
			// catch and unwrap.
			throw new ActionException(e);
		} finally {
			// Marks the invoker as used on success, on a cache hit and on failure alike, so no
			// path allows a second run.
			invoked = true;
		}
		return actionResult;
	}
	
	/**
	 * 使用缓存注解指定的CacheKeyGenerator生成缓存的key
	 */
	private String getCacheKey(Invoker invoker) throws Throwable,
			NoSuchMethodException {
		String cacheKey;
		// The generator class comes from the Cache annotation and decides which of the two
		// branches below builds the key.
		Class<? extends CacheKeyGenerator> genCls = invoker.getCache().keyGenerator();
		// When the controller class is its own key generator, the controller is prepared here and
		// used directly, so the key is built from the same injected instance that invoke will
		// later call.
		if (genCls.getName().equals(invoker.getClazz().getName())) {
			// 相同类creator
			prepare();
			CacheKeyGenerator gen = (CacheKeyGenerator)invokerObject;
			cacheKey = gen.generateKey(ctx, invoker.getCache());
		} else {// 不同类creator
			// getDeclaredMethod only finds generateKey(RequestContext, Cache) declared directly on
			// the generator class, and throws NoSuchMethodException otherwise. The helper
			// ActionInvoker is only prepared, never invoked, which builds and injects the
			// generator without running any action.
			Method genMethod = genCls.getDeclaredMethod("generateKey", 
					new Class<?>[]{RequestContext.class, Cache.class});
			Invoker genInvoker = new Invoker(genCls, genMethod);
			HttpRequestMapping mapping = new ZWebHttpRequestMapping(genInvoker);
			ActionInvoker genAI = new ActionInvoker(mapping, ctx, zweb);
			genAI.prepare();
			CacheKeyGenerator gen = (CacheKeyGenerator)genAI.getInvokerObject();
			cacheKey = gen.generateKey(ctx, invoker.getCache());
		}
		return cacheKey;
	}
	
	/**
	 * 将param中的值注入到field中,
	 * 如果还是某大类的值, 需要递归再深入
	 * 注意: 外层field使用annotation的value, 而非注入类内部的field的annotation的value
	 * @param prefix 属性前缀, 用于辨识重复的属性
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 */
	private void injectParamToField (Object invokerObj, Field[] fields, String prefix) 
			throws IllegalAccessException, InvocationTargetException {
		// Null or empty field arrays leave the object untouched, which also ends the recursion for
		// beans without fields.
		if (fields == null || fields.length == 0) return;
		
		ReflectUtil interRu = ReflectUtils.get(invokerObj.getClass());
		for (Field f : fields) {
			String fieldName = f.getName();
			// Builds the setter name by capitalising the first letter, e.g. "userName" becomes
			// "setUserName"; a one-character name such as "x" becomes "setX" through this
			// whole-name uppercase.
			String setterName = "set" + fieldName.toUpperCase();
			if (fieldName.length() > 1) 
				setterName = "set"+fieldName.substring(0, 1).toUpperCase()+
					fieldName.substring(1); // first character cap
			// Fields with no matching setter are skipped, so injection only works through setters,
			// never by writing fields directly.
			Method setter = interRu.getMethod(setterName);
			if (setter != null) { // 根据设置器注入值
				int mod = setter.getModifiers();
				// Only public, non-static setters are used; a null resolved value skips the call,
				// so the field keeps whatever value it already had.
				if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
					Object val = convertFieldValue(f, prefix);
					if (val != null) 
						setter.invoke(invokerObj, val);
				}
			}
		}
	}
	
	/**
	 * 根据属性的类型和注解取得要注入的值
	 */
	private Object convertFieldValue(Field field, String prefix) {
		// Resolves one field's value by trying sources in a fixed order; the first source that
		// yields a value ends the search.
		Class<?> fieldType = field.getType();
		String fieldName = field.getName();
		// 判断类型, 同时属性带的注解也需要判断, 获取注解对应的值
		
		/**
		 * 只有最后一级需要判断是否存在注入
		 */
		Inject injAnn = field.getAnnotation(Inject.class);
		// A blank refer falls back to the field's type name, then to the field name; if neither
		// finds a bean, resolution continues with the other sources below.
		if (injAnn != null && zweb.getIOC() != null) {
			String beanID = injAnn.refer();
			if (beanID == null || beanID.trim().length() == 0)
				beanID = fieldType.getName();
			Object obj = zweb.getIOC().getInstance(beanID);
			if (obj == null)
				obj = zweb.getIOC().getInstance(fieldName);
			if (obj != null) return obj;
		}
		
		Object ctxVal = getContextObject(fieldType);
		// The previous Result in a chain of actions; its maps are consulted only when isNext() is
		// true.
		Result prevResult = ctx.prevResult;
		/**
		 * beanParamter之于param是父子级关系
		 * 只有最后一级也有效
		 */
		BeanParam beanParamAnn = field.getAnnotation(BeanParam.class);
		// A BeanParam name defaults to the field name. It is looked up in the previous result's
		// bean params, then as a context object, and otherwise a new bean of the field type is
		// built from prefixed request values.
		if (beanParamAnn != null) {// 判断BeanParam对应父级Bean
			String paramName = beanParamAnn.value();
			if (paramName == null || paramName.trim().length() == 0) {
				paramName = fieldName;
			}
			Object paramVal = null;
			if (prevResult != null && prevResult.isNext()) {
				paramVal = prevResult.getBeanParams().get(paramName);
				if (paramVal != null) return paramVal;
			}
			//外层field, BeanParam不处理RequestParameters, 仅仅params处理, 因此如果prevResult不存在对应的
			//BeanParam, 则仅仅看ctxVal是否存在
			if (ctxVal != null) return ctxVal;
			// 如果父级BeanParam不存在,
			// 则新建该类型的对象, 把子级的值注入其中
			// 最后把这个新对象传递给param
			Object fieldBean = null;
			try {
				fieldBean = fieldType.newInstance();
				ReflectUtil ru = ReflectUtils.get(fieldType);
				Field[] fields = ru.getFields();
				// Prefixes stack for nested beans, e.g. prefix "order" with paramName "user" gives
				// "order.user", so the bean's field "name" reads parameter "order.user.name".
				String beanPrefix = paramName;
				if (!CommonUtil.isBlank(prefix))
					beanPrefix = prefix + "." + paramName;
				injectParamToField(fieldBean, fields, beanPrefix);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return fieldBean;
		}
		// Param
		Param paramAnn = field.getAnnotation(Param.class);
		// The Param name defaults to the field name. Uploaded files are looked up first in the
		// previous result by the bare name, then in the request by the prefixed name.
		if (paramAnn != null) {
			String paramName = fieldName;
			if (CommonUtil.isBlank(paramAnn.value()) == false)
				paramName = paramAnn.value();
			
			List<FileItem> fileItems = null;
			if (prevResult != null && prevResult.isNext())
				fileItems = prevResult.getFileParams().get(paramName);
			if (fileItems == null) {
				String fileParamName = paramName;
				if (!CommonUtil.isBlank(prefix)) 
					fileParamName = prefix + "." + fileParamName;
				fileItems = ctx.params.getFileParams().get(fileParamName);
			}
			if (fileItems != null && fileItems.isEmpty() == false) {
				// Only File, FileItem, File[] and FileItem[] fields take uploads; single-value
				// types get the first item, and other types fall through to the text sources.
				if (File.class.isAssignableFrom(field.getType()))
					return fileItems.get(0).getFile();
				else if (FileItem.class.isAssignableFrom(field.getType()))
					return fileItems.get(0);
				else if (File[].class.isAssignableFrom(field.getType())) {
					File[] files = new File[fileItems.size()];
					for (int i=0; i<fileItems.size(); i++)
						files[i] = fileItems.get(i).getFile();
					return files;
				} else if (FileItem[].class.isAssignableFrom(field.getType()))
					return fileItems.toArray(new FileItem[]{});
			} 
			//当上一个执行路径为链的时候, 如果该field 与上一个执行路径的返回同名, 那么就以上一个服务方法的返回值为准
			if (prevResult != null && prevResult.isNext()) {
				// In a chain, a value that the previous action returned under the same name
				// overrides the request parameter.
				Object _val = prevResult.getParams().get(paramName);
				if (_val != null) return _val;
			}
		}
		
		//session 放在ctx前
		Session sessionAnn = field.getAnnotation(Session.class);
		// A blank value means the field name. A Session annotation ends the search even when the
		// attribute is missing, so a Default annotation is not applied in that case.
		if (sessionAnn != null && sessionAnn.value() != null) {
			String paramName = sessionAnn.value();
			if (paramName == null || paramName.trim().length() == 0) {
				paramName = fieldName;
			}
			return ctx.session().getAttribute(paramName);
		}
		
		// 通用的ctx数据放在params前, 避免被赋空值
		if (ctxVal != null) return ctxVal;
		
		// Cookies 
		Cookies cookiesAnn = field.getAnnotation(Cookies.class);
		// A Config field receives the cookie container itself and a Map field its map view; other
		// field types fall through to later sources.
		if (cookiesAnn != null) {
			if (Config.class.isAssignableFrom(field.getType()))
				return ctx.cookies;
			else if (Map.class.isAssignableFrom(field.getType()))
				return ctx.cookies.getMap();
		}
		// BaseURL
		BaseURL baseURLAnn = field.getAnnotation(BaseURL.class);
		if (baseURLAnn != null) return ctx.baseUrl;
		// Root
		Root rootAnn = field.getAnnotation(Root.class);
		if (rootAnn != null) return ctx.root;
		
		IP ipAnn = field.getAnnotation(IP.class);
		if (ipAnn != null) return ctx.ip;
		// RequestURI
		CurrentURI uriAnn = field.getAnnotation(CurrentURI.class);
		if (uriAnn != null) return ctx.uri;
		// Request method
		HttpMethod rmAnn = field.getAnnotation(HttpMethod.class);
		if (rmAnn != null) return ctx.method;
		
		//get data from config
		GetConfig cfgAnn = field.getAnnotation(GetConfig.class);
		// The annotation value is a dotted path into the main config; see getConfigForField.
		if (cfgAnn != null) {
			Config<String, ?> cfg = zweb.getZWebConfig();
			return getConfigForField(cfgAnn.value(), cfg, field);
		}
		//get data from sql config
		GetSqlConfig sqlCfgAnn = field.getAnnotation(GetSqlConfig.class);
		if (sqlCfgAnn != null) {
			Config<String, ?> cfg = zweb.getZWebConfig().getSqlConfig();
			return getConfigForField(sqlCfgAnn.value(), cfg, field);
		}
		
		//剩下的可能是对应http头的信息, 以及request.getParameter(name)
		String[] fieldValue = getValueByAnnotationForField(field, prefix);
		
		// The default applies only when no value array was found at all, not when the value found
		// is an empty string.
		Default defaultAnn = field.getAnnotation(Default.class);
		if (fieldValue == null && defaultAnn != null && defaultAnn.value() != null) 
			fieldValue = new String[]{defaultAnn.value()};
		
		// ConvertUtil turns the string array into the field's declared type.
		return ConvertUtil.convertParamValue(fieldType, fieldValue);
	}

	/**
	 * 转换参数值, 将其转换为参数类型所对应的值
	 * 必须一定要有值, 因此调用处有try
	 * 参数上的注解优先级高于同等类型的属性上的注解, 即相同类型的注解同时存在参数和属性上时,即取自参数上的值
	 */
	private Object convertParamValue(Class<?> paramType, int index) {
		//获取参数中是否有beanID与要注入的对象名字
		//相同的名字IOC中使用同一个对象
		if (requestMapping.getIOC().isEmpty() == false) {
			// Parameter annotations are held in lists indexed by position; the isEmpty check
			// avoids indexing a list that holds no entries. Unlike fields, there is no fallback to
			// a parameter name, so a blank refer uses only the type name.
			Inject iocAnn = requestMapping.getIOC().get(index);
			if (iocAnn != null && zweb.getIOC() != null) {
				String beanID = iocAnn.refer();
				if (beanID == null || beanID.trim().length() == 0)
					beanID = paramType.getName();
				Object obj = zweb.getIOC().getInstance(beanID);
				if (obj != null) return obj;
			}
		}
		
		Object ctxVal = getContextObject(paramType);
		Result prevResult = ctx.prevResult;
		/**
		 * beanParamter之于param是父子级关系
		 */
		if (requestMapping.getBeanParam().isEmpty() == false) {
			// The BeanParam value is used as-is, with no name fallback, and becomes the prefix for
			// nested injection: "user" makes the bean's field "name" read "user.name", while a
			// null value makes the bean read unprefixed names.
			BeanParam beanParamAnn = requestMapping.getBeanParam().get(index);
			if (beanParamAnn != null) {// 判断BeanParam对应父级Bean
				String paramName = beanParamAnn.value();
				Object paramVal = null;
				if (paramName != null && prevResult != null && prevResult.isNext()) {
					paramVal = prevResult.getBeanParams().get(paramName);
					if (paramVal != null) return paramVal;
				}
				//如果prevResult不存在对应的BeanParam, 则仅仅看ctxVal是否存在
				if (ctxVal != null) return ctxVal;
				// 如果父级BeanParam不存在,
				// 则新建该类型的对象, 把子级的值注入其中
				// 最后把这个新对象传递给param
				Object paramBean = null;
				try {
					paramBean = paramType.newInstance();
					ReflectUtil ru = ReflectUtils.get(paramType);
					Field[] fields = ru.getFields();
					injectParamToField(paramBean, fields, paramName);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return paramBean;
			}
		}
		// Param
		Param paramAnn = requestMapping.getParam().get(index);
		if (paramAnn != null && paramAnn.value() != null && paramAnn.value().trim().length() > 0) {
			String paramName = paramAnn.value();
			List<FileItem> fileItems = null;
			if (prevResult != null && prevResult.isNext())
				fileItems = prevResult.getFileParams().get(paramName);
			if (fileItems == null)
				fileItems = ctx.params.getFileParams().get(paramName);
			if (fileItems != null && fileItems.isEmpty() == false) {
				if (File.class.isAssignableFrom(paramType))
					return fileItems.get(0).getFile();
				else if (FileItem.class.isAssignableFrom(paramType))
					return fileItems.get(0);
				else if (File[].class.isAssignableFrom(paramType)) {
					File[] files = new File[fileItems.size()];
					for (int i=0; i<fileItems.size(); i++)
						files[i] = fileItems.get(i).getFile();
					return files;
				} else if (FileItem[].class.isAssignableFrom(paramType))
					return fileItems.toArray(new FileItem[]{});
			} 
			if (prevResult != null && prevResult.isNext()) {
				Object _val = prevResult.getParams().get(paramName);
				if (_val != null) return _val;
			}
		}
		
		//session 放在ctx前
		if (requestMapping.getSession().isEmpty() == false) {
			// The session branch needs a non-blank attribute name; otherwise the search continues
			// to the context objects.
			Session sessionAnn = requestMapping.getSession().get(index);
			if (sessionAnn != null && sessionAnn.value() != null
					&& sessionAnn.value().trim().length() > 0) 
				return ctx.session().getAttribute(sessionAnn.value());
		}
		
		// 通用的ctx数据放在params前, 避免被赋空值
		if (ctxVal != null) return ctxVal;
		
		// Same rule as for fields: a Config parameter gets the cookie container and a Map
		// parameter its map.
		if (requestMapping.getCookies().isEmpty() == false) {
			// Cookies 
			Cookies cookiesAnn = requestMapping.getCookies().get(index);
			if (cookiesAnn != null) {
				if (Config.class.isAssignableFrom(paramType))
					return ctx.cookies;
				else if (Map.class.isAssignableFrom(paramType))
					return ctx.cookies.getMap();
			}
		}
		if (requestMapping.getBaseURL().isEmpty() == false) {
			// BaseURL
			BaseURL baseURLAnn = requestMapping.getBaseURL().get(index);
			if (baseURLAnn != null) return ctx.baseUrl;
		}
		if (requestMapping.getRoot().isEmpty() == false) {
			// Root
			Root rootAnn = requestMapping.getRoot().get(index);
			if (rootAnn != null) return ctx.root;
		}
		if (requestMapping.getIP().isEmpty() == false) {
			IP ipAnn = requestMapping.getIP().get(index);
			if (ipAnn != null) return ctx.ip;
		}
		if (requestMapping.getCurrentURI().isEmpty() == false) {
			// RequestURI
			CurrentURI uriAnn = requestMapping.getCurrentURI().get(index);
			if (uriAnn != null) return ctx.uri;
		}
		if (requestMapping.getRequestMethod().isEmpty() == false) {
			// Request method
			HttpMethod rmAnn = requestMapping.getRequestMethod().get(index);
			if (rmAnn != null) return ctx.method;
		}
		
		// The GetConfig value is a dotted path into the main config.
		if (requestMapping.getConfig().isEmpty() == false) {
			//get data from config
			GetConfig cfgAnn = requestMapping.getConfig().get(index);
			if (cfgAnn != null) {
				Config<String, ?> cfg = zweb.getZWebConfig();
				return getConfigForParam(cfgAnn.value(), cfg, paramType, index);
			}
		}
		
		// The same dotted path lookup, but in the SQL config.
		if (requestMapping.getSqlConfig().isEmpty() == false) {
			//get data from sql config
			GetSqlConfig cfgAnn = requestMapping.getSqlConfig().get(index);
			if (cfgAnn != null) {
				Config<String, ?> cfg = zweb.getZWebConfig().getSqlConfig();
				return getConfigForParam(cfgAnn.value(), cfg, paramType, index);
			}
		}
		
		//剩下的可能是对应http头的信息, 以及request.getParameter(name)
		String[] paramValue = getValueByAnnotationForParam(index);
		
		// Used when neither headers nor request parameters supplied a value.
		Default defaultAnn = requestMapping.getDefault().get(index);
		if (paramValue == null && defaultAnn != null && defaultAnn.value() != null) 
			paramValue = new String[]{defaultAnn.value()};
		
		return ConvertUtil.convertParamValue(paramType, paramValue);
	}
	
	/**
	 * Walks a dotted key through nested configs, e.g. "db.pool.size" calls getConfig("db"), then
	 * getConfig("pool"), then getString("size"). For a Config parameter the last segment is
	 * returned as a sub-config instead of a string. A missing value falls back to Default before
	 * conversion.
	 */
	private Object getConfigForParam(String key, Config<String, ?> cfg, Class<?> paramType, int index) {
		String _val = null;
		String[] idSplit = key.split("\\.");
		for (int i=0; i<idSplit.length; i++) {
			String id = idSplit[i];
			if (i < idSplit.length -1) {
				cfg = cfg.getConfig(id);
			} else {
				if (Config.class.isAssignableFrom(paramType))
					return cfg.getConfig(id);
				_val = cfg.getString(id);
			}
		}
		Default defaultAnn = requestMapping.getDefault().get(index);
		if (_val == null && defaultAnn != null && defaultAnn.value() != null)
			_val = defaultAnn.value();
		
		return ConvertUtil.convertParamValue(paramType, new String[]{_val});
	}
	
	/**
	 * Same walk as getConfigForParam, but the Default annotation is read from the field.
	 */
	private Object getConfigForField(String key, Config<String, ?> cfg,  
			Field field) {
		Class<?> fieldType = field.getType();
		String _val = null;
		String[] idSplit = key.split("\\.");
		for (int i=0; i<idSplit.length; i++) {
			String id = idSplit[i];
			if (i < idSplit.length -1) {
				cfg = cfg.getConfig(id);
			} else {
				if (Config.class.isAssignableFrom(fieldType))
					return cfg.getConfig(id);
				_val = cfg.getString(id);
			}
		}
		Default defaultAnn = field.getAnnotation(Default.class);
		if (_val == null && defaultAnn != null && defaultAnn.value() != null)
			_val = defaultAnn.value();
		
		return ConvertUtil.convertParamValue(fieldType, new String[]{_val});
	}
	/**
	 * 对于关键类型的注入, 比如RequestContext, 会根据具体是哪个目标来获取对应的需求
	 */
	private Object getContextObject(Class<?> type) {
		// Maps framework types to per-request objects; a declared type matches when it is the
		// listed class or a subtype of it, and the first match in this order wins.
		if (ActionInvoker.class.isAssignableFrom(type))
			return this.referActionInvoker;
		if (RequestContext.class.isAssignableFrom(type))
			return this.ctx;
		if (ServletRequest.class.isAssignableFrom(type))
			return ctx.request;
		if (HttpSession.class.isAssignableFrom(type))
			return ctx.session();
		if (ServletResponse.class.isAssignableFrom(type))
			return ctx.response; 
		if (ServletContext.class.isAssignableFrom(type))
			return ctx.servletContext;
		// A Result-typed target receives the previous result in the chain, which may be null.
		if (Result.class.isAssignableFrom(type)) return ctx.prevResult;
		if (RequestParameters.class.isAssignableFrom(type))
			return ctx.params;
		
		if (ZWeb.class.isAssignableFrom(type)) return ctx.zweb;
		if (IOC.class.isAssignableFrom(type)) return zweb.getIOC();
		if (ZWebConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig();
		if (ZWebConfig.AppConfig.class.isAssignableFrom(type)) 
			return zweb.getZWebConfig().getAppConfig();
		if (ZWebConfig.MVCConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getMVCConfig();
		if (ZWebConfig.MVCConfig.TemplateConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getMVCConfig().getTemplateConfig();
		if (ZWebConfig.MVCConfig.HttpConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getMVCConfig().getHttpConfig();
		if (ZWebConfig.MVCConfig.InterceptorConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getMVCConfig().getInterceptorConfig();
		if (ZWebConfig.DbConfig.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getDbConfig();
		if (TemplateEngine.class.isAssignableFrom(type))
			return zweb.getZWebConfig().getDefaultTemplateEngine();
		if (CacheManager.class.isAssignableFrom(type))
			return zweb.getIOC().getInstance(CacheManager.class);
		if (Db.class.isAssignableFrom(type))
			return zweb.getIOC().getInstance(Db.class);
		if (HttpRequestMapping.class.isAssignableFrom(type))
			return requestMapping;
		if (Invoker.class.isAssignableFrom(type))
			return requestMapping.getInvoker();
		// A Throwable-typed target receives the exception held in the request context.
		if (Throwable.class.isAssignableFrom(type)) return ctx.exception;
		
		// Any other type returns null unless it is a Controller, so callers go on to their
		// remaining sources.
		if (type.isAnnotationPresent(Controller.class) == false) return null;
		
		String className = type.getName();
		// Another controller is found by its class name in the controller class config and
		// prepared by a helper invoker, which returns its injected instance (from IOC if it is a
		// Singleton) without running any action.
		Config<String, HttpRequestMapping> controllerClassConfig = zweb.getZWebConfig().getControllerClassConfig();
		HttpRequestMapping hrm = controllerClassConfig.get(className);
		if (hrm == null) return null;
		ActionInvoker ai = new ActionInvoker(hrm, ctx, zweb);
		try {
			ai.prepare();
			return ai.invokerObject;
		} catch (Throwable e) {
			throw new RuntimeException("prepare the Controller->" + type.getName() 
					+ "'s instance failed", e);
		}
	}
	
	// the credentials after the scheme word, Base64-decoded
	private static String decodeAuthorization(String val) {
		// Takes the text after the first space, the scheme word, and decodes it as Base64 into
		// UTF-8; a header without a space has the whole value decoded, and invalid Base64 throws
		// IllegalArgumentException.
		String credentials = val.substring(val.indexOf(' ') + 1).trim();
		return new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
	}

	/**
	 * 根据参数上的注解取值,
	 * 没有对应注解或者找不到对应的值时返回null
	 */
	private String[] getValueByAnnotationForParam(int index) {
		// Checks the parameter's annotations in a fixed order and returns the value for the first
		// one present; null means no annotation matched or no value was found.
		Param paramAnn = requestMapping.getParam().get(index);
		if (paramAnn != null) {
			String paramName = paramAnn.value();
			return ctx.params.getFieldParams().get(paramName);
		}
		net.quavadex.core.mvc.annotation.Cookie cookieAnn =
				requestMapping.getCookie().get(index);
		if (cookieAnn != null) { // cookie
			String cookieName = cookieAnn.value();
			String val = ctx.cookies.getString(cookieName);
			if (val == null) return null;
			return new String[]{val};
		}
		// header 
		Header headerAnn = requestMapping.getHeader().get(index);
		if (headerAnn != null) { // header
			String headerName = headerAnn.value();
			String val = ctx.request.getHeader(headerName);
			// With first() set, a multi-valued header is split on commas without trimming, e.g.
			// "a, b" becomes ["a", " b"].
			if (val != null && headerAnn.first()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Accept acceptAnn = requestMapping.getAccept().get(index);
		if (acceptAnn != null) {// Accept
			String val = ctx.request.getHeader("Accept");
			if (val != null && acceptAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		AcceptCharset acceptCharsetAnn = requestMapping.getAcceptCharset().get(index);
		if (acceptCharsetAnn != null) {// Accept-Charset
			String val = ctx.request.getHeader("Accept-Charset");
			if (val != null && acceptCharsetAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		AcceptEncoding acceptEncodingAnn = requestMapping.getAcceptEncoding().get(index);
		if (acceptEncodingAnn != null) {// Accept-Encoding
			String val = ctx.request.getHeader("Accept-Encoding");
			if (val != null && acceptEncodingAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		CharacterEncoding characterEncodingAnn = requestMapping.getCharacterEncoding().get(index);
		if (characterEncodingAnn != null) {// Character-Encoding
			String val = ctx.request.getCharacterEncoding();
			if (val == null) return null;
			return new String[]{val};
		}
		AcceptLanguage acceptLanguageAnn = requestMapping.getAcceptLanguage().get(index);
		if (acceptLanguageAnn != null) {// Accept-Language
			String val = ctx.request.getHeader("Accept-Language");
			if (val != null && acceptLanguageAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Authorization authorizationAnn = requestMapping.getAuthorization().get(index);
		if (authorizationAnn != null) {// Authorization
			String val = ctx.request.getHeader("Authorization");
			if (val == null) return null;
			// With decode() set, the decoded credentials replace the raw header value.
			return new String[]{authorizationAnn.decode() ? decodeAuthorization(val) : val};
		}
		Connection connAnn = requestMapping.getConnection().get(index);
		if (connAnn != null) {// Connection
			String val = ctx.request.getHeader("Connection");
			if (val == null) return null;
			return new String[]{val};
		}
		Host hostAnn = requestMapping.getHost().get(index);
		if (hostAnn != null) {// Host
			String val = ctx.request.getHeader("Host");
			if (val == null) return null;
			return new String[]{val};
		}
		Range rangeAnn = requestMapping.getRange().get(index);
		if (rangeAnn != null) {// Range
			String val = ctx.request.getHeader("Range");
			if (val != null && rangeAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Referer refererAnn = requestMapping.getReferer().get(index);
		if (refererAnn != null) {// Referer
			String val = ctx.request.getHeader("Referer");
			if (val == null) return null;
			return new String[]{val};
		}
		UserAgent userAgentAnn = requestMapping.getUserAgent().get(index);
		if (userAgentAnn != null) {// User-Agent
			String val = ctx.request.getHeader("User-Agent");
			if (val == null) return null;
			return new String[]{val};
		}
		return null;
	}
	/**
	 * 如果field没有注解或者用法不对, 那么按照其名字参考params中的数据进行注入
	 */
	private String[] getValueByAnnotationForField(Field field, String prefix) {
		// The same annotation order as for parameters, but blank cookie and header names fall back
		// to the field name.
		String fieldName = field.getName();
		net.quavadex.core.mvc.annotation.Cookie cookieAnn =
				field.getAnnotation(net.quavadex.core.mvc.annotation.Cookie.class);
		if (cookieAnn != null) { // cookie
			String paramName = cookieAnn.value();
			if (paramName == null || paramName.trim().length() == 0) {
				paramName = fieldName;
			}
			String val = ctx.cookies.getString(paramName);
			if (val == null) return null;
			return new String[]{val};
		}
		// header 
		Header headerAnn = field.getAnnotation(Header.class);
		if (headerAnn != null) { // header
			String paramName = headerAnn.value();
			if (paramName == null || paramName.trim().length() == 0) {
				paramName = fieldName;
			}
			String val = ctx.request.getHeader(paramName);
			if (val != null && headerAnn.first()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Accept acceptAnn = field.getAnnotation(Accept.class);
		if (acceptAnn != null) {// Accept
			String val = ctx.request.getHeader("Accept");
			if (val != null && acceptAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		AcceptCharset acceptCharsetAnn = field.getAnnotation(AcceptCharset.class);
		if (acceptCharsetAnn != null) {// Accept-Charset
			String val = ctx.request.getHeader("Accept-Charset");
			if (val != null && acceptCharsetAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		AcceptEncoding acceptEncodingAnn = field.getAnnotation(AcceptEncoding.class);
		if (acceptEncodingAnn != null) {// Accept-Encoding
			String val = ctx.request.getHeader("Accept-Encoding");
			if (val != null && acceptEncodingAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		CharacterEncoding characterEncodingAnn = field.getAnnotation(CharacterEncoding.class);
		if (characterEncodingAnn != null) {// Character-Encoding
			String val = ctx.request.getCharacterEncoding();
			if (val == null) return null;
			return new String[]{val};
		}
		AcceptLanguage acceptLanguageAnn = field.getAnnotation(AcceptLanguage.class);
		if (acceptLanguageAnn != null) {// Accept-Language
			String val = ctx.request.getHeader("Accept-Language");
			if (val != null && acceptLanguageAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Authorization authorizationAnn = field.getAnnotation(Authorization.class);
		if (authorizationAnn != null) {// Authorization
			String val = ctx.request.getHeader("Authorization");
			if (val == null) return null;
			return new String[]{authorizationAnn.decode() ? decodeAuthorization(val) : val};
		}
		Connection connAnn = field.getAnnotation(Connection.class);
		if (connAnn != null) {// Connection
			String val = ctx.request.getHeader("Connection");
			if (val == null) return null;
			return new String[]{val};
		}
		Host hostAnn = field.getAnnotation(Host.class);
		if (hostAnn != null) {// Host
			String val = ctx.request.getHeader("Host");
			if (val == null) return null;
			return new String[]{val};
		}
		Range rangeAnn = field.getAnnotation(Range.class);
		if (rangeAnn != null) {// Range
			String val = ctx.request.getHeader("Range");
			if (val != null && rangeAnn.value()) return val.split(",");
			else if (val == null) return null;
			return new String[]{val};
		}
		Referer refererAnn = field.getAnnotation(Referer.class);
		if (refererAnn != null) {// Referer
			String val = ctx.request.getHeader("Referer");
			if (val == null) return null;
			return new String[]{val};
		}
		UserAgent userAgentAnn = field.getAnnotation(UserAgent.class);
		if (userAgentAnn != null) {// User-Agent
			String val = ctx.request.getHeader("User-Agent");
			if (val == null) return null;
			return new String[]{val};
		}
		
		//param and else
		String paramName = fieldName;
		// With no source annotation, the field reads the request parameter named after the field
		// or its Param value, prefixed with the enclosing BeanParam path when nested.
		Param paramAnn = field.getAnnotation(Param.class);
		if (paramAnn != null) {
			if (!CommonUtil.isBlank(paramAnn.value()))
				paramName = paramAnn.value();
		}
		if (!CommonUtil.isBlank(prefix)) 
			paramName = prefix + "." + paramName;
		return ctx.params.getFieldParams().get(paramName);
	}
	
	/**
	 * Wraps any failure from invoke; the no-argument super constructor leaves the message null, so
	 * information is only available through getCause.
	 */
	public static class ActionException extends RuntimeException {		
		private static final long serialVersionUID = 1L;
		
		/**
		 * The cause is kept in this field rather than in the superclass, and the overridden
		 * getCause returns it.
		 */
		private Throwable cause;
		
		public ActionException(Throwable aCause) {
			cause = aCause;
		}
		
		@Override
		public final Throwable getCause() {
			return cause;
		}
		
		/**
		 * Lets a handler replace the wrapped cause, for example with the exception unwrapped from
		 * an InvocationTargetException.
		 */
		public final void setCause(Throwable aCause) {
			cause = aCause;
		}
	}

}
