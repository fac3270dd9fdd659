/*
 * Proxy interceptor that makes the built proxy implement Augmented, with the proxy's AugmentInfo
 * held in this instance. On the first init it builds a static map from each target class to the
 * registered augment classes whose AugmentsClasses annotation names that class. Unless seeding is
 * off, it then instantiates and adds each mapped augment the proxy does not yet have. getAugments
 * and setAugments answer the proxy's Augmented methods.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class AugmentedInterceptor extends CustomInterceptor {
	private static final Logger log = Logger.getLogger(AugmentedInterceptor.class);
	
	/**
	 * Built lazily by the first init and shared by every instance; it is never rebuilt, so augment
	 * classes registered after that point are not seen.
	 */
	private static Map<Class<?>, List<Class<? extends Augment>>> defaultAugmentsByTarget;
	
	AugmentInfo augments;
	boolean initialized = false;
	private final boolean dontSeed;

	public AugmentedInterceptor(boolean dontSeed) {
		this.dontSeed = dontSeed;
	}
	
	@Override
	protected void define() {
		implement(Augmented.class);
	}

	@Override
	public void init(Proxy built) {
		// The guard makes repeated init calls leave the existing AugmentInfo and seeded augments
		// untouched.
		if (initialized) {
			return;
		}
		augments = new AugmentInfo((Augmented) built);
		Class<?> forClass  = built.getResolvedClass();
		if (defaultAugmentsByTarget == null) {
			defaultAugmentsByTarget = new HashMap<>();
			List<Class<Augment>> augmentClasses = ResourceValue.loadRegisteredClasses(Augment.class);
			for (Class<Augment> augClass : augmentClasses) {
				if (augClass.isAnnotationPresent(Augment.AugmentsClasses.class)) {
					Class<?>[] targetClasses = augClass.getAnnotation(Augment.AugmentsClasses.class).value();
					for (Class<?> targetClass : targetClasses) {
						List<Class<? extends Augment>> augClasses = defaultAugmentsByTarget.get(targetClass);
						if (augClasses == null) {
							augClasses = new ArrayList<>();	
							defaultAugmentsByTarget.put(targetClass, augClasses);
						}
						augClasses.add(augClass);
					}
				}
			}
		}
		
		// The map lookup uses class equality, so only the exact resolved class seeds augments; a
		// subclass of an annotated target does not.
		if (!dontSeed && defaultAugmentsByTarget.containsKey(forClass)) {
			List<Class<? extends Augment>> augClasses = defaultAugmentsByTarget.get(forClass);
			for (Class<? extends Augment> currClass : augClasses) {
				if (!augments.hasAugment(currClass)) {
					try {
						// Augment classes need an accessible no-argument constructor; a failure is
						// logged, and the remaining classes are still added.
						augments.addAugment(currClass.newInstance());							
					}catch (Exception e){
						log.warn("Error adding augment: " + currClass.getName(), e);
					}
				}
			}
		}
		initialized = true;
	}
	
	public AugmentInfo getAugments(Proxy proxy, MethodProxy mProxy) {
		return augments;
	}
	public void setAugments(AugmentInfo augs, Proxy proxy, MethodProxy mProxy) {
		this.augments = augs;
	}
}
