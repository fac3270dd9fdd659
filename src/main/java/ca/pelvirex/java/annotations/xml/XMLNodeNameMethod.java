package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Specifies that this class uses this method as the name for this
 * If this does not exist then the object uses the fields that are called "name" to determine the name
 * all lowercased
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface XMLNodeNameMethod 
{
	// A method name looked up by this string; a bare use falls back to getXMLNodeName.
	public String value() default "getXMLNodeName";
}
