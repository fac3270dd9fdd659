package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This indicates that a field that is a collection without another node.
 * This only applies to Collections but can be used with any object, it will cause the cause
 * the field to be ignored if it is any other object
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XMLCollectionInline 
{
	// A bare @XMLCollectionInline reads as true; false has to be written out to change it.
	public boolean value() default true;
}
