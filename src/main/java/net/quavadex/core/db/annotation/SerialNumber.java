package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 序列号属性注解<br>
 * <b>字段属性</b><br>
 * <i>可读</i>true<br>
 * <i>可保存</i>true<br>
 * <i>可修改</i>false<br>
 * <i>可编辑</i>false<br>
 * <i>可为null</i>false<br>
 * <i>自动取值</i>false<br>
 * <i>可更新为null</i>false<br>
 * <i>唯一性约束</i>true<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SerialNumber {
    /**
     * 序列号前缀
     */
    String prefix() default "";

    /**
     * 是否忽略前缀
     */
    boolean ignorePrefix() default false;

    /**
     * 序列号长度<br>
     * 默认为0
     */
    int length() default 0;

    /**
     * 使用的序列号锁表配置
     */
    LockTable lockTable() default @LockTable;

    /**
     * 起始值<br>
     * 默认为0
     */
    long start() default 0;
}
