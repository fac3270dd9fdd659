package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation is used to indicate whether a parameter is required or not
 * If this is not specified the parameter is "Optional"
 * If required specified the default is true (required)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE})
public @interface Required 
{
	// Unlike Optional, this may also go on a type; a bare @Required reads as true.
	public boolean value() default true;
}
