/*
 * Event for entering a named state with a payload; result is never set by the constructor.
 */
package ca.pelvirex.java.notify.event;

public class StateEvent extends Event {
    public String stateName;
    public Object payload;
    public Object result;

    public StateEvent(String stateName, Object payload) {
        super("Changed state: " + stateName);
        this.stateName = stateName;
        this.payload = payload;
    }
}
