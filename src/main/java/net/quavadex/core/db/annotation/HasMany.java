package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一对多字段注解<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasMany {
    /**
     * 映射字段名<br>
     * 被关联模型中指向本模型的字段名<br>
     * 为空时使用本模型类名（首字母小写）
     */
    String mappedBy() default "";

    /**
     * 是否自动取得关联数据<br>
     * 默认为false
     */
    boolean autoFetch() default false;
}
