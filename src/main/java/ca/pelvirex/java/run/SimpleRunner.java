/*
 * Executes an external command: start() launches it through Runtime.exec and sets up its streams,
 * waitFor() consumes output and waits for the exit code, and run() wraps the two with the
 * listener's onStart and onFinish. When output is wanted, the thread in waitFor polls about every
 * 500 ms. It passes complete lines from stdout and then stderr to the subclass hooks, the
 * listener, the console and the captured text, and keeps recent stderr lines for failure messages.
 * A time limit is enforced by ExpireCheckThread when waitFor blocks, or by hasExpired checks in
 * the polling loop. kill() and stop() may run on other threads; they destroy the process, detach p
 * and set killed so the polling loop ends.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs an external command through Runtime.exec. Without a listener, capture or verbose, it drops
 * the output and waits on the process. Otherwise it polls and reads stdout and stderr line by line.
 */
public class SimpleRunner
{
	private static final Logger log = Logger.getLogger(SimpleRunner.class);
    /**
     * The oldest line is dropped only when the size is above 100 before an add, so the list holds
     * at most 101 lines: 101 becomes 100, then the add brings it back to 101.
     */
    private static final int MAX_SAVED_ERROR_LINES = 100;
    /**
     * Serves both as the mark limit and as the scan limit in lineReady, so reset() stays valid
     * after the longest scan.
     */
    private static final int MAX_PARTIAL_LINE = 64 * 1024;
    protected transient String[] cmd;
    private transient boolean captureOuts = false;
    private transient String output;
    private transient boolean verbose = false;
    private transient Process p;
	private transient boolean quiet;
	private transient boolean killed;
	private transient boolean sim;
    private transient Exception throwOnKill;
    private BufferedReader ein;
    private BufferedReader in;
    /**
     * When non-empty it becomes the child's entire environment, because a non-null envp array
     * replaces the inherited one rather than adding to it.
     */
    private final Map<String, String> envMap = new HashMap<String, String>();
    private File workingDir = null;
    private RunListener listener;
    private final List<String> errors = new ArrayList<String>();
    /**
     * Milliseconds measured from the end of start(); 0, the default, means no limit.
     */
    private long maxTime;
    /**
     * Zero until start() runs, and hasExpired treats zero as not expired.
     */
    private long startTime;
    private ExpireCheckThread timerThread;

    public SimpleRunner(String[] cmd)
    {
        this.cmd = cmd;
        // Debug logging turns verbose on by default, which sends waitFor down the polling path.
        this.verbose = log.isDebugEnabled();
    }

    public SimpleRunner(List<String> cmdList)
    {
        this(listToArray(cmdList));
    }

    public SimpleRunner(String cmd)
    {
        // Splits on each single space, so quoted arguments are not kept together, and "a  b" gives
        // three arguments: "a", "" and "b".
        this(cmd.split(" "));
    }

    public void captureOutput(){
        this.captureOuts = true;
    }

	public void simulate(){
		this.sim = true;
	}

    protected static String[] listToArray(List<String> cmdList) {
        String[] cmd = new String[cmdList.size()];
        for(int i=0; i < cmdList.size(); i++){
            cmd[i] = cmdList.get(i);
        }
        return cmd;
    }

    /**
     *
     * @return The process return code
     * @throws IOException
     * @throws InterruptedException
     */
    public int run() throws IOException, InterruptedException
    {
		// Simulation only logs the command and reports exit 0; no process starts and the listener
		// gets no calls.
		if (this.sim){
            log.info("Would exec: " + TextUtil.arrayToString(cmd));
			return 0;
		}
        start();
        // onStart runs after exec has returned, so the process is already running.
        if (listener != null)
            listener.onStart(this);
        int exit = waitFor();
        if (listener != null)
            listener.onFinish(this, exit);
        return exit;
    }

