/*
 * A container driven by configuration: each ID maps to an entry with class, scope, constructors
 * and setters, and getBean builds instances from it by reflection. The refer forms "${zweb}",
 * "${args}" and "${args[n]}" resolve to the ZWeb, the whole argument array, or its nth element.
 * Any other refer is treated as an ID and resolved through getByRefer, which may start a nested
 * build. lazyInit registers the ZWeb and its config objects so that beans can refer to them.
 */
package net.quavadex.core.ioc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.ioc.annotation.Resource;
import net.quavadex.core.ioc.config.ReferConfig;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

public class ZWebIOC extends IOC {

	/**
	 * Captures the text between "${" and the final "}". For example "${zweb}" gives "zweb", and
	 * "${args[1]}" gives "args[1]", which is then matched against argRegex.
	 */
	private final static String ctxRegex = "(?<=\\$\\{).*(?=\\})";
	/**
	 * Captures only the digits, so "${args[12]}" gives "12".
	 */
	private final static String argRegex = "(?<=\\$\\{args\\[)\\d+(?=\\]\\})";

	private Config<String,Object> iocConfig = null;
	/**
	 * Set only by the ZWeb constructor. It stays null when the container is built from config
	 * alone, so "${zweb}" then yields null.
	 */
	private ZWeb zweb = null;

	/**
	 * Holds both instances registered from outside and singleton-scope beans that getBean has
	 * built.
	 */
	private Map<String, Object> singletons = new ConcurrentHashMap<>();

	/**
	 * Caches the loaded class per ID. Once a class is loaded for an ID, its "class" setting is not
	 * read again.
	 */
	private Map<String, Class<?>> clsMap = new ConcurrentHashMap<>();
	/**
	 * Holds an instance from the end of its construction until its setters finish. A reference
	 * back to that ID during this time resolves to the partly built object instead of starting
	 * another build.
	 */
	private Map<String, Object> tempInstances = new ConcurrentHashMap<>(); // 临时instance

	public ZWebIOC(ZWeb zweb) {
		super(zweb);
		this.zweb = zweb;
		this.iocConfig = zweb.getZWebConfig().getIocConfig();
	}

	/**
	 * Without a ZWeb, getInstance searches only this container.
	 */
	public ZWebIOC(Config<String,Object> iocConfig) {
		super(null);
		this.iocConfig = iocConfig;
	}

