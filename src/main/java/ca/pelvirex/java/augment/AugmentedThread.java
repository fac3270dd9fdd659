/*
 * Thread subclass that carries a per-thread map of named objects. The static helpers resolve the
 * current thread and throw IllegalThreadStateException when it is not an AugmentedThread, so code
 * running inside run can store and read values by name. run executes the wrapped Runnable, records
 * any Throwable instead of propagating it, and then runs the registered finishers in the order
 * they were added.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.util.StackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Augment threads with local objects.
 *
 */
public class AugmentedThread extends Thread {
	private static final Logger log = Logger.getLogger(AugmentedThread.class);
	/**
	 * Shared counter that gives unnamed threads the names Augmented-0, Augmented-1 and so on.
	 */
	private static int count = 0;
	
	private final Map<String, Object> augments = new HashMap<String, Object>();
	private Runnable runnable;
	protected Throwable error;
	/**
	 * A line of the construction-time stack as picked by StackUtil, shown by toString.
	 */
	private String constructed;
	private final List<Runnable> finishers = new ArrayList<Runnable>();
	
	public AugmentedThread(Runnable runnable) {
		super("Augmented-" + count++);
		this.runnable = runnable;
		constructed = StackUtil.getStackLine(new RuntimeException(), 2);
	}
	
	public AugmentedThread(Runnable runnable, String name) {
		super(name);
		this.runnable = runnable;
		constructed = StackUtil.getStackLine(new RuntimeException(), 2);
	}
	
	public AugmentedThread() {
	}
	
	private Map<String, Object> _getAugments(){
		return augments;
	}
	
	public static Map<String, Object> getAugments(){
		return currentThread()._getAugments();
	}
	
	protected Object _getAugment(String name) {
		if (name == null)
			return null;
		
		return augments.get(name);
	}
	
	public static Object getAugment(String name) {
		Object obj = currentThread()._getAugment(name);
		// Both a missing name and a name stored with a null value throw here, since get returns
		// null in either case.
		if (obj == null)
			throw new IllegalThreadStateException("No augment named: " + name + ".  Validate the name or add it before call");
		
		return obj;
	}
	
	public static boolean hasAugment(String name) {
		return getAugments().containsKey(name);
	}
	
	public static AugmentedThread currentThread() throws IllegalThreadStateException {
		Thread curr = Thread.currentThread();
		if (!(curr instanceof AugmentedThread))
			throw new IllegalThreadStateException("Current thread is not an AugmentedThread.  is:" + curr.getClass().getName());
		
		return (AugmentedThread) curr;
	}

	public static void augment(String name, Object obj) {
		currentThread().addAugment(name, obj, null);
	}
	
	public static void augment(String name, Object obj, Runnable finisher) {
		currentThread().addAugment(name, obj, finisher);
	}
	
	public void addAugment(String name, Object obj) {
		addAugment(name, obj, null);
	}
	
	/**
	 * Storing a new object under an existing name replaces the value but keeps any finisher added
	 * earlier; finishers only accumulate.
	 */
	public void addAugment(String name, Object obj, Runnable finisher) {
		augments.put(name, obj);
		if (finisher != null)
			finishers.add(finisher);
	}

	@Override
	public void run() {
		try {
			runnable.run();
		}catch (Throwable t) {
			log.warn("Error during run", t);
			error = t;
		}finally {
			// Finishers run even when the Runnable throws, but a finisher that throws stops the
			// remaining ones and escapes run.
			for (Runnable finisher : finishers)
				finisher.run();
		}
		log.debug("/run()");
	}
	
	public boolean hadError(){
		return error != null;
	}
	
	public Throwable getError() {
		return error;
	}

	public static void forget(String ... keys) {
		currentThread()._forget(keys);
	}
	
	protected void _forget(String ... keys) {
		for (String key : keys) {
			augments.remove(key);
		}
	}

	public static Object getAugment(String name, Object defaultVal) {
		return currentThread()._getAugment(name, defaultVal);
	}
	
	private Object _getAugment(String name, Object defaultVal) {
		try {
			// Returns defaultVal when the name is absent or maps to null, because getAugment
			// throws IllegalThreadStateException in both cases.
			return getAugment(name);
		}catch (IllegalThreadStateException e ) {
			// ignore not found -- return the default value;
		}
		return defaultVal;
	}
	
	@Override
	public String toString() {
		return "constructed: " + constructed;
	}

	public static boolean isAugmentedThread() {
		Thread curr= Thread.currentThread();
		if (curr instanceof AugmentedThread)
			return true;
		
		return false;
	}
}