    /**
     * @return The process return code
     * @throws IOException
     * @throws InterruptedException
     */
    public int exec() throws IOException, InterruptedException
    {
        return run();
    }

    public void execAssert() throws IOException, InterruptedException
    {
        runAssert();
    }

    public void addEnvironment(String name, String value){
        envMap.put(name, value);
    }

    /**
     * Starts the command running
     * @return The running process
     * @throws IOException
     */
    public Process start() throws IOException
    {
		if (this.sim){
            log.info("Would exec: " + TextUtil.arrayToString(cmd));
			return null;
		}
        if(!quiet)
        	log.info("Running: " + TextUtil.arrayToString(cmd));
        String[] envp = null;
        // Each entry becomes one "name=value" string, in the map's iteration order.
        if(!envMap.isEmpty()){
            envp = new String[envMap.size()];
            int i = 0;
            for(String key : envMap.keySet()){
                envp[i] = key+"="+envMap.get(key);
                i++;
            }
        }

        if(workingDir != null){
            p = Runtime.getRuntime().exec(cmd, envp, workingDir);
        }else{
            p = Runtime.getRuntime().exec(cmd, envp);
        }
        // Polling mode is chosen when any of listener, capture or verbose is set. It resets the
        // captured text, and killed is reset only on this path.
        if (this.listener != null || this.captureOuts || verbose){
            this.output = "";
            in = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            ein = new BufferedReader(
                new InputStreamReader(p.getErrorStream()));
            killed = false;
        }else{
            // Nobody asked for the output: it is read and dropped, so a full pipe never blocks
            // the child.
            discard(p.getInputStream());
            discard(p.getErrorStream());
        }
        // Starts the clock for hasExpired only once exec has succeeded.
        startTime = System.currentTimeMillis();
        return p;
    }

    /**
     * Reads the stream to its end on a daemon thread and throws the bytes away, so the thread
     * cannot keep the JVM alive.
     */
    private static void discard(final InputStream stream) {
        Thread reader = new Thread(() -> {
            try {
                // Returns at end of stream; closing the stream in close() ends a read in progress
                // with the IOException ignored below.
                stream.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // Closed once the run is over.
            }
        }, "discard output");
        reader.setDaemon(true);
        reader.start();
    }

    public SimpleRunner setWorkingDir(File dir) {
        this.workingDir = dir;
        return this;
    }

    /**
     * Waits for this runner to finish
     * @return the return code of the process
     * @throws IOException
     * @throws InterruptedException
     */
    public int waitFor() throws IOException, InterruptedException
    {
    	int exit = 0;
    	try {
	        // Mirrors the test in start(): the readers exist only if a listener, capture or
	        // verbose was set before start() ran.
	        if (!this.captureOuts && !verbose && (this.listener == null)){
	        	timerThread = null;
	        	// The checker starts itself in its constructor, and only for a positive limit.
	        	if(this.maxTime > 0){
	        		timerThread = new ExpireCheckThread();
	        	}
	            exit = p.waitFor();
	        	// A checker that has expired has already stopped; otherwise finish() sets its flag
	        	// and the interrupt wakes it from its sleep to see it.
	        	if(timerThread != null && !timerThread.expired){
	        		timerThread.finish();
	        		timerThread.interrupt();
	        	}
	        }else{
	            // kill() and stop() may detach p from another thread while this loop runs.
	            Process proc = p;
	            // The wait below is on the same Process object that kill() and stop() notify, so
	            // their notifyAll ends it early even after p has been set to null.
	            try {
	                while (!killed) {
	                	// Expiry only marks this pass as the last; the process is destroyed by
	                	// close() in the outer finally, and the expiry check after it throws.
	                	if(hasExpired()){
	                		killed = true;
	                	}
	                    shuffle(in, ein);
	                    try {
	                        // exitValue throws IllegalThreadStateException while the process runs;
	                        // the loop then waits up to 500 ms or until notified, and goes round
	                        // again.
	                        exit = proc.exitValue();
                            break;
	                    } catch(IllegalThreadStateException e){
	                    	synchronized(proc){
		                    	proc.wait(500L);
	                    	}
	                    }
	                }
	                // A kill() ends the loop; the killed process still reports its own exit code.
	                if (killed && !hasExpired() && proc.waitFor(5, TimeUnit.SECONDS)) {
	                    exit = proc.exitValue();
	                }
	                // Collects the lines that arrived after the last pass; once the process has
	                // ended, lineReady accepts any buffered text, including a final partial line.
	                shuffle(in, ein);
	            } finally {
	                in.close();
	                ein.close();
	                in = null;
	                ein = null;
	            }
	        }
	    }finally{
	    	// Runs on every path: it closes the process streams, which also ends any discard
	    	// threads, and destroys p unless it has been detached.
	    	close();
	    }
    	// Checked before p is cleared and before throwOnKill, so an expired run always reports the
    	// time limit even if killAndThrow was also called.
    	if(hasExpired()){
    		throw new KilledException("Maximum time of: " + maxTime + " has expired.  Process did not finish.");
    	}
        // After this, isRunning() is false and getProcess() throws.
        this.p = null;
        if (this.throwOnKill != null){
            throw new KilledException("thrown on kill", this.throwOnKill);
        }
        // The hook receives stdout and stderr together. They are appended per polling pass, stdout
        // first, so the exact order between the two streams is not kept.
        if (captureOuts  && output.length()>0)
        {
            parseCaptured(output);
        }
        return exit;
    }

