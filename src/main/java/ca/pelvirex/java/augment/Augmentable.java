/*
 * Contract for objects that hold augments looked up by class, with add and replace.
 */
package ca.pelvirex.java.augment;

import java.util.List;

public interface Augmentable {
	public List<Augment> getAugments();
	public <A extends Augment> A getAugment(Class<A> augmentClass);
	public void addAugment(Augment augment);
	public boolean hasAugment(Class<? extends Augment> augmentClass);
	public void setAugment(Augment augment);
}
