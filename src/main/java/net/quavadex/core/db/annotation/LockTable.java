package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配置序列号所用到的锁表<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LockTable {
    /**
     * 对应的表名<br>
     * 默认为sn_lock_table
     */
    String name() default "sn_lock_table";

    /**
     * 锁字段<br>
     * 默认为table_name
     */
    String column() default "table_name";
}
