package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Indicates that a field requires another field
 * This is a semi-dependency injection
 * The Annotated object will not be instantiated unless all required values are given, even if they are optional
 * Required + Dependent implies that the value of the field can only ever come from the specified types or their children
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Dependent 
{
	/** If this is true and the parameter is matched it will be bound to the parameter
	 * defaults to true
	 */
	boolean value() default true;
}
