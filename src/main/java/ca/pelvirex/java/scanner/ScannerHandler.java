/*
 * Base class for listeners driven by ClassScanner: onEvent turns its StartEvent and FinishEvent
 * into onScanStart and onScanEnd, and for each StateEvent passes the scanned class to handle only
 * when canHandle accepts it. The default canHandle rejects @Ignore classes, then applies the
 * filters a subclass set through acceptAnnotation, acceptDescendants, filterAbstract and
 * filterInterface; every configured filter must pass. Equality is by class name, which
 * ClassScanner.addHandler uses to keep one handler per class.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.FinishEvent;
import ca.pelvirex.java.notify.event.StartEvent;
import ca.pelvirex.java.notify.event.StateEvent;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.ClassSpecification;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ScannerHandler implements Listener {

    /** Class logger */
    private static final Logger log = Logger.getLogger(ScannerHandler.class);

    /**
     * Evaluates to "ScannerHandler", the tag under which handler class names are stored as
     * resource values.
     */
    public static final String HANDLER_KEY = ScannerHandler.class.getSimpleName();

    private final List<Class<? extends Annotation>> annotationFilters = new ArrayList<Class<? extends Annotation>>();

    private boolean _filterAbstract;

    private boolean _filterInterface;

    /**
     * Only one ancestor is kept; a second acceptDescendants call replaces the first.
     */
    private Class<?> acceptDescendants;

    protected void acceptAnnotation(Class<? extends Annotation> annotation) {
        annotationFilters.add(annotation);
    }

    protected void acceptDescendants(Class<?> ofClass) {
        acceptDescendants = ofClass;
    }

    public void onScanStart() {

    }

    public void onScanEnd() {

    }

    public boolean canHandle(Class<?> found) {
        if (found.isAnnotationPresent(ClassSpecification.Ignore.class)) {
            log.debug("Ignoring: " + found.getName() + " as has @Ignore.");
            return false;
        }
        // Annotation filters are alternatives: any one listed annotation being present is enough.
        if (!annotationFilters.isEmpty()) {
            boolean hasAnnotation = false;
            for (Class<? extends Annotation> annClass : annotationFilters) {
                if (found.isAnnotationPresent(annClass)) {
                    hasAnnotation = true;
                    break;
                }
            }
            if (!hasAnnotation) {
                return false;
            }
        }
        if (acceptDescendants != null) {
            // Passes if the class extends or implements the given type, so either a class or an
            // interface can be given.
            if (!ReflectionCache.getCache(found).eventuallyExtends(acceptDescendants)
                    && !ReflectionCache.getCache(found).eventuallyImplements(acceptDescendants)) {
                return false;
            }
        }
        if (_filterAbstract) {
            if (Modifier.isAbstract(found.getModifiers())) {
                return false;
            }
        }
        if (_filterInterface) {
            if (Modifier.isInterface(found.getModifiers())) {
                return false;
            }
        }
        return true;
    }

    protected void filterAbstract() {
        _filterAbstract=true;
    }

    protected void filterInterface() {
        _filterInterface=true;
    }

    public abstract void handle(Class<?> found) throws Exception;

    @Override
    public boolean onEvent(Object notifier, Event event) {
        if (notifier instanceof ClassScanner) {
            if (event instanceof StartEvent) {
                onScanStart();
            } else if (event instanceof FinishEvent) {
                onScanEnd();
            } else if (event instanceof StateEvent) {
                StateEvent evt = (StateEvent) event;
                Class<?> scanned = (Class<?>) evt.payload;

                // Any Throwable from canHandle or handle is printed and swallowed, so one bad
                // class does not stop delivery to this or later handlers.
                try {
                    if (canHandle(scanned)) {
                        handle(scanned);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            log.debug("Unhandled event: " + event + " from: " + notifier);
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances of the same class compare equal whatever their state.
        return getClass().getName().equals(obj.getClass().getName());
    }

    protected boolean isFinalImplOf(Class<?> given, Class<?> interfaceClass) {
        // Unlike isFinalOf, this accepts only through implemented interfaces; both reject abstract
        // classes and interfaces.
        return ReflectionCache.getCache(given).eventuallyImplements(interfaceClass)
                && !Modifier.isAbstract(given.getModifiers()) && !given.isInterface();
    }

    protected boolean isFinalOf(Class<?> given, Class<?> mustExtend) {
        return ReflectionCache.getCache(given).eventuallyExtends(mustExtend) && !Modifier.isAbstract(given.getModifiers()) && !given.isInterface();
    }
}