    /**
     * For callers who started the process with start(); the failure message is built as in
     * runAssert.
     */
    public void waitForAssert() throws IOException, InterruptedException
    {
        int exit = waitFor();
        if (exit != 0)
        {
            String msg = "";
            for (String error : errors) {
                msg += "\t" + error + "\n";
            }
            throw new IOException("Process: " + TextUtil.arrayToString(cmd) + " exited with: " + exit +
                "\nLast errors were:\n"+msg);
        }
    }

    public void close(){
    	SimpleRunner.closeStreams(p);
    	// kill() and stop() may already have detached the process.
    	if(p != null)
    		p.destroy();
    }

    /**
     * Closes all streams of the given process.
     */
    public static void closeStreams(Process p) {
        if(p == null)
            return;
    	closeQuietly(p.getErrorStream());
        closeQuietly(p.getInputStream());
        closeQuietly(p.getOutputStream());
    }

    /**
     * Closes the InputStream without throwing exception to caller.
     *
     * @param aStream
     *            InputStream to close
     */
    private static void closeQuietly(final InputStream aStream) {
        if (aStream == null) {
            return;
        }

        try {
            aStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the OutputStream without throwing exception to caller.
     *
     * @param aStream
     *            OutputStream to close
     */
    private static void closeQuietly(final OutputStream aStream) {
        if (aStream == null) {
            return;
        }
        try {
            aStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With startTime 1000 and maxTime 500, it reports expiry only once the clock passes 1500,
     * because the comparison is strict.
     */
    private boolean hasExpired(){
    	if(maxTime == 0){
    		return false;
    	}
    	if(startTime == 0){
    		return false;
    	}
    	return System.currentTimeMillis() > (startTime + maxTime);
    }

    protected void parseCaptured(String output) {
    }

    /**
     * Uses exitValue's exception as the running probe; false before start() and after waitFor()
     * has cleared p.
     */
    public boolean isRunning(){
        if (p == null)
            return false;

        try
        {
            p.exitValue();
        }
        catch (IllegalThreadStateException e)
        {
            return true;
        }

        return false;
	}

    /**
     * True when a whole line has arrived, or the process has ended, so that readLine returns at
     * once: a partial line, such as a prompt, waits for its end and never blocks the loop. A line
     * longer than MAX_PARTIAL_LINE is still being written, and readLine takes it as it arrives.
     */
    private boolean lineReady(BufferedReader reader) throws IOException {
        if (!reader.ready())
            return false;
        if (!isRunning())
            return true;
        // Mark and reset leave every peeked character in the reader for the next readLine.
        reader.mark(MAX_PARTIAL_LINE);
        try {
            // Reading only while ready() holds takes characters that are already available, so the
            // scan never blocks.
            for (int read = 0; reader.ready(); read++) {
                if (read == MAX_PARTIAL_LINE)
                    return true;
                int c = reader.read();
                // readLine also ends a line at a lone \r, so either character marks a complete
                // line.
                if (c == '\n' || c == '\r')
                    return true;
            }
            return false;
        } finally {
            reader.reset();
        }
    }

    /**
     * Each loop stops as soon as no whole line is waiting, so a pass handles only what has
     * already arrived.
     */
    private void shuffle(BufferedReader in, BufferedReader ein) throws IOException {
        //Check for output
        String line = "";
        // Each pass drains stdout completely before it turns to stderr.
        while (lineReady(in)) {
            line = in.readLine();
            if (line.contains("\r"))
            {
                // Keep only the text after the first \r
                line = line.substring(line.indexOf("\r") + 1);
            }

            // Notify listener
            onReadLine(line);

            if (this.verbose)
                System.out.println(line);

            if (this.listener != null){
                this.listener.onReadLine(this, RunListener.Source.STD_OUT, line);
            }
            if (this.captureOuts)
            {
                output += line + "\n";
            }
        }
        while (lineReady(ein)) {
            line = ein.readLine();
            if (line.contains("\r"))
            {
                // Keep only the text after the first \r
                line = line.substring(line.indexOf("\r") + 1);
            }
            if(errors.size() > MAX_SAVED_ERROR_LINES)
                errors.remove(0);
            errors.add(line);

            // Notify listener
            onReadErrorLine(line);

            if(this.verbose)
                System.err.println(line);

            if (this.listener != null){
                this.listener.onReadLine(this, RunListener.Source.STD_ERR, line);
            }
            if (this.captureOuts)
            {
                output += line + "\n";
            }
        }
    }

    /**
     * Hook for subclasses, called for each stderr line after it is saved in errors and before the
     * echo and the listener.
     */
    protected void onReadErrorLine(String line) {
    }

    /**
     * Hook for subclasses, called for each stdout line before the echo, the listener and the
     * capture.
     */
    protected void onReadLine(String line) {
    }

    public void runAssert() throws IOException, InterruptedException
    {
        // Goes through run(), so in simulation it sees exit 0 and never throws.
        int exit = run();
        if (exit != 0)
        {
            String msg = "";
            for (String error : errors) {
                msg += "\t" + error + "\n";
            }
            throw new IOException("Process: " + TextUtil.arrayToString(cmd) + " exited with: " + exit +
                "\nLast errors were:\n"+msg);
        }
    }

    public String getCapturedOutput()
    {
        // The text holds both streams and grows while waitFor runs, so it is complete only after
        // waitFor has returned.
        if (!this.captureOuts)
        {
            throw new IllegalStateException("Tried to get ouput without first calling setCaptureOutput()");
        }
        return output;
    }

    public SimpleRunner setVerbose()
    {
        verbose = true;
        return this;
    }
/**
 * Stops a process that was previously set to run in the background.
 */
	public void stop()
	{
		// Does nothing unless the process is running. After destroy it waits 1 s, then checks
		// exitValue up to five times, 1 s apart, so it gives up about 6 s after the destroy.
		if(isRunning()){
			p.destroy();
            try { Thread.sleep(1000L); } catch (InterruptedException e) { }
            int count = 0;
            while(count < 5)
            {
				 try{
					if(p != null)
						p.exitValue();
					log.info("Stopped");
				 } catch (IllegalThreadStateException e){
					   try
					   {
						   Thread.sleep(1000L);
					   }catch(InterruptedException e1){
					   }
					   count ++;
					   continue;
				 }
				 break;
             }
			 synchronized(p){
				 p.notifyAll();
			 }

             // Detaching p and setting killed lets the polling loop in waitFor end even though the
             // process has not exited.
             if(count >= 5){
                log.warn("Process did not finish within 5s.  Marking as killed and detaching.");
                p = null;
                killed = true;
             }

		}
    }

    /**
     * Expects p to be set, that is between start() and the end of waitFor(). The notifyAll wakes
     * the polling wait at once.
     */
    public void kill(){
        p.destroy();
		synchronized(p){
			p.notifyAll();
		}
		log.warn("Forcefully killed.");
        // Once p is detached, close() no longer destroys it, and waitFor's loop ends through
        // killed and then waits up to 5 s for the exit code.
        p = null;
        killed = true;
    }

    /**
     * waitFor() then throws a KilledException whose cause is this exception, unless the time limit
     * has expired first.
     */
    public void killAndThrow(Exception e){
        this.throwOnKill = e;
        kill();
    }

	public String getCommandString(){
		return TextUtil.arrayToString(cmd);
	}

	public SimpleRunner setQuiet(boolean quiet)
	{
		this.quiet = quiet;
        return this;
	}

    public Process getProcess() throws IllegalStateException
    {
        if(p== null){
            throw new IllegalStateException("Not started");
        }
        return p;
    }

    /**
     * Sets only the listener. It selects polling mode, but unlike captureOutput() it keeps no
     * text.
     */
    public void captureOutput(RunListener listener) {
        this.listener = listener;
    }

    /**
     * Read by start() and waitFor(), so it must be set before waitFor() runs.
     */
    public SimpleRunner setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    	return this;
    }

    /**
     * onReadLine is called on the thread inside waitFor(); onStart and onFinish are called only
     * through run(), not when start() and waitFor() are called directly.
     */
    public static interface RunListener {

        public static enum Source {
            STD_ERR, STD_OUT
        }

        public void onStart(SimpleRunner simpleRunner);
        public void onReadLine(SimpleRunner simpleRunner, Source source, String line);
        public void onFinish(SimpleRunner simpleRunner, int exit);

    }

    public static class RunListenerAdaptor implements SimpleRunner.RunListener {

        public void onStart(SimpleRunner simpleRunner) {
        }

        public void onReadLine(SimpleRunner simpleRunner, Source source, String line) {
        }

        public void onFinish(SimpleRunner simpleRunner, int exit) {
        }
    }

    public static class ReadLineEvent extends Event {

        public final RunListener.Source source;
        public final String line;

        public ReadLineEvent(RunListener.Source source, String line) {
            this.source = source;
            this.line = line;
        }
    }

    /**
     * Used only by the blocking path of waitFor(). It checks hasExpired every 500 ms, and on
     * expiry destroys the process so that p.waitFor() returns.
     */
    public class ExpireCheckThread extends Thread {
		public boolean finished;
		public boolean expired = false;
		public ExpireCheckThread() {
			super("expire-checker");
			this.setDaemon(true);
			this.start();
		}
		public void run(){
			finished = false;
			while(!finished){
				if(!hasExpired()){
					synchronized(this){
						try {
							// The interrupt from waitFor() wakes it early so it sees finished.
							Thread.sleep(500L);
						} catch (InterruptedException e) {
						}
					}
				}else{
					// The flag lets waitFor() skip finish() and interrupt for a checker that has
					// already stopped.
					expired = true;
					if(p != null)
						p.destroy();
					break;
				}
			}
		}
		public void finish() {
			this.finished = true;
		}
	}

    /**
     * Unchecked, so it passes through waitFor's declared IOException and InterruptedException.
     */
    public class KilledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public KilledException(String message, Exception cause) {
            super(message, cause);
        }

        public KilledException(String message) {
            super(message);
        }
    }
}
