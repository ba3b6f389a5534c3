/*
 * Runtime annotation for methods or types; value defaults to Class.class because an annotation
 * element cannot default to null.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理某个异常
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleException {
    
	Class<?> value() default Class.class;
}
