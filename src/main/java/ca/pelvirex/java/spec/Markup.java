package ca.pelvirex.java.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A markup interface, to define annotations that can be used to assist the
 * generation of {@link MethodSpecification} and {@link Argument} for from a method
 * signature.
 */
public interface Markup
{
	/**
	 * If used, specifies the name of parameter. If not used, a generic name will
	 * be generated, such as param0, param1, etc.
	 */
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	@Deprecated
	@interface ParamName
	{
		/**
		 * The name given here becomes the argument's primary name. The positional paramN name is
		 * still kept as its second name.
		 */
		String value();
	}

	/**
	 * If used, gives a description of the return data for the given method
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface ReturnDescription
	{
		/**
		 * The description of the return
		 */
		String value();
	}
}
