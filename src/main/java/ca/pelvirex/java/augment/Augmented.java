/*
 * Marks an object whose augments are held in an AugmentInfo.
 */
package ca.pelvirex.java.augment;

public interface Augmented {	
	public AugmentInfo getAugments();
	public void setAugments(AugmentInfo info);
}
