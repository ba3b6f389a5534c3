package net.quavadex.core.db.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A column of the join table, used in @JoinTable's from/to
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface JoinColumn {
    /**
     * column name
     */
    String name() default "";
}
