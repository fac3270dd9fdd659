/*
 * Finds compiled classes by walking directory trees of .class files, turning each relative path
 * into a fully qualified name, loading it through this class's own loader and broadcasting it as a
 * StateEvent to every handler, between a StartEvent and a FinishEvent. scan() runs that walk
 * twice: in the first pass a ScannerHandlerHandler records handler class names under HANDLER_KEY,
 * then those names are read back, instantiated and used with the finder and a
 * RegisterAnnotationHandler for the second pass. Directories come from addScanPath, or default to
 * build/java then build; main wires this up from the -b and -h options.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.FinishEvent;
import ca.pelvirex.java.notify.event.StartEvent;
import ca.pelvirex.java.notify.event.StateEvent;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassScanner {

    /** Class logger. */
    private static final Logger log = LogManager.declareLogger();

    /**
     * Stays null until addScanPath is first called; null makes doScan fall back to the default
     * build directories.
     */
    private List<File> paths;

    private final List<ScannerHandler> handlers = new ArrayList<ScannerHandler>();

    /**
     * Counts ClassNotFoundException misses over every scanDir call made by this instance; it is
     * never reset, so a later report includes earlier passes and directories.
     */
    private transient int classNotFounds = 0;

    public static void main(String[] args) {

        ClassScanner scanner = new ClassScanner();
        File buildDir = null;
        for (int i = 0; i < args.length; i++) {
            // -b takes the next argument as the directory to scan; a missing or non-directory
            // value exits with status -1.
            if ("-b".equals(args[i])) {
                i++;
                if (i >= args.length) {
                    System.err.println("Expected argument to -b");
                    System.exit(-1);
                }
                buildDir = new File(args[i]);
                if (!buildDir.isDirectory()) {
                    System.err.println("Expected directory for -b: " + args[i]);
                    System.exit(-1);
                }
                System.out.println("Will scan build directory: " + args[i]);
            } else if ("-h".equals(args[i])) {
                // -h takes the next argument as a list of handler class names, split by
                // TextUtil.csvToArray, each created through its public no-argument constructor;
                // any failure exits.
                i++;
                if (i >= args.length) {
                    System.err.println("Expected argument to -h");
                    System.exit(-1);
                }
                String[] handlerStrs = TextUtil.csvToArray(args[i]);
                for (int j = 0; j < handlerStrs.length; j++) {
                    try {
                        Class<?> handlerClass = Class.forName(handlerStrs[j]);
                        // These handlers go straight into the list, bypassing addHandler's
                        // duplicate and @Deprecated checks.
                        scanner.handlers.add((ScannerHandler) handlerClass.getConstructor().newInstance());
                    } catch (Exception e) {
                        System.err.println("Error adding handler: " + handlerStrs[j]);
                        e.printStackTrace(System.err);
                        System.exit(-1);
                    }
                }
            } else {
                System.out.println("Scans for classes, informing handlers.");
            }

        }
        if (scanner.handlers.isEmpty()) {
            System.out.println("No handlers given, adding debug handler.");
            scanner.handlers.add(new DebugHandler());
        }

        if (buildDir != null) {
            scanner.addScanPath(buildDir);
        }
        try {
            scanner.scan();
        } catch (Exception e) {
            System.out.println("Error scanning");
            e.printStackTrace(System.err);
        }
    }

    public void addHandler(ScannerHandler handler) {
        if (!handlers.contains(handler)) {
            // Duplicates are decided by ScannerHandler.equals, which compares class names, so at
            // most one handler per class is kept and the first one added wins; classes marked
            // @Deprecated are skipped.
            if (handler.getClass().getAnnotation(Deprecated.class) == null) {
                handlers.add(handler);
            } else {
                log.warn("Omitting deprecated scan handler: " + handler.getClass().getName());
            }
        }
    }

    public void scan() throws Exception {
        List<ResourceValue> vs = ResourceValue.loadRegisteredValues(ScannerHandler.HANDLER_KEY);
        if (vs.isEmpty()) {
            log.warn("No known scan handlers");
        } else {
            String msg = "";
            for (ResourceValue val : vs) {
                msg += "\t" + val.value + " (" + val.src + ")\n";
            }
            log.info(vs.size() + " known handlers in resources\n" + msg);
        }

        log.info("Discovering handlers...");
        ScannerHandlerHandler finder = new ScannerHandlerHandler();
        addHandler(finder);
        // First pass: handlers added before scan() plus the finder, which records each concrete
        // ScannerHandler subclass it sees under HANDLER_KEY.
        doScan();
        // Because of this clear, handlers added before scan(), including those from main, take
        // part only in the first pass.
        handlers.clear();
        // Re-read after the first pass, which may have added names through the finder.
        List<ResourceValue> vals = ResourceValue.loadRegisteredValues(ScannerHandler.HANDLER_KEY);
        for (ResourceValue val : vals) {
            try {
                ScannerHandler handler = (ScannerHandler) ReflectionCache.getCache(Class.forName(val.value))
                        .construct(true);
                log.debug("Using scan handler from resource: " + handler.getClass().getName() + " from " + val.src);
                addHandler(handler);
            } catch (ClassNotFoundException e) {
                // A name that fails to load or is not a ScannerHandler is logged and skipped; the
                // other handlers still run.
                log.warn("Couldn't find: " + val.key + " class from resource: " + val.src, e);
            } catch (NoClassDefFoundError e) {
                log.warn("Couldn't find: " + val.key + " class from resource: " + val.key, e);
            } catch (ClassCastException e) {
                log.warn(val.value + " from " + val.key + " is not a " + ScannerHandler.class.getName());
            }
        }
        // Since addHandler keeps the first instance per class, the finder and
        // RegisterAnnotationHandler are skipped here if the resources already supplied an instance
        // of the same class.
        addHandler(finder);
        addHandler(new RegisterAnnotationHandler());
        String hStr = "";
        for (ScannerHandler h : handlers) {
            hStr += h.getClass().getName() + "\n";
        }
        log.info("Discovering using handlers:\n" + hStr);
        // The handler names were already copied into vals, so clearing does not change which
        // handlers run in the second pass.
        ResourceValue.clear();
        doScan();
    }

    public void doScan() throws Exception {
        inform(new StartEvent());
        if (paths == null) {
            scanForClasses();
        } else {
            scanForClasses(paths);
        }
        inform(new FinishEvent());
    }

    public void addScanPath(File directory) {
        if (paths == null) {
            paths = new ArrayList<File>();
        }
        if (directory.isDirectory()) {
            paths.add(directory);
        } else {
            log.warn("Expected directory: " + directory.getAbsolutePath());
        }
    }

    protected void inform(Event event) {
        Iterator<ScannerHandler> i = handlers.iterator();
        while (i.hasNext()) {
            i.next().onEvent(this, event);
        }
    }

    private void scanForClasses(List<File> fileValues) throws Exception {
        Iterator<File> i = fileValues.iterator();
        while (i.hasNext()) {
            scanForClasses(i.next());
        }
    }

    private void scanForClasses() throws Exception {
        File buildDir = new File("build/java");
        // build is checked only when build/java is missing; if neither exists the walk is skipped,
        // though doScan still sends Start and Finish events.
        if (!buildDir.exists()) {
            buildDir = new File("build");
            if (!buildDir.exists()) {
                log.warn("No build directory found: " + buildDir.getAbsolutePath() + ".  Skipping scan.");
                return;
            }
        }
        scanForClasses(buildDir);
    }

    private void scanForClasses(File buildDir) throws Exception {
        scanDir(buildDir, "");
        if (classNotFounds > 0) {

            System.err.println("There were " + classNotFounds
                    + " classes not found.  Ensure the classes on on the classpath:\n" + ClassUtil.getClasspathLong());
        }
    }

    private void scanDir(File currDir, String pkgName) throws Exception {
        log.debug("Scanning: " + currDir.getAbsolutePath());
        File[] files = currDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            String name = curr.getName();

            if (curr.isDirectory()) {
                // Package names grow by one directory level per recursion, starting from the empty
                // string at the scan root, e.g. root/a/b gives a.b.
                scanDir(curr, pkgName != "" ? pkgName + "." + curr.getName() : curr.getName());
            } else if (name.toUpperCase().endsWith(".CLASS")) {
                // Removes the six characters of ".class"; a file a/b/Foo$Inner.class under the
                // root becomes a.b.Foo$Inner, the binary name loadClass expects.
                String className = name.substring(0, name.length() - 6);
                className = (pkgName == "" ? "" : pkgName + ".") + className;

                try {
                    // Uses ClassScanner's own class loader, so the scanned directory must also be
                    // on that loader's path or the class counts as not found.
                    Class<?> currClass = ClassScanner.class.getClassLoader().loadClass(className);
                    inform(new StateEvent("scanned", currClass));
                } catch (NoClassDefFoundError e) {
                    System.err.println("No class def: " + className + ". Skipping.");
                    e.printStackTrace(System.err);
                } catch (ClassNotFoundException e) {
                    System.err.println("Class not found: " + className + ". Skipping.");
                    classNotFounds++;
                }
            }
        }
    }
}
