/*
 * Declares an augment, a validatable add-on bound to one augmented object. AugmentsClasses lists
 * the target classes that receive the augment by default.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.valid.Validate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Register
public interface Augment extends Validate {

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE})
	public @interface AugmentsClasses {
		Class<?>[] value();
	}
	
	/**
	 * @return the augmented object
	 */
	Augmented getAugmented();
	void setAugmented(Augmented augmented);
	
	/**
	 * AugmentInfo.addAugment calls this after setAugmented.
	 */
	void init();
}
