/*
 * Counts every class the scanner hands to handle and prints the total when the scan ends, where
 * LaunchTest reads it.
 */
package ca.pelvirex.java.scanner;

/**
 * A handler named with -h: says how many classes it was shown.
 */
public class CountingHandler extends ScannerHandler {
	private int count;

	@Override
	public void handle(Class<?> found) {
		count++;
	}

	@Override
	public void onScanEnd() {
		System.out.println("counted " + count + " classes");
	}
}
