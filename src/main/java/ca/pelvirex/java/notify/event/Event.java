/*
 * Holds an optional message and renders the event as its runtime class's simple name, followed by
 * the message when one is set.
 */
package ca.pelvirex.java.notify.event;

/**
 * The base of every event sent through the MessageBus and the notifiers.
 */
public class Event {
	private String message;

	public Event() {
	}

	public Event(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (message != null ? ": " + message : "");
	}
}
