/*
 * Runtime class annotation carrying an ID and a scope; ResourceScanner reads only the scope,
 * falling back to prototype.
 */
package net.quavadex.core.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resource {
	String ID() default "";
	Scope scope() default Scope.prototype;
	public enum Scope {
		prototype,
		singleton
	}
}
