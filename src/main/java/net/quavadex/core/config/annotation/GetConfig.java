/*
 * Marks a parameter or field with a required string value, kept at runtime so reflection can read
 * it.
 */
package net.quavadex.core.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GetConfig {
	String value();
}
