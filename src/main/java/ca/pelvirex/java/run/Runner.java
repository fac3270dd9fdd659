/*
 * Runs a MessyRunnable on a new RunnerWrapper thread. run() stores the action and listener in
 * fields and starts the thread; with no listener it joins the thread and rethrows in the caller
 * any Throwable the action raised. doRun executes on that thread, records the failure and sends an
 * ErrorEvent and then a FinishEvent to the listener. Each Runner also holds an env map, which code
 * on its thread reads through the static getEnv by finding the Runner that owns the current
 * thread.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.FinishEvent;
import ca.pelvirex.java.throwable.NotBloodyLikelyException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Runner {
    /**
     * Lets a plain Runnable take the MessyRunnable path, with no handling of its own.
     */
    public class MessyRunnableAdaptor implements MessyRunnable {

        private final Runnable toRun;

        public MessyRunnableAdaptor(Runnable toExec) {
            this.toRun = toExec;
        }

        public void run() throws Exception {
            toRun.run();
        }
    }

    private static Logger log = Logger.getLogger(Runner.class);

    private final Map<String,Object> env = new HashMap<String, Object>();
    private MessyRunnable action;
    private Listener listener;
    private Throwable exception;

    public Runner() {
    }

    public void run(Runnable toExec) {
        run(toExec, null);
    }

    public void run(Runnable toExec, Listener listener) {
        try {
            // A Runnable can throw only unchecked exceptions, which the call below rethrows; here
            // they come out wrapped in NotBloodyLikelyException.
            run(new MessyRunnableAdaptor(toExec), listener);
        } catch (Throwable e) {
            // NOTE: This should never ever throw Throwable
            throw new NotBloodyLikelyException(e);
        }
    }
    public void run(MessyRunnable toExec) throws Throwable {
        run(toExec, null);
    }

    /**
     * Runs a MessyRunnable in a new thread, waiting for it to finish
     * unless a listener is given.
     *
     * @param toExec - a MessyRunnable to execute
     * @throws Throwable - something unexpected happened
     */
    public void run(MessyRunnable toExec, Listener listener) throws Throwable {
        // These fields are the hand-off to doRun on the new thread. They hold a single action, so
        // each run() call replaces the previous call's action, listener and exception.
        action = toExec;
        this.listener = listener;
        exception = null;
        try {
            Thread thread = createThread();
            thread.start();
            // Without a listener, block until the run has finished
            if(listener == null){
                // Waits for the thread to end, so a run that finishes before this point is not
                // missed.
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait early, and the finally below then rethrows only
                    // an exception already recorded.
                    System.out.println("Interrupted");
                }
            }
        } finally {
            // With a listener this check can run before the action has finished, so failures then
            // reach the caller only as an ErrorEvent.
            if(exception != null){
                log.warn("Run completed with exception", exception);
                throw exception;
            }
        }
        log.debug("Run completed");
    }

    /**
     * Values are read by getEnv from this runner's thread; reset() clears them all.
     */
    public void setEnv(String name, Object value){
        this.env.put(name, value);
    }

    public void reset() {
        this.env.clear();
    }

    /**
     * Returns the owner only on a RunnerWrapper thread. On any other thread, including threads the
     * action starts itself, it logs a warning and returns null.
     */
    public static Runner currentThread() {
        Thread curr = Thread.currentThread();
        if(curr instanceof RunnerWrapper){
             return ((RunnerWrapper) curr).owner;
        }
        log.warn("Current Thread ("+curr.getName()+") is not a Runner (is "+curr.getClass().getName()+")");
        return null;
    }

    /**
     * Synchronized on the Runner class, so lookups from all runners take turns. Returns null both
     * for an unknown name and when called off a runner thread.
     */
    public static synchronized Object getEnv(String paramName) {
        Runner currentThread = Runner.currentThread();
        if (currentThread != null) {
            return currentThread.env.get(paramName);
        }
        return null;
    }

    protected Thread createThread() {
        return new RunnerWrapper(this);
    }

    /**
     * The catch blocks return, but finally still runs, so the listener always gets a FinishEvent
     * after any ErrorEvent. exception is set before the thread ends, so run()'s join sees it.
     */
    final public void doRun() {
        exception = null;
        log.debug("Running Runner in thread: "+Thread.currentThread().getName());
        try {
            if (action != null)
                action.run();
        } catch(Exception e){
            log.error("Caught throwable running privileged action", e);
            if(listener != null)
            listener.onEvent(this, new ErrorEvent(e));
            exception = e;
            return;
        } catch (Throwable t) {
            log.error("Caught throwable running privileged action", t);
            // Pass the error along
            if(listener != null)
                listener.onEvent(this, new ErrorEvent(t));
            exception = t;
            return;
        }finally {
            if (listener != null)
                listener.onEvent(this, new FinishEvent());
            // Wakes any thread waiting on this Runner's monitor; run() itself waits with join
            // instead.
            synchronized (Runner.this) {
                Runner.this.notifyAll();
            }
            log.debug("Finished run");
        }
    }

    /**
     * Keeps its owner so that currentThread() can map the running thread back to its Runner by an
     * instanceof check.
     */
    static class RunnerWrapper extends Thread {
        public Runner owner = null;

        public RunnerWrapper(final Runner owner) {
            super(new Runnable() {

                public void run() {
                    owner.doRun();
                }
            });
            this.owner = owner;
        }
    }

}
