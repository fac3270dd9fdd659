/*
 * Turns an object into an Augmented one. An object that is already Augmented is kept as is; any
 * other object is wrapped in a proxy with the augment-handling interceptor plus every registered
 * AugmentInterceptor. Either way an AugmentedEvent is published, and its listeners may replace the
 * result.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.List;

public class AugmentBuilder {
	@Register
	public static interface AugmentInterceptor {}
	
	private final Object toAugment;
	/**
	 * False by default, so the interceptor seeds default augments unless dontDiscover is called
	 * before augment.
	 */
	private boolean dontDiscover = false;
	
	public <T> AugmentBuilder(T toAugment) {
		this.toAugment = toAugment;
	}
	
	/**
	 * Normally the augmented object will be seeded with the registered augments whose
	 * @AugmentsClasses annotation names its class.
	 * 
	 * Calling dontDiscover will prevent this.
	 */
	public void dontDiscover(){
		this.dontDiscover = true;
	}
	
	public Augmented augment() {
		ProxyBuilder builder = null;
		Augmented result = null;
		if (toAugment instanceof Augmented) {
			result = (Augmented) toAugment;
		} else {
			builder = new ProxyBuilder(toAugment);
			builder.addInterceptor(new AugmentedInterceptor(dontDiscover));
			
			List<? extends AugmentInterceptor> ints = ResourceValue.instantiateValues(AugmentInterceptor.class);
			for (AugmentInterceptor curr : ints) {
				// Each registered implementation must also be a CustomInterceptor, or this cast
				// throws ClassCastException.
				builder.addInterceptor((CustomInterceptor) curr);
			}
		}
		
		if (builder != null) {
			result = (Augmented) builder.build();
		}
		
		AugmentedEvent augEv = new AugmentedEvent(result);
		MessageBus.notify(this, augEv);
		// Read back from the event because a listener may have swapped in another object.
		result = augEv.augmented;
		return result;
	}
}
