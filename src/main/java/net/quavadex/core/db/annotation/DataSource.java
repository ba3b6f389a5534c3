package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据源配置<br>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {
    /**
     * 写数据源<br>
     */
    String W() default "default";

    /**
     * 读数据源<br>
     */
    String[] R() default {"default"};
}
