/*
 * Scan handler that logs each scanned class passing the base filters by kind (annotation,
 * interface, abstract class or class), counts them, and logs the total and elapsed milliseconds
 * when the scan finishes.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.log.LogManager;

import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

public class DebugHandler extends ScannerHandler {

    /** Class logger. */
    private static final Logger log = LogManager.declareLogger();

    private int count;

    private long startTime;

    @Override
    public void handle(Class<?> found) throws Exception {
        log.debug("Scanned " + (found.isAnnotation() ? "annotation"
                : found.isInterface() ? "interface"
                        : (Modifier.isAbstract(found.getModifiers()) ? "abstract " : "") + "class") + ": "
                + found.getName());
        count++;
    }

    @Override
    public void onScanEnd() {
        log.info("Scanned: " + count + " classes in: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public void onScanStart() {
        // Resetting here gives per-pass totals when scan() runs more than once.
        count= 0;
        startTime = System.currentTimeMillis();
        log.info("Started scan");
    }

}
