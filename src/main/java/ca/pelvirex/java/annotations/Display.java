/*
 * Declares a runtime-retained annotation with one string value, allowed on types and fields and
 * readable through reflection at run time.
 */
package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The name shown to users in place of the class's or field's own. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Display
{
	public String value();
}
