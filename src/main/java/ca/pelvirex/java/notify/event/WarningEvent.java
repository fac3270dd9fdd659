/*
 * Event carrying a warning message and nothing else.
 */
package ca.pelvirex.java.notify.event;

public class WarningEvent extends Event {
    public WarningEvent(String msg) {
        super(msg);
    }
}
