/*
 * Method-only runtime annotation; exclude defaults to an array holding one empty string rather
 * than an empty array, and httpMethod defaults to an empty string.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记After在此之后执行
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AfterClass{
    
    String[] exclude() default {""};
    
    String httpMethod() default "";
}
