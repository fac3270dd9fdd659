package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This is for a class that is "joined" from another class or set of classes. This is useful when
 * there is no real containment relationship. This class can "join" with multiple classes of the same or different type.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JoinedFrom 
{
	/**
	 * A semi-colon separated list of property names the values of which
	 * should be used to update this object or its elements.
	 * Set to * to indicate all fields.
	 */
	public String value();
}
