package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字典注解<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Dict {
    /**
     * 字典文本<br>
     * （若type为空，本属性不能为空）
     */
    String text() default "";

    /**
     * 字典值<br>
     * （若type为空，本属性不能为空）
     */
    String value() default "";

    /**
     * 字典类型
     */
    String type() default "";

    /**
     * 级联依据的字典值属性名
     */
    String cascadeBy() default "";
}
