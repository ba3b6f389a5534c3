package net.quavadex.core.task.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Task ann
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Schedule {

	/**
	 * task name
	 * 
	 * @return
	 */
	String name();

	/**
	 * task desc
	 * 
	 * @return
	 */
	String desc() default "";

	/**
	 * time loop period, a duration expression converted to seconds
	 * 
	 * @return
	 */
	String period() default "";

	/**
	 * first execute time
	 * 
	 * @return
	 */
	String firstTime() default "";

	/**
	 * end time
	 * 
	 * @return
	 */
	String endTime() default "";

	/**
	 * repeat count
	 * 
	 * @return
	 */
	String repeatCount() default "";

	/**
	 * after delay execute
	 * 
	 * @return
	 */
	String delay() default "";

	/**
	 * cron expression
	 * 
	 * @return
	 */
	String cron() default "";

}
