/*
 * Event holding a log message with its source, level and optional Throwable.
 */
package ca.pelvirex.java.notify.event;

import ca.pelvirex.java.util.StackUtil;

public class LogEvent extends Event {
    public Object source;
    public String msg;
    public Throwable throwable;
    public Level level;

    public enum Level {DEBUG, INFO, WARN, ERROR}

    /**
     * Defaults to INFO, with no throwable.
     */
    public LogEvent(Object source, String msg) {
        super(msg);
        this.source = source;
        this.level = Level.INFO;
        this.msg = msg;
    }

    public LogEvent(Object source, Level level, String msg, Throwable t) {
        super(msg);
        this.source = source;
        this.level = level;
        this.msg = msg;
        this.throwable = t;
    }

    @Override
    public String toString() {
        // The stack trace is appended on a new line only when a throwable is set.
        return source + ":" + level + " " + msg + (throwable != null ? "\n" + StackUtil.getStackTrace(throwable) : "");
    }
}
