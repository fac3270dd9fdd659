/*
 * Package-visible pair holding one augmented object and one of its augments.
 */
package ca.pelvirex.java.augment;

public class AugmentedAugment {
	Augmented augmented;
	Augment augment;
	
	protected AugmentedAugment(){}
	
	AugmentedAugment(Augmented augmented, Augment augment) {
		this.augmented = augmented;
		this.augment = augment;
	}
}
