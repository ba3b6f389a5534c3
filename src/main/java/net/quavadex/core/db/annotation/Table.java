package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表注解<br>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * 对应的表名称<br>
     * 不允许空
     */
    String name();

    /**
     * 所在catalog<br>
     * 支持${xxx.yyy}配置模板
     */
    String catalog() default "";

    /**
     * 所在schema<br>
     * 支持${xxx.yyy}配置模板
     */
    String schema() default "";

    /**
     * 表的显示名称<br>
     * 为空时使用类名
     */
    String text() default "";

    /**
     * 说明<br>
     */
    String remark() default "";

    /**
     * 是否使用缓存<br>
     * 默认为false
     */
    boolean cache() default false;
}
