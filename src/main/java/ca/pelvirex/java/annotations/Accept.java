package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This indicates the types of items that a given object accepts that might not be specified
 * The default is that all methods that start with add are assumed to accept said type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.PARAMETER,ElementType.TYPE})
public @interface Accept
{
	/**
	 * A comma separated list of Java classes accepted.
	 * Primitive array equivalent classes will be accepted so long as the value type matches and the value is an array
	 * i.e., if java.lang.String is accepted then java.lang.String[] is accepted too
	 */
	public String value() default "";
}
