/*
 * Event marking completion, with an optional result.
 */
package ca.pelvirex.java.notify.event;

public class FinishEvent extends Event {
    public Object result;

    public FinishEvent() {
        super("finished");
    }

    public FinishEvent(String message, Object result) {
        super(message);
        this.result = result;
    }

    public FinishEvent(String msg) {
        super(msg);
    }

    /**
     * The message is the result as a string, "null" when result is null.
     */
    public FinishEvent(Object result) {
        super("" + result);
        this.result = result;
    }
}
