/*
 * Marks a parameter or field for injection; a non-blank refer replaces the type name as the
 * reference.
 */
package net.quavadex.core.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	String refer() default "";
}
