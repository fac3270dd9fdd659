package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation is used to indicate whether a parameter is required or not
 * If this is not specified the parameter is "Optional"
 * If the optional true and the "Required" annotation is also "true" then the parameter is required
 * If optional specified the default is true (optional)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Optional 
{
	// Kept at runtime for reflection; a bare @Optional reads as true, and false must be written
	// out.
	public boolean value() default true;
}
