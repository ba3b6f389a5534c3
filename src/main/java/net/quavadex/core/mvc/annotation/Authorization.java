/*
 * Parameter or field annotation kept at runtime; decode is its only element and defaults to true.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 获取Authorization或Authentication头
 * decode为true则base64解码，否则不解码
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorization {
	
	boolean decode() default true;
}
