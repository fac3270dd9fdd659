/*
 * Runs a subclass's runInit and runBody on one thread, made by the first start() or restart(), and
 * calls runBody again for as long as it returns true and nothing has cleared the repeat flag. When
 * the body stops repeating, or init fails, the thread sleeps until restart() interrupts it to run
 * init and body again, or until die() ends it. Optional restart protection counts body restarts
 * inside a time window and stops repeating when they come too fast. When the watchForLoops
 * configuration entry is true, a LoopWatcher thread logs the stack of a runner that stays in its
 * running state too long.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;

import org.apache.log4j.Category;

public abstract class RestartableRunner implements Runnable
{
	private static Category log = Category.getInstance(RestartableRunner.class.getName());
    /**
     * Read once per instance into watchingForLoops at construction; false unless configured.
     */
    private static final BooleanConfigurationEntry CFG_WATCH_FOR_LOOPS = new BooleanConfigurationEntry("watchForLoops", false, "If specified threads which show no change are stopped");
    private Thread thread;
    protected boolean running = false;
    private boolean died = false;
    /**
     * Volatile because stop(), die() and restart() change it from other threads while run() reads
     * it between body calls.
     */
    private volatile boolean restartBody = false;
    /**
     * Milliseconds. With restartCount these are only defaults; they take effect once
     * enableRestartProtect turns protection on.
     */
    private int restartWindow = 5000;
    private int restartCount = 2;
    private boolean restartProtection = false;
    /**
     * Window state for spawnProtect; a firstSpawn or spawnCount of zero means no window is open.
     */
    private int spawnCount=0;
    private long firstSpawn = 0;
    private String threadName = null;
    protected LoopWatcher loopWatcher = null;
    private final boolean watchingForLoops = CFG_WATCH_FOR_LOOPS.getBooleanValue();

    public RestartableRunner(String threadName) {
    	this.threadName = threadName;
    }
    public RestartableRunner(String threadName, int restartCount, int restartWindowMS) {
        this(threadName);
        enableRestartProtect(restartCount, restartWindowMS);
    }

    public void start()
    {
        restart();
    }

    /**
     * Creates and starts the thread only on the first call. Later calls set the flags and
     * interrupt the existing thread, which wakes it from its wait, or delivers the interrupt to
     * runBody if a body is still running.
     */
    public synchronized void restart()
    {
    	running = true;
		restartBody = true;
        // At most one LoopWatcher is made per runner, and it counts 120 seconds (60*2) at a
        // stretch.
        if(watchingForLoops && loopWatcher == null){
        	loopWatcher = new LoopWatcher(this, 60*2);
        	new Thread(loopWatcher).start();
        }
        if(thread == null){
        	log.debug("Starting "+(threadName == null ? "unnamed" : threadName)+" thread");
        	thread = createThread();
        	if(threadName != null)
           		thread.setName(threadName);
        	thread.start();
        }else{
        	log.debug("Interrupting thread");
			thread.interrupt();
        }
    }

    /**
     * Hook for subclasses; restart() names and starts the returned thread, so it must run this
     * runner.
     */
    protected Thread createThread() {
        return new Thread(this);
    }
	public String getName()
    {
        return getThread() != null ? getThread().getName() : null;
    }

    public void restartBody() {
        restart();
    }

    /**
     * Only clears the repeat flag: a runBody call in progress is not interrupted, and afterwards
     * the thread waits for restart() rather than ending.
     */
    public synchronized void stop()
    {
    	restartBody = false;
    }

    /**
     * Interrupts the thread whether it is in runBody or asleep, so a body must return before the
     * thread can see died and end.
     */
    public synchronized void die()
    {
    	log.debug("Stopping");
        running = false;
		restartBody = false;
		died = true;
        if(thread != null){
           	thread.interrupt();
        }
    }

    private final boolean sleep = false;
    private boolean initialized = false;
    private boolean tooFast = false;
	/**
	 * The thread leaves this method only after die() has been called, or when an exception escapes
	 * runInit or runBody.
	 */
	public final void run()
    {
        running = true;
        while(running){
        	log.debug("run loop");
        	// A false init skips the body and goes straight to the wait below; init runs again
        	// only after an interrupt.
        	initialized = runInit();
        	if(initialized){
        		log.debug("running");
	        	tooFast = false;
	        	restartBody = true;
	            while(running && !tooFast && restartBody){
	            	try{
	            		// A stop() during the body ends the loop after it, whatever the body returns.
	            		restartBody = runBody() && restartBody;
	            	}catch(ExceptionInInitializerError e){
	            		// Any other exception from runBody is not caught and ends the thread; this
	            		// error is rewrapped with its cause.
	            		throw new RuntimeException(e.getMessage(), e.getCause());
	            	}
	            	if(restartBody){
	            		log.debug("Finished run body and restarting");
	            		if(restartProtection){
	            			tooFast = spawnProtect();
	            			if(tooFast){
	            				onRestartAbort();
	            				restartBody = false;
	            			}
	            		}else{
	                		log.debug("restart protection not enabled");
	            		}
	            	}
	            }
            	log.debug("Finished runBody and not restarting");
        	}
        	// After die() the thread ends.
        	if(died)
        		break;
        	running = false;
        	try
        	{
        		// If restart() set restartBody after a successful init before this point, the wait
        		// is skipped and init runs again at once. Otherwise each sleep lasts 1,000,000 ms
        		// and the condition is checked again only when one times out, so an interrupt
        		// normally ends the wait.
        		while(!initialized || !restartBody){
        			log.debug("sleeping a while or until woken");
					Thread.sleep(100L*10000L);
        		}
        	}
        	catch(InterruptedException ie)
        	{
        		log.debug("Interrupted");
            }
            // An interrupt from restart() runs init and body again; one from die() ends the thread.
            running = !died;
        }
        log.debug("dead");
    }

    protected boolean runInit()
    {
       return true;
    }

    protected abstract boolean runBody();

    protected void onRestartAbort()
    {
        log.warn("Body Restarting too quickly, sleeping.");
    }

    protected void enableRestartProtect(int restartCount, int restartWindowMS)
    {
        restartProtection = true;
        this.restartWindow = restartWindowMS;
        this.restartCount = restartCount;
    }

    protected void disableRestartProtection(){
    	restartProtection = false;
    }

    /**
     * With restartCount 2 and a 5000 ms window: the first call opens a window with count 1, a
     * second call within 5 s raises it to 2, and a third within the window returns true. Once the
     * window has expired the count drops to 0, so the call after that opens a new window with
     * count 1.
     */
    private boolean spawnProtect()
    {
    	long now = System.currentTimeMillis();
        if(firstSpawn != 0 && spawnCount !=0){
            if(now - firstSpawn < restartWindow){
                if(spawnCount >= restartCount){
                	log.debug("Respawned too many times in the window");
                    return true;
                }else{
                	log.debug("Increasting restart count");
                    spawnCount ++;
                }
            }else{
            	log.debug("old window expired, new window");
               	spawnCount = 0;
               	firstSpawn = now;
            }
        }else{
        	log.debug("new window");
           	firstSpawn = now;
            spawnCount++;
        }
        if(log.isDebugEnabled())
        	log.debug("Restart Protect: now: "+now+" firstSpawn: "+firstSpawn+" spawnCount:"+spawnCount);
        return false;
    }

    public Thread getThread()
    {
        return thread;
    }

    /**
     * Counts down timeout seconds, one per second, while the watched runner's running flag stays
     * true, and logs the watched thread's stack if the count reaches zero; a cleared flag abandons
     * the count without logging. It then waits for the flag to be set again and starts a new
     * count, so a runner that stays running is reported every timeout seconds. The outer loop
     * never ends.
     */
    public class LoopWatcher implements Runnable
    {
    	private final RestartableRunner watched;
    	private final long timeout;
    	public LoopWatcher(RestartableRunner watched, long timeoutInSeconds) {
			this.watched = watched;
			this.timeout = timeoutInSeconds;
		}
		public void run() {
        	log.debug("Started monitoring");
        	while(true){
	        	long currTime = timeout;
	        	boolean interrupted = false;
	        	while(currTime > 0 && !interrupted){
	            	interrupted = !watched.running;
	            	if(interrupted){
	            		log.debug("Monitored thread finished.");
	            	}else{
	            		try {
							Thread.sleep(1000L);
							currTime--;
						} catch (InterruptedException e) {
		            		interrupted = true;
			            	log.debug("LoopWatcher Interrupted, restarting.");
						}
	            	}
	        	}
	        	if(currTime <= 0){
	        		String msg = "";
	        		StackTraceElement[] stack = watched.getThread().getStackTrace();
	        		for(int i=0; i < stack.length; i++){
	        			msg += stack[i]+"\n";
	        		}
	        		log.warn("Monitored thread seems to have been running too long.  Stack Trace:\n"+msg);
	        	}
	        	while(!watched.running){
	            	try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
		            	break;
					}
	        	}
	           	log.debug("Restarted monitoring.");
        	}
		}
    }
}
