/*
 * Runs one daemon thread that wakes every configured period (5000 ms by default) and checks which
 * registered triggers are due. Each due trigger's onTrigger runs on a new thread. A trigger that
 * returns false is removed. Triggers can fire only at a check, so the real spacing rounds up to
 * whole check periods: with a 7000 ms interval and 5000 ms checks, the check near 5000 finds
 * nothing due, the one near 10000 fires and sets the next deadline to 17000, and that deadline is
 * met at 20000, so the trigger fires about every 10 s.
 */
package ca.pelvirex.java.notify;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Hold regular time intervals for which classes can be notified
 * as time passes.
 * 
 *
 */
public class Timer extends Thread 
{
	
	private static class TimeTracker 
	{

		final long interval;
		final Triggered triggered;
		/**
		 * This is an absolute deadline in epoch milliseconds; the first firing is due one interval
		 * after registration.
		 */
		long 	nextTime;
		
		
		public TimeTracker(long interval, Triggered triggered) {
			this.interval = interval;
			this.triggered = triggered;
			nextTime = System.currentTimeMillis() + interval;
		}
		
	}
	
	private static final IntegerConfigurationEntry CFG_INTERVAL = 
		new IntegerConfigurationEntry("interval", 5000, "Time between timer checks in ms");
	
	private static Timer timer;
	
	private final List<TimeTracker> tracked = new Vector<TimeTracker>();
	private final Logger	log		= Logger.getLogger(this.getClass());
	
	private boolean running;
	private final Object mutex;
	private final long timeout;
	
	/**
	 * Scratch list of trackers due in the current check; it is filled and cleared inside check,
	 * which only the timer thread runs.
	 */
	List<TimeTracker> triggered;
	
	/**
	 * The first call creates the singleton, which also starts its thread. Adding the same
	 * Triggered twice makes two independent trackers.
	 */
	public static void addTrigger(Triggered triggered, long interval) {
		getInstance().tracked.add(new TimeTracker(interval, triggered));
	}
	
	public static Timer getInstance() {
		if (timer == null)
			timer = new Timer();
		return timer;
	}
	
	protected Timer() {
		super("timer");
		// The mutex is shared between the wait in run and the notifyAll in finish, because both
		// need to hold its monitor.
		mutex = "whee";
		triggered = new ArrayList<TimeTracker>();
		

		// The check period is read once, when the timer is built; later changes to the
		// configuration entry do not affect a running timer.
		timeout = CFG_INTERVAL.getIntValue();
		// A daemon, so that triggers do not keep the process alive; finish() stops it sooner.
		setDaemon(true);
		start();
	}

	/**
	 * Clears the flag and then wakes the waiting loop, so the thread exits after at most one more
	 * check instead of sleeping a full period.
	 */
	public void finish() {
		running = false;
		synchronized(mutex) {
			mutex.notifyAll();
		}
	}

	@Override
	public void run() {
		
		log.info("Starting periodic trigger.");
		
		running = true;
		while (running) {
			check();
			synchronized (mutex) {
				try {
					if (log.isDebugEnabled())
						log.debug("Waiting "+TextUtil.millisToString(timeout)+" until next period check.");
					// An interrupt is swallowed; the loop simply continues while running stays
					// true.
					mutex.wait(timeout);
				} catch (InterruptedException e) {}
			}
		}
	}

	private void check() {
		long time = System.currentTimeMillis();
		// Over a copy, as triggers remove themselves from their own threads.
		for (TimeTracker curr:new ArrayList<TimeTracker>(tracked)) {
			if (curr.nextTime < time) {
				// The next deadline counts from the time of this check, not from the missed
				// deadline, so late firings are not made up.
				curr.nextTime = time + curr.interval;
				triggered.add(curr);
			}
		}
		if (!triggered.isEmpty()) {
			for (final TimeTracker curr:triggered) {
				// A separate thread for each firing keeps a slow onTrigger from delaying the loop;
				// if onTrigger takes longer than its period, runs of the same trigger can overlap.
				new Thread() {
					public void run() {
						if (!curr.triggered.onTrigger()) {
							Timer.remove(curr.triggered);
						}
					}
				}.start();
			}
			triggered.clear();
		}
	}

	protected static void remove(Triggered triggered) {
		getInstance()._remove(triggered);
	}
	
	/**
	 * Only the first matching tracker is removed, so a Triggered registered twice has to return
	 * false twice before both trackers are gone.
	 */
	protected void _remove(Triggered triggered) {
		TimeTracker toRemove = null;
		for (TimeTracker curr:tracked) {
			if (curr.triggered.equals(triggered)) {
				toRemove = curr;
				break;
			}
		}
		if (toRemove != null)
			tracked.remove(toRemove);
	}

}