	/**
	 * get the pojo Object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getBean(String key,Object... args) {
		
		T instance = (T) singletons.get(key);
		
		Config<String,?> pojo = iocConfig.getConfig(key);
		if( pojo==null ){
			return instance;
		}
		
		String scope = pojo.getString("scope");
		if (Resource.Scope.singleton.toString().equals(scope)) {
			// The cache is read again under the lock so that two threads racing past the first
			// read do not both build the bean.
			synchronized (singletons) {
				instance = (T) singletons.get(key);
				if(instance==null){
					instance =  _get_pojo_instance(key, pojo,args);
					singletons.put(key, instance);
				}
				return instance;
			}
		}
		
		instance =  _get_pojo_instance(key, pojo,args);
		return instance;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T _get_pojo_instance(String id,Config<String,?> config,Object... args) {
		
		try {
			
			String clazz = config.getString("class");
			
			Class pojoCls = clsMap.get(id);
			if (pojoCls == null) {
				// A blank "class" falls back to the ID itself as the class name.
				if (clazz == null || clazz.trim().length() == 0) {
					clazz = id;
				}
				try {
					pojoCls = ClassUtil.loadClass(clazz);
				} catch (Throwable e) {
					throw e; // reported below, not a silent null
				}
				clsMap.put(id, pojoCls);
			}

			
			Object instance = null;
			
			// Each entry supplies one constructor argument, in list order. Its "type" is optional
			// and is otherwise inferred from the value.
			List<Config<String,?>> constructors = config.getListConfig("constructors");
			
			if(constructors!=null && !constructors.isEmpty()){
				List<Class> argTypes = new ArrayList<>(constructors.size());
				List<Object> argValues = new ArrayList<>(constructors.size());
				
				for(Config<String,?> c:constructors){
					String refer = c.getString("refer");
					String type = c.getString("type");
					
					Class<?> argType = null;					
					if (type != null && type.trim().length() > 0) {
						try {
							argType = ClassUtil.loadClass(type);
						} catch (Throwable e) {
							// A type that fails to load drops the whole entry, so the constructor
							// is looked up with one argument fewer.
							continue;
						}
						argTypes.add(argType);
					}
					
					// A literal value with no declared type is treated as a String argument.
					if (refer == null || refer.trim().length() == 0) {
						Object val = c.get("value");
						argValues.add(val);
						
						if(argType==null){
							argTypes.add(String.class);
						}
						
						continue;
					}
					
					Pattern p = Pattern.compile(ctxRegex, Pattern.DOTALL);
					Matcher m = p.matcher(refer);
					if (!m.find()) {
						
						Object val = getByRefer(refer);
						// An untyped reference that resolves to null adds neither a type nor a
						// value.
						if (val == null) {
							if (argType != null) {
								argValues.add(null); // a typed argument stays in step with its type
							}
							continue;
						}
						
						argValues.add(val);
						
						if(argType==null){
							// The inferred type is the exact runtime class; an ArrayList value
							// yields ArrayList.class, not List.class.
							argTypes.add(val.getClass());
						}
						
						continue;
					}
					
					String ctxName = m.group();
					
					if ("zweb".equals(ctxName)) {
						argValues.add(zweb);
						
						if(argType==null){
							argTypes.add(ZWeb.class);
						}
						
						continue;
					}
					
				
					if ("args".equals(ctxName)) {
						// The whole varargs array is passed as a single Object[] argument.
						argValues.add(args);
						
						if(argType==null){
							argTypes.add(Object[].class);
						}
						
						continue;
					}
					
					Pattern p2 = Pattern.compile(argRegex, Pattern.DOTALL);
					Matcher m2 = p2.matcher(refer);
					if (m2.find()) {
						//${args[0]}
						String index = m2.group(); 
						int i = Integer.parseInt(index);
						// With args {"a", 5}, "${args[1]}" yields 5, and its type becomes
						// Integer.class unless the entry declared one.
						argValues.add(args[i]);
						
						if(argType==null){
							argTypes.add( args[i].getClass() );
						}
					} else if (argType != null) {
						argValues.add(null); // an unknown ${...}: the typed argument is null
					}
					
				}
				
				
				
				// getDeclaredConstructor needs an exact match on the parameter types.
				// setAccessible lets private constructors be used.
				Constructor<?> constructor = pojoCls.getDeclaredConstructor( argTypes.toArray(new Class[0]) );
				constructor.setAccessible(true);
				instance = constructor.newInstance( argValues.toArray() );
			}else{
				Constructor<?> c = pojoCls.getDeclaredConstructor();
				c.setAccessible(true);
				instance = c.newInstance();
			}
			
			if(instance!=null){
				// The object is published before its setters run, so references back to this ID
				// can resolve while they do.
				tempInstances.put(id, instance);
			}			
			
			
			// Each setter entry names a property and supplies a literal value or a refer, typed in
			// the same way as the constructor arguments.
			List<Config<String,?>> setters = config.getListConfig("setters");
			
			if(setters!=null){
				ReflectUtil ru = ReflectUtils.get(instance.getClass());
				
				for (Config<String,?> setter : setters) {
					String name = setter.getString("name");
					String refer = setter.getString("refer");
					
					String type = setter.getString("type");
					String vType = setter.getString("v-type");
					
					Class<?> argType = null;
					if (type != null && type.trim().length() > 0) {
						try {
							// For "array", the element class named in "v-type" is the class that
							// gets loaded.
							if("array".equals(type)){
								argType = ClassUtil.loadClass(vType);
							}else{
								argType = ClassUtil.loadClass(type);
							}
							
						} catch (Throwable e) {
							continue;
						}
					}
					
					Object argValue = null;

					if (refer == null || refer.trim().length() == 0) {
						argValue = setter.get("value");
						
						if(argType==null){
							argType = String.class;
						}
						
						// Literal lists are converted to arrays only for String, Integer, Long and
						// Float element types. For any other v-type, the raw value is passed
						// unchanged.
						if("array".equals(type)){
							if(String.class.getName().equals(vType) ){
								argValue = setter.getListString("value").toArray(new String[0]);
							}else if(Integer.class.getName().equals(vType) ){
								argValue = setter.getListInteger("value").toArray(new Integer[0]);
							}else if(Long.class.getName().equals(vType) ){
								argValue = setter.getListLong("value").toArray(new Long[0]);
							}else if(Float.class.getName().equals(vType) ){
								argValue = setter.getListFloat("value").toArray(new Float[0]);
							}
						}
						
					}else{
						
						Pattern p = Pattern.compile(ctxRegex, Pattern.DOTALL);
						Matcher m = p.matcher(refer);
						if (!m.find()) {							
							// A plain refer is tried as an ID first. If that fails, the scanned
							// "refer-cfg" is tried by ID, then field name, then class name.
							Object val = getByRefer(refer);
							if(val==null){
								ReferConfig referCfg = (ReferConfig) setter.get("refer-cfg");
								val = getByReferCfg(referCfg);
							}
							
							if (val == null) {
								// An unresolved reference skips the setter, so the property keeps
								// its constructed value.
								continue;
							}
							
							argValue = val;
							
							if(argType==null){
								argType = val.getClass();
							}
						}else{
							String ctxName = m.group();
							
							if ("zweb".equals(ctxName)) {
								argValue = zweb;
								
								if(argType==null){
									argType = ZWeb.class;
								}
								
							}else if ("args".equals(ctxName)) {
								argValue = args;
								
								if(argType==null){
									argType = Object[].class;
								}
								
							}else{
								// Any other "${...}" leaves argValue null, and the setter is still
								// invoked with null.
								Pattern p2 = Pattern.compile(argRegex, Pattern.DOTALL);
								Matcher m2 = p2.matcher(refer);
								if (m2.find()) {
									//${args[0]}
									String index = m2.group(); 
									int i = Integer.parseInt(index);
									argValue = args[i];
									
									if(argType==null){
										argType = argValue.getClass();
									}
								}
							}
						}
						

					}
					

					// For example, the name "dataSource" gives "setDataSource".
					String methodName = new StringBuilder("set")
											.append( name.toUpperCase().substring(0, 1) )
											.append( name.substring(1) ).toString();	
					
					// The setter is found by name only, through ReflectUtil; a name with no such
					// method aborts the whole build.
					Method method = ru.getMethod(methodName);
					if(method==null){
						throw new RuntimeException(new StringBuilder("method -> ").append(instance).append(".").append(methodName).append(" not found!").toString());
					}

					
					method.invoke(instance, argValue);
				}

			}
			
			return (T) instance;

		} catch (Throwable e) {			
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// This runs on failure too, so a failed build leaves no partly built object visible.
			tempInstances.remove(id); // held only while its own setters resolve
		}

	}

	private Object getByReferCfg(ReferConfig referCfg) {
		if(referCfg==null){
			return null;
		}
		Object val = null;
		val = getByRefer(referCfg.ID);
		if(val==null){
			val = getByRefer(referCfg.fieldName);
			//fall back to the class name (@Resource)
			if(val==null){
				val = getByRefer(referCfg.className);
			}
		}
		return val;
	}


	/**
	 * Tries the instances under construction first, then getInstance across all containers; the
	 * latter may build another bean.
	 */
	private Object getByRefer(String refer) {
		Object val = tempInstances.get(refer);
		if (val == null) {			
			val = getInstance(refer);
		}
		return val;
	}

	

