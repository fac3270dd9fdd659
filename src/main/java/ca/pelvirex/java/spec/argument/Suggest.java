/*
 * Runtime-retained annotation for fields and parameters carrying one string, which is empty when
 * not given.
 */
package ca.pelvirex.java.spec.argument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Suggest {
	String value() default "";
}
