/*
 * Contract for plugins that produce an IOC container.
 */
package net.quavadex.core.ioc;

public interface IoCPlugin {
	
	public IOC create();
	
}
