package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This can only go on a 1-n field so that is has a remove and add call.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface AddMethod 
{
	/** Specifies which method 'adds' this field. This enables the
	 * field to be set after construction. 
	 */
	public String value();
}
