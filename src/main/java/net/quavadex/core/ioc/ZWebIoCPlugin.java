/*
 * Builds the "ioc" section of the application config that ZWebIOC reads. init fetches that
 * section, or creates it if missing; start must run after init. start scans the classes named
 * under "resources" and turns each @Resource class into an entry via ResourceScanner. It merges
 * into that entry any hand-written entry already stored under the same ID, stores the result, and
 * then gives every entry lacking a class its own key as class name. create hands out containers
 * over the same ZWeb, and stop empties the section.
 */
package net.quavadex.core.ioc;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.ioc.annotation.Resource;
import net.quavadex.core.ioc.config.ResourceScanner;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.util.CommonUtil;

public class ZWebIoCPlugin extends Plugin implements IoCPlugin {
	
	public static final Logger logger = Logger.getLogger(ZWebIoCPlugin.class.getName());
	
	/**
	 * Follows dev mode and turns on logging of each scanned and merged entry.
	 */
	private boolean showLog = false;
	
    private ZWeb zweb = null;
    private ZWebConfig zwebConfig = null;
    private Config<String,Object> iocCfg = null;

    @Override
    public void init(ZWeb zweb) {
        this.zweb = zweb;
        this.zwebConfig = this.zweb.getZWebConfig();
        
        this.iocCfg = zwebConfig.getIocConfig();
        // When no section exists, an empty one is stored under "ioc", so that later reads and
        // writes share this object.
        if( this.iocCfg==null ){
        	this.iocCfg = new MapConfig<>();
        	zwebConfig.setConfig("ioc", this.iocCfg);
        }
        
        showLog = zwebConfig.getAppConfig().isDevMode();
    }

    @Override
    public void start() {
    	
    	List<String> iocCls = this.iocCfg.getListString("resources");
    	
    	zwebConfig.scanClasses(iocCls);
    	Collection<Class<?>> classes = zwebConfig.getScanClasses();
    	
    	for(Class<?> resourceClass:classes) {    	
	    	Resource resAnn = resourceClass.getAnnotation(Resource.class);
			if(resAnn==null){
				continue;
			}
	        	
	        try {
	             	
	        	String ID = resAnn.ID();
	        	// The ID rule matches IOC.registerInstance(Object): first declared interface,
	        	// otherwise the class name.
	        	if(CommonUtil.isBlank(ID)) {
	        		Class<?>[] interfaces = resourceClass.getInterfaces();
					if(interfaces!=null && interfaces.length>0){
						ID = interfaces[0].getName();
					}else{
						ID = resourceClass.getName();
					}
	        	}
	        	
	        	Config<String,Object> cfg = ResourceScanner.scan( resourceClass );
	        	// A class whose scan yields no config is not registered at all.
	        	if(cfg==null || cfg.isEmpty()){
	        		continue;
	        	}
	        	
	        	if(showLog) {
		        	StringBuilder sb = new StringBuilder();
		        	sb.append( new StringBuilder("\r\nscan::::").append(resourceClass).toString() );
		        	sb.append( new StringBuilder("\r\n\tID->").append(ID).toString() );
		        	sb.append( new StringBuilder("\r\n\t\t").append( cfg.getMap() ).toString() );
		        	logger.info(sb.toString());
	        	}
	        	
	        	// In the merge, hand-written "class" and "scope" replace the scanned ones.
	        	if(iocCfg.containsKey(ID)) {
	        		Config<String,Object> outsideCfg = iocCfg.getConfig(ID);
	        		if(outsideCfg.containsKey("class")) {
	        			cfg.put("class", outsideCfg.get("class"));
	        		}
	        		if(outsideCfg.containsKey("scope")) {
	        			cfg.put("scope", outsideCfg.get("scope"));
	        		}
	        		
	        		if(outsideCfg.containsKey("setters")) {	        			
		        		List<Config<String,?>> _setters = cfg.getListConfig("setters");
		        		List<Config<String,?>> setters = outsideCfg.getListConfig("setters");
		        		// Setters are merged by name. A matching scanned setter has its type,
		        		// value and refer overwritten, copied as strings, and an unmatched one is
		        		// appended. For example, an external {name: url, value: x} changes the
		        		// scanned "url" setter's value to "x".
		        		if( _setters==null || _setters.isEmpty() ) {
		        			cfg.put("setters", setters);
		        		}else {
		        			for( Config setter : setters ) {
		        				boolean found = false;
		        				for( Config _setter : _setters ) {
		        					if(_setter.getString("name").equals(setter.getString("name"))) {
		        						if(setter.containsKey("type")) {
				        					_setter.put("type", setter.getString("type"));
				        				}
				        				if(setter.containsKey("value")) {
				        					_setter.put("value", setter.getString("value"));
				        				}
				        				if(setter.containsKey("refer")) {
				        					_setter.put("refer", setter.getString("refer"));
				        				}
				        				found = true;
				        				break;
				        			}
		        				}
		        				if(!found) {
		        					_setters.add(setter);
		        				}
		        			}
		        		}
	        		}
	        		// Hand-written constructors replace the scanned list as a whole.
	        		if(outsideCfg.containsKey("constructors")) {
		        		List<Config<String,?>> constructors = outsideCfg.getListConfig("constructors");
		        		cfg.put("constructors", constructors);
		        	}
	        		
	        		if(showLog) {
		        		StringBuilder sb = new StringBuilder();
			        	sb.append( new StringBuilder("\r\n[MERGE]scan::::").append(resourceClass).toString() );
			        	sb.append( new StringBuilder("\r\n\tID->").append(ID).toString() );
			        	sb.append( new StringBuilder("\r\n\t\t").append( cfg.getMap() ).toString() );
			        	logger.info(sb.toString());
		        	}
	        	}
	        	
	        	// The scanned, possibly merged, entry replaces whatever was stored under the ID.
	        	this.iocCfg.put(ID, cfg);
	        	
	        }catch(Throwable e) {
	        	logger.info(new StringBuilder("IoCPlugin::::::::ERROR:").append(resourceClass).append(" ").append(e.toString()).toString());
	        	e.printStackTrace();
	        	// A failure on any class aborts start and is not ignored.
	        	throw new RuntimeException("IoCPlugin start failed!", e);//启动失败,不能忽略
	        }
    	}
    	
    	// Entries without a class use their key, so a hand-written entry keyed by class name needs
    	// no "class" field. Values that are not Config objects are skipped.
    	for( String key : iocCfg.keySet() ){
    		Object obj = iocCfg.get(key);
    		if( ! (obj instanceof Config) ){
    			continue;
    		}
    		@SuppressWarnings("unchecked")
			Config<String, Object> cfg = (Config<String, Object>) obj;
    		String clazz = cfg.getString("class");
    		if(clazz==null || clazz.trim().length()==0) {
    			cfg.put("class", key);
    		}
    		
    	}
    }

    @Override
    public IOC create() {
    	// Each call returns a new container with its own singleton cache.
    	return new ZWebIOC(this.zweb);
    }
    
    @Override
    public void stop() {
    	// Empties the section in place rather than replacing it.
    	this.iocCfg.clear();
    }

	@Override
	public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {		
		// This plugin offers no extension points, so both lookups return null.
		return null;
	}

	@Override
	public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {		
		return null;
	}
    

}
