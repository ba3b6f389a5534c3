package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注解<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * 字段对应的列名<br>
     * 为空时使用字段名
     */
    String name() default "";

    /**
     * 字段名
     */
    String text() default "";

    /**
     * 值的拷贝来源字段名
     */
    String copyFrom() default "";

    /**
     * 外键关联模型中被引用的字段名<br>
     * 为空时使用关联模型的@Id字段
     */
    String referenceFieldName() default "";

    /**
     * 是否允许编辑<br>
     * 默认为true
     */
    boolean editable() default true;

    /**
     * 是否允许为NULL<br>
     * 默认为true
     */
    boolean nullable() default true;

    /**
     * 是否允许读取<br>
     * 默认为true
     */
    boolean readable() default true;

    /**
     * 是否允许保存<br>
     * 默认为true
     */
    boolean insertable() default true;

    /**
     * 是否允许修改<br>
     * 默认为true
     */
    boolean updatable() default true;

    /**
     * 是否允许搜索<br>
     * 默认为false
     */
    boolean searchable() default false;

    /**
     * 是否允许更新为null
     */
    boolean nullUpdatable() default false;

    /**
     * 是否自动取关联数据<br>
     * 默认为false<br>
     * 用于外键字段
     */
    boolean autoFetch() default false;

    /**
     * 是否具有唯一性约束<br>
     * 默认为false
     */
    boolean unique() default false;

    /**
     * 是否必填<br>
     * 默认为false
     */
    boolean required() default false;

    /**
     * 本字段的字典配置<br>
     */
    Dict[] dicts() default {};
}
