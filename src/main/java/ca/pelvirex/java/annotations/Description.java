/*
 * Declares a runtime-retained annotation holding one string, allowed on types, methods, fields and
 * parameters, so reflection can read it while the program runs.
 */
package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A description shown to users in listings and usage. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface Description
{
	public String value();
}
