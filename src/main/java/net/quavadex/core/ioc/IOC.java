/*
 * Abstract base for the IoC containers, which look up and register objects by string ID.
 * getInstance checks this container first, then the container stored under "zweb-ioc" in the
 * ZWeb's container map, then every other container in that map. registerInstance instead copies an
 * instance into each of those containers that lacks the ID. Subclasses supply the lookup, storage
 * and startup hooks.
 */
package net.quavadex.core.ioc;

import java.util.Map;

import net.quavadex.core.ZWeb;

public abstract class IOC{
	
	protected ZWeb zweb ;	
	
	public abstract void lazyInit();
	
	protected IOC(ZWeb zweb) {
		this.zweb = zweb;
		
	}
	
	/**
	 * Returns the first match in that order, or null when no container holds the ID.
	 */
	public <T> T getInstance(String ID,Object... args) {
		//this zweb-ioc
		if(containsID(ID)){
			return getBean(ID, args);
		}
		//other zweb-ioc
		@SuppressWarnings("rawtypes")
		Map<String,IOC> iocs = zweb == null ? null : zweb.getAllIOC(); // no zweb: only this container
		if( iocs==null || iocs.isEmpty() ){
			return null;
		}
		@SuppressWarnings("rawtypes")
		IOC ioc = iocs.get( "zweb-ioc" );
		if( ioc.containsID(ID) ){
			return ioc.getBean(ID, args);
		}
		//remaining ioc containers
		for(Map.Entry<String, IOC> e : iocs.entrySet()) {
			if("zweb-ioc".equals( e.getKey() )){
				continue;
			}
			IOC otherIOC = e.getValue();
			if( otherIOC.containsID(ID) ){
				return otherIOC.getBean(ID, args);
			}
		}
		
		return null;
	}
	
	/**
	* get the pojo Object
	*/
	protected abstract <T> T getBean(String ID,Object... args);
	
	/**
	 * Classes are looked up by fully qualified name, so an ID registered as that name matches the
	 * class.
	 */
	public <T> T getInstance(Class<?> resourceClass,Object... args) {
		return getInstance(resourceClass.getName(),args);
	} 
	
	/**
	 * Existing entries are never replaced: a container that already holds the ID keeps its own
	 * object.
	 */
	public void registerInstance(String ID,Object instance) {
		//this zweb-ioc
		if (! containsID(ID)){
			registerSingleton(ID, instance);
		}			
		//other zweb-ioc
		@SuppressWarnings("rawtypes")
		Map<String,IOC> iocs = zweb == null ? null : zweb.getAllIOC(); // no zweb: only this container
		if( iocs==null || iocs.isEmpty() ){
			return;
		}
		@SuppressWarnings("rawtypes")
		IOC ioc = iocs.get( "zweb-ioc" );
		if( !ioc.containsID(ID) ){
			ioc.registerSingleton(ID, instance);
		}
		//remaining ioc containers
		for(Map.Entry<String, IOC> e : iocs.entrySet()) {
			if("zweb-ioc".equals( e.getKey() )){
				continue;
			}
			IOC otherIOC = e.getValue();
			if( !otherIOC.containsID(ID) ){
				otherIOC.registerSingleton(ID, instance);
			}
		}
	}
	
	public abstract void registerSingleton(String ID,Object instance);
	
	/**
	 * The ID is the first directly declared interface, else the class name. For example, a class
	 * declared "implements Runnable, Serializable" registers as "java.lang.Runnable". Interfaces
	 * inherited from a superclass are not considered.
	 */
	public void registerInstance(Object instance) {
		String ID = null;
		
		@SuppressWarnings("rawtypes")
		Class resourceClass = instance.getClass();
		@SuppressWarnings("rawtypes")
		Class[] interfaces = resourceClass.getInterfaces();
		if(interfaces!=null && interfaces.length>0){
			ID = interfaces[0].getName();
		}else{
			ID = resourceClass.getName();
		}
		
		registerInstance(ID, instance);
	}
	
	public void unregister(String ID) {
		
	}
	
	public abstract boolean containsID(String ID);
}
