package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 记录数据是什么时间最后修改的<br>
 * 一张表中，作为这个注解的字段只能存在一个<br>
 * <br>
 * <b>字段属性</b><br>
 * <i>可读</i>true<br>
 * <i>可保存</i>true<br>
 * <i>可修改</i>true<br>
 * <i>可编辑</i>false<br>
 * <i>可为null</i>false<br>
 * <i>自动取值</i>false<br>
 * <i>可更新为null</i>false<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {
}
