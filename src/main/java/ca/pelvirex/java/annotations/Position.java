/*
 * Declares a runtime-retained annotation for types holding one int; it has no default, so every
 * use must give the number.
 */
package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The order of the annotated class among those registered under the same key. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Position
{
	public int value();
}
