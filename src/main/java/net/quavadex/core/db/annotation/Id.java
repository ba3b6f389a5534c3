package net.quavadex.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键注解<br>
 * 在一个模型中，其有此注解的字段只能有一个<br>
 * <br>
 * <b>字段属性</b><br>
 * <i>可读</i>true<br>
 * <i>可保存</i>true<br>
 * <i>可修改</i>false<br>
 * <i>可为null</i>false<br>
 * <i>自动取值</i>false<br>
 * <i>可更新为null</i>false<br>
 * <i>唯一性约束</i>true<br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
