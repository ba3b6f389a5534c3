/*
 * Runtime annotation for parameters or fields, with an optional string value that defaults to
 * empty.
 */
package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记此参数为可解析Bean对象, 把接收到的各种格式的参数都解析到Bean对象中
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanParam {
    
    String value() default "";
}
