package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *	This specifies how to display this object using a URI 
 * with data (thus the DATA:) indicating how a user interface can display this
 * This allows for different types of dialogs to be used, but does not preclude 
 * automatically generated dialogs
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DisplayURI 
{
	/**
	 * @return The URL that this represents.
	 * This may start with DATA: to indicate that this
	 * is displayed specially
	 */
	public String value();
}
