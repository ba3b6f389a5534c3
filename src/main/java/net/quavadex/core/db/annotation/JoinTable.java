package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对应于多对多关联时，关联表定义<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JoinTable {
    /**
     * 表名
     */
    String name();

    /**
     * 来源字段
     */
    JoinColumn from();

    /**
     * 关联字段
     */
    JoinColumn to();
}
