/*
 * Plain holder linking a field name and type to its refer ID.
 */
package net.quavadex.core.ioc.config;

public class ReferConfig {
	public String ID;
	public String fieldName;
	public String className;
}