	@Override
	public void registerSingleton(String ID, Object instance) {
		// The first registration under an ID wins; later ones are ignored.
		if (singletons.containsKey(ID)) {
			return;
		}
		singletons.put(ID, instance);

	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean containsID(String ID) {
		// An ID counts as present if the config holds that key at all, even when its value is not
		// a bean entry.
		if(iocConfig.containsKey(ID)){
			return true;
		}
		return singletons.containsKey(ID);
	}


	@Override
	public void lazyInit() {
		// These go through registerInstance, so other containers that lack these IDs get them too.
		// ZWebIOC and IOC both map to this container. The ZWeb must be set, because its config is
		// read here.
		registerInstance( net.quavadex.core.ZWeb.class.getName() , zweb);
		registerInstance( net.quavadex.core.ioc.IOC.class.getName() , this);
		registerInstance( ZWebIOC.class.getName() , this);

		registerInstance( net.quavadex.core.config.ZWebConfig.class.getName() , zweb.getZWebConfig());
		registerInstance( net.quavadex.core.config.ZWebConfig.AppConfig.class.getName() , zweb.getZWebConfig().getAppConfig());
		registerInstance( net.quavadex.core.config.ZWebConfig.MVCConfig.class.getName() , zweb.getZWebConfig().getMVCConfig());

		registerInstance( net.quavadex.core.config.ZWebConfig.MVCConfig.TemplateConfig.class.getName() , zweb.getZWebConfig().getMVCConfig().getTemplateConfig());
		registerInstance( net.quavadex.core.config.ZWebConfig.MVCConfig.HttpConfig.class.getName() , zweb.getZWebConfig().getMVCConfig().getHttpConfig());
		registerInstance( net.quavadex.core.config.ZWebConfig.MVCConfig.InterceptorConfig.class.getName() , zweb.getZWebConfig().getMVCConfig().getInterceptorConfig());
		
	}

}
