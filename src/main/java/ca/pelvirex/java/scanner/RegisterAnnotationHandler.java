/*
 * Scan handler that records, for each concrete class, every @Register-annotated class or interface
 * found above it, adding one ResourceValue per tag with the concrete class's name as value.
 * canHandle collects those types into regClasses and handle then reads that list, so the two must
 * run back to back on the same class, as ScannerHandler.onEvent does.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.resource.ResourceValue;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RegisterAnnotationHandler extends ScannerHandler {

    /** Class logger */
    private static final Logger log = Logger.getLogger(RegisterAnnotationHandler.class);

    /**
     * Per-class state filled by canHandle and read by handle; it is rebuilt for each offered
     * class.
     */
    private final List<Class<?>> regClasses = new ArrayList<Class<?>>();

    /**
     * Tags already logged at info level, so each tag is announced once per instance though it is
     * stored for every implementation.
     */
    private final List<String> notified = new ArrayList<String>();

    @Override
    public boolean canHandle(Class<?> found) {
        regClasses.clear();
        if (Modifier.isAbstract(found.getModifiers())) {
            log.debug("Not registered, is abstract: " + found.getName());
            return false;
        }
        if (Modifier.isInterface(found.getModifiers())) {
            log.debug("Not registered, is interface: " + found.getName());
            return false;
        }
        // Walks up to, but not including, Object. @Deregister stops the walk before its interfaces are tested.
        for (Class<?> curr = found; curr != Object.class; curr = curr.getSuperclass()) {

            if (curr.isAnnotationPresent(Deregister.class)) {
                // Class and ancestors forbid registration.
                log.info("Not registering: " + curr.getName() + " due to @Deregister");
                break;
            }
            // Interfaces, and the interfaces they extend, are tested before the class's own
            // @Register, so they come first in regClasses; a type reached by two routes may appear
            // twice.
            testInterfaces(curr.getInterfaces(), regClasses);
            if (curr.isAnnotationPresent(Register.class)) {
                regClasses.add(curr);
                log.debug("Found registered class: " + curr.getName() + ":" + curr.getAnnotation(Register.class).value());
            } else {
                log.debug("Not registered: " + curr.getName());
            }
        }
        if (log.isDebugEnabled()) {
            if (regClasses.isEmpty()) {
                log.debug("Is not registered: " + found.getName());
            }
        }
        // True for every concrete class even if nothing was registered; handle then loops over an
        // empty list.
        return true;
    }

    private void testInterfaces(Class<?>[] ifs, List<Class<?>> registered) {
        for (int i = 0; i < ifs.length; i++) {
            Class<?> currIF = ifs[i];
            if (currIF.isAnnotationPresent(Register.class)) {
                log.debug("is registered: " + currIF.getName());
                registered.add(currIF);
            } else {
                log.debug("not registered: " + currIF.getName());
            }
            testInterfaces(currIF.getInterfaces(), registered);
        }

    }

    @Override
    public void handle(Class<?> found) throws Exception {
        for (Class<?> curr : regClasses) {
            String tag = curr.getAnnotation(Register.class).value();
            // An empty value falls back to the simple name: @Register("") on interface com.x.Svc
            // gives tag "Svc", while @Register("svc") gives "svc".
            if (tag.length() == 0) {
                tag = curr.getSimpleName();
            }
            if (tag.equals("PathHandler")) {
                log.debug("break");
            }
            ResourceValue.add(tag, found.getName());
            if (!notified.contains(tag)) {
                log.info("Discovered registered implementation: " + tag + ":" + found.getName() + " (as specified in: "
                        + curr.getName() + ")");
                notified.add(tag);
            }
        }
    }
}
