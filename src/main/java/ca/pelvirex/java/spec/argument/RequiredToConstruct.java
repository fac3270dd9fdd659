/*
 * Runtime-retained marker annotation for fields and parameters; it has no members, so its presence
 * alone carries meaning.
 */
package ca.pelvirex.java.spec.argument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface RequiredToConstruct {
}
