/*
 * Base augment that stores its augmented object and does nothing on init. The transient,
 * XMLIgnore-marked link is left out of serialization.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.valid.ValidateImpl;

public abstract class AugmentImpl extends ValidateImpl implements Augment {
	@XMLIgnore protected transient Augmented augmented;

	protected AugmentImpl(){}

	@Override
	public Augmented getAugmented() {
		return augmented;
	}

	@Override
	public void setAugmented(Augmented aug) {
		this.augmented = aug;
	}

	@Override
	public void init() {	
	}
}
