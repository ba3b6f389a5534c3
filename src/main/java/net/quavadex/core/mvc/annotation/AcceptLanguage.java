/*
 * Applies to parameters and fields and survives to runtime, where reflection sees value as true
 * unless it is set otherwise.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记某个参数或字段获取accept-language
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AcceptLanguage {

	boolean value() default true;
}
