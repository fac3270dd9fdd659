package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation is used to indicate the default value.
 * If this is not specified then there is no default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Default 
{
	// No default is given, so every use of this annotation must state a value.
	String value();
}
