package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows for using a method to read this field.
 * This field must also have a SetMethod annotation
 * get and set can still exist
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface GetMethod 
{
	/**
	 * 
	 * @return The name of the getter method
	 */
	public String value(); 
}
