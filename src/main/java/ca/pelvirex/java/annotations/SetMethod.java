package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows for using a method to set this field.
 * This field must also have a GetMethod annotation
 * get and set can still exist
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SetMethod 
{
	/**
	 * 
	 * @return The name of the setter method
	 */
	public String value(); 
}
