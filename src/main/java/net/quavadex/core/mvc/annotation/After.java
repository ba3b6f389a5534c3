/*
 * Runtime annotation for types or methods; value names a class and is required, while method,
 * exclude and httpMethod may be left out.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记方法后面执行
 */
@Target({ElementType.TYPE,ElementType.METHOD}) 
@Retention(RetentionPolicy.RUNTIME)
public @interface After {
	
	Class<?> value();

	String method() default "";

	String[] exclude() default {""};
	
	String httpMethod() default "";
}
