/*
 * Runtime method annotation whose required value lists one or more Throwable subtypes, as the
 * handlers in SimpleExceptionHandler use it.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注ExceptionHanlder类捕获的异常
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Catch {
    
    Class<? extends Throwable>[] value();
}
