package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This indicates that a field should not be written to XML upon
 * serialization or read on deserialization.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XMLIgnore 
{
	// A bare @XMLIgnore reads as true; false can be written explicitly.
	public boolean value() default true;
}
