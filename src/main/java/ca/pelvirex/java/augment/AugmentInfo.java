package ca.pelvirex.java.augment;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.ArrayList;
import java.util.List;

public class AugmentInfo {
	private final List<Augment> augments = new ArrayList<Augment>();
	private Augmented augmented;
	
	protected AugmentInfo(){}
	
	public AugmentInfo(Augmented augmented) {
		this.augmented = augmented;
	}
	
	/**
	 * Re-points every held augment at the new owner, so none is left referring to a previous
	 * instance.
	 */
	void setAugmented(Augmented augmented) {
		this.augmented = augmented;
		
		for (Augment aug : augments)
			aug.setAugmented(augmented);
	}
	
	/**
	 * @return the augments
	 */
	public List<Augment> getAugments() {
		return augments;
	}
	
	/**
	 * @param augmentClass
	 * @return the augment instance for augmentClass
	 */
	public <A extends Augment> A getAugment(Class<A> augmentClass) {
		// A proxy's own class is generated, so the resolved class is compared, as in hasAugment.
		for (Augment aug : augments) {
			if (ProxyBuilder.getResolvedClass(aug).equals(augmentClass))
				return (A) aug;
		}
		
		try {
			// A missing augment is constructed and added without setAugmented or init being
			// called.
			Augment aug = ReflectionCache.getCache(augmentClass).construct();
			augments.add(aug);
			return (A) aug;
		} catch (InstantiationException e) {
			throw new RuntimeException("Unexpected eror creating: " + augmentClass.getName(), e);
		}
	}
	
	/**
	 * Add an augment to this object.  Calls augment.setAugmented and augment.init()
	 * @param augment
	 */
	public void addAugment(Augment augment) {
		// The owner is set before init, so init can already reach it.
		augment.setAugmented(augmented);
		augment.init();
		augments.add(augment);
	}
	
	/**
	 * @param augmentClass
	 * @return true if augmentClass has been added to this object
	 */
	public boolean hasAugment(Class<? extends Augment> augmentClass) {
		for (Augment aug : augments) {
			// A proxy's own class is generated, so the resolved class is compared instead.
			if (ProxyBuilder.getResolvedClass(aug).equals(augmentClass))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Collects the errors of every augment. The list is empty when there are none.
	 */
	public List<String> validate() {
		List<String> errs = new ArrayList<String>();
		for (Augment aug : augments) {
			errs.addAll(aug.validate());
		}
		return errs;
	}
}
