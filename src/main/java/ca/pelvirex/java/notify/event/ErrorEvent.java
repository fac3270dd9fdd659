/*
 * Event carrying a failure's Throwable and optional extra data. The Throwable-only constructors
 * read the message from it, so it must not be null.
 */
package ca.pelvirex.java.notify.event;

public class ErrorEvent extends Event {
    public Throwable error;
    public Object data;

    public ErrorEvent(String message, Throwable e) {
        super(message);
        this.error = e;
    }

    public ErrorEvent(Throwable e) {
        super(e.getMessage());
        this.error = e;
    }

    public ErrorEvent(String msg) {
        super(msg);
    }

    public ErrorEvent(Throwable e, Object data) {
        this(e);
        this.data = data;
    }
}
