/*
 * Static helpers that wrap an object through AugmentBuilder unless it is already Augmented, then
 * optionally add one augment or replace the whole AugmentInfo.
 */
package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.List;

public class Augmentor {
	public static <E> E augment(E toAugment, Augment augmentWith) {
		Augmented aug = (Augmented) augment(toAugment);
		aug.getAugments().addAugment(augmentWith);
		return (E) aug;
	}
	
	public static <E> E augment(E toAugment, AugmentInfo info) {
		Augmented aug = (Augmented) augment(toAugment);
		aug.setAugments(info);
		return (E) aug;
	}
	
	public static <E> E augment(E toAugment) {
		Augmented aug;
		if (toAugment instanceof Augmented) {
			aug = (Augmented) toAugment;
		} else {
			aug = new AugmentBuilder(toAugment).augment();
		}
		return (E) aug;
	}
	
	public static List<Augment> getAugments(Object fromObj) {
		if (fromObj instanceof Augmented) {
			return ((Augmented) fromObj).getAugments().getAugments();
		}
		
		// A non-augmented object yields a fresh empty list, so adding to that list changes
		// nothing.
		return new ArrayList<Augment>();
	}
}
