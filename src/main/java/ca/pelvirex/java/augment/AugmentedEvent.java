/*
 * Event carrying an augmented result; listeners may reassign the field.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.notify.event.Event;

public class AugmentedEvent extends Event {
	public Augmented augmented;
	public AugmentedEvent(Augmented result) {
		this.augmented = result;
	}
}
