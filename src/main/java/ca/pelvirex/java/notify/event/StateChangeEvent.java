/*
 * Event naming a new state; its message is the state string itself.
 */
package ca.pelvirex.java.notify.event;

public class StateChangeEvent extends Event {
    public final String state;

    public StateChangeEvent(String state) {
        super(state);
        this.state = state;
    }
}
