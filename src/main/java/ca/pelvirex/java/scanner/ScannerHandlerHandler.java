/*
 * Scan handler that instantiates each concrete ScannerHandler subclass it meets, keeps the
 * instances in a list and records the class name under HANDLER_KEY, which ClassScanner.scan reads
 * back to build its second-pass handlers.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScannerHandlerHandler extends ScannerHandler {

  private static final Logger log = Logger.getLogger(ScannerHandlerHandler.class);

  /**
   * Never cleared, so instances from every pass accumulate.
   */
  private List<ScannerHandler> handlers = new ArrayList<ScannerHandler>();

  @Override
  public boolean canHandle(Class<?> found) {
    return isFinalOf(found, ScannerHandler.class);
  }

  @Override
  public void handle(Class<?> found) throws Exception {
    ScannerHandler handler = (ScannerHandler) ReflectionCache.getCache(found).construct(true);
    handlers.add(handler);
    ResourceValue.add(ScannerHandler.HANDLER_KEY, found.getName());
    log.info("Discovered handler: " + found.getName());
  }

  public List<ScannerHandler> getHandlers() {
    return handlers;
  }
}
