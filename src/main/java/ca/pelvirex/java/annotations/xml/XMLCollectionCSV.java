package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This indicates that a field that is a collection should be saved as comma separated values.
 * This is useful in combination with %/@/name to change the value to an attribute
 * such that everything becomes an attribute and nothing is an element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XMLCollectionCSV 
{
	// Field-only and kept at runtime; a bare @XMLCollectionCSV reads as true, false must be
	// explicit.
	public boolean value() default true;
}
