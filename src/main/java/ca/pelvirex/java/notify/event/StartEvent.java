/*
 * Event marking a start, with message "started" unless one is given.
 */
package ca.pelvirex.java.notify.event;

public class StartEvent extends Event {
    public StartEvent() {
        super("started");
    }

    public StartEvent(String msg) {
        super(msg);
    }
}
