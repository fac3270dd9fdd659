package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This is used to indicate the kind of XML node a field is written as
 * For the "name" tag this must be attribute for attribute to work.
 * Nothing special for elements
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XMLNodeType 
{
	// Allowed strings for value(); a misspelled literal still compiles, and nothing here rejects
	// it.
	public static final String ELEMENT = "element";
	public static final String ATTRIBUTE = "attribute";
	public static final String TEXT = "text";
	public static final String COMMENT = "comment";
	
	public String value() default ELEMENT;
}
