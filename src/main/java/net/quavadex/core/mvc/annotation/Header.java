package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记某个参数为头获取的值
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Header {
	
	/**
	 * 获取请求头的key
	 * 可以忽略、
	 * 忽略时，检测方法参数第一个字段或者字段名字字段的名字为head的key
	 * 如public String token(@Header String token);
	 * 	 public String token(@Header("token") String s);
	 * 其中的token都为key
	 */
	String value() default "";

	/**
	 * 是否取第一个值
	 * 当存在多个头时，优先级由此字段决定
	 */
	boolean first() default true;
}
