package net.quavadex.core.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.quavadex.core.mvc.CacheKeyGenerator;
import net.quavadex.core.mvc.DefaultCacheKeyGenerator;

/**
 * 标记是否缓存方法
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
    
    /**
     * 缓存的过期时间
     * default: 24h
     */
    String expired() default "24h";
    
    /**
     * 缓存所属分组
     */
    String group() default "action";
    
    /**
     * 自定义KeyName的策略
     * net.quavadex.core.mvc.CacheKeyGenerator的子类
     */
    Class<? extends CacheKeyGenerator> keyGenerator() default DefaultCacheKeyGenerator.class;
    
    /**
     * 忽略某些参数
     * 在{@link DefaultCacheKeyGenerator}中生效
     */
    String[] ignoreKeyParams() default {""};
    
    /**
     * 追加某些参数
     * 在{@link DefaultCacheKeyGenerator}中生效
     */
    String[] keyParams() default {""};
}
