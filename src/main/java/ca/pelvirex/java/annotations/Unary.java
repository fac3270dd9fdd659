package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This indicates that an object is unary and should not have children nor should the fields be read from elsewhere
 * It is similar to the XMLIgnore annotation in that is classes with this do not have children.
 * 
 * However the XMLIgnore annotation hides fields from parent classes whereas this annotation is used to indicate that
 * this shouldn't have fields independent of its parent.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Unary 
{
	public boolean value() default true;
}
