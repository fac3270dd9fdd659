/*
 * Packaging application that picks and runs packaging handlers. While declaring its arguments it
 * creates one instance of every handler registered under the PackagerHandler resource name, then
 * one of each class listed in etc/packager.list; if that list yields at least one handler only
 * those are used, otherwise all registered ones are. Each chosen handler then adds its own
 * arguments to the same specification. At run time it fixes the output directory, runs
 * org.pelvirex.Switcher with "--package" and that directory when the class is present, calls
 * onBuildPackage on each handler in priority order unless --list was given, and writes the
 * manifest if one exists.
 */
package ca.pelvirex.java.packager;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.run.ManifestBuilder;
import ca.pelvirex.java.scanner.ClassScanner;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Runs the registered (or explicitly listed) packaging handlers over the build output directory.
 */
public class Packager extends Application
{
    static
    {
        // Sets the inherited mainClass to this class when the class loads, before any instance
        // exists.
        mainClass = Packager.class;
    }
    private final static Logger log = LogManager.declareLogger();
    /**
     * Keys "priority:className" in numeric order of the priority, then by name, so "50:a.Y" sorts
     * before "100:b.X".
     */
    private static final Comparator<String> BY_PRIORITY = Comparator.comparing((String key) -> Integer.valueOf(key.substring(0, key.indexOf(':')))).thenComparing(key -> key);
    /**
     * Every registered handler, keyed by "priority:className".
     */
    private final Map<String, PackagerHandler> knownHandlers = new TreeMap<String, PackagerHandler>(BY_PRIORITY);
    /**
     * Handlers that actually run: those from etc/packager.list, or a copy of knownHandlers when
     * the list gives none. Keys and order are the same as in knownHandlers.
     */
    private final Map<String, PackagerHandler> handlers = new TreeMap<String, PackagerHandler>(BY_PRIORITY);
    private Argument listArg;
    private FileArgument outDirArg;
    private Argument buildArg;
    /**
     * Null until run sets it, so the directory getters below only give a useful result once run
     * has started.
     */
    private File outDir;

    public Packager()
    {
        super("Runs packaging for an application");
    }

    @Override
    protected void specifyArguments(ArgumentSpecification spec)
    {
        buildArg = spec.specArg("--build", "Build package handlers (the default)");
        buildArg.setIsSingleton();
        buildArg.setIsOptional();

        listArg = spec.specArg("--list", "List known packager handlers");
        listArg.setIsSingleton();
        listArg.setIsOptional();

        outDirArg = (FileArgument) spec.specArg(new String[]{"--output", "-o"}, "Base directory where jar is created from.", File.class);
        outDirArg.setIsOptional();
        outDirArg.createIfDoesntExist();
        outDirArg.setMustBeDirectory();

        ClassScanner scanner = new ClassScanner();
        // A scan failure prints the trace and ends the JVM with status -1 before any handler is
        // created.
        try
        {
            scanner.scan();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            System.exit(-1);
        }

        // Each registered value names a class that must have a constructor taking a Packager; this
        // instance is passed to it.
        List<ResourceValue> handlerResources = ResourceValue.loadRegisteredValues(PackagerHandler.class.getSimpleName());
        for (ResourceValue val : handlerResources)
        {
            try
            {
                Class<?> pkgrClass = val.getValueAsClass();
                String pkgrClassDesc = null;
                if (pkgrClass.isAnnotationPresent(Description.class))
                {
                    pkgrClassDesc = pkgrClass.getAnnotation(Description.class).value();
                }
                PackagerHandler h = (PackagerHandler) ReflectionCache.getCache(pkgrClass).construct(new Class<?>[]{Packager.class}, this);
                // A handler of priority 50 and class com.x.Y gets key "50:com.x.Y"; a second
                // instance with the same key replaces the first.
                knownHandlers.put(h.getPriority() + ":" + h.getClass().getName(), h);
                log.debug("Added packaging handler: " + pkgrClass.getName() + (pkgrClassDesc == null ? "" : ": " + pkgrClassDesc));
            }
            catch (Exception e)
            {
                // One bad handler is logged and skipped; the rest still load.
                log.warn("Error instantiating packaging handler " + val.value + " as declared in: " + val.src + ".  Skipping.", e);
            }
        }

        File explicitHandlersFile = new File("etc/packager.list");
        if (explicitHandlersFile.exists())
        {
            try
            {
                BufferedReader in = new BufferedReader(new FileReader(explicitHandlersFile));
                String read = in.readLine();
                while (read != null)
                {
                    read = read.trim();
                    // Only lines starting with # after trimming are skipped; every other line,
                    // blank ones included, is treated as a fully qualified class name.
                    if (!read.startsWith("#"))
                    {
                        try
                        {
                            Class<?> pkgrClass = Class.forName(read);
                            String pkgrClassDesc = null;
                            if (pkgrClass.isAnnotationPresent(Description.class))
                            {
                                pkgrClassDesc = pkgrClass.getAnnotation(Description.class).value();
                            }
                            PackagerHandler h = (PackagerHandler) ReflectionCache.getCache(pkgrClass).construct(new Class<?>[]{Packager.class}, this);
                            handlers.put(h.getPriority() + ":" + h.getClass().getName(), h);
                            log.debug("Using explicit packaging handler: " + pkgrClass.getName() + (pkgrClassDesc == null ? "" : ": " + pkgrClassDesc));
                        }
                        catch (ClassNotFoundException e)
                        {
                            log.warn("Could not find explicit handler: " + read + ".  Ensure appropriate jar on classpath.");
                        }
                        catch (Exception e)
                        {
                            log.warn("Error instantiating explicit packaging handler " + read + ".  Skipping.", e);
                        }
                    }
                    read = in.readLine();
                }
                in.close();
            }
            catch (Exception e)
            {
                // Any error reading the file itself, as opposed to loading one class, ends the JVM
                // with status -1.
                log.error("Error reading explicit handlers from: " + explicitHandlersFile.getAbsolutePath());
                System.exit(-1);
            }
        }

        // Fallback: no usable explicit handler means every registered handler runs.
        if (handlers.isEmpty())
        {
            handlers.putAll(knownHandlers);
        }

        String msg = "";
        for (PackagerHandler h : handlers.values())
        {
            // Builds one tab-indented line per handler, with its Description value appended when
            // the class has one.
            msg += "\n\t" + h.getClass().getName() +
                    (h.getClass().isAnnotationPresent(Description.class) ?
                            ": " + h.getClass().getAnnotation(Description.class).value() : "");
        }

        log.info("Packaging using handlers: " + msg);

        for (PackagerHandler h : handlers.values())
        {
            // Runs last, after the handler set is final, so only handlers that will run add
            // arguments, in priority order.
            h.specifyArguments(spec);
        }
    }

    @Override
    protected void run(ArgumentContext ctx) throws Throwable
    {
        // Without --output, tries build/java, then build, then the current directory with a
        // warning; for example, with only build present, outDir becomes build.
        if (!outDirArg.isProvided(ctx))
        {
            File outD = new File("build/java");
            if (!outD.exists())
            {
                outD = new File("build");
            }
            if (outD.exists())
            {
                outDir = outD;
            }
            else
            {
                log.warn("Could not determine output directory, using .");
                outDir = new File(".");
            }
        }
        else
        {
            outDir = outDirArg.getFileValue(ctx);
        }

        //run Switcher --package
        String[] switcherArgs = new String[]{"--package", outDir.getAbsolutePath()};

        // The Switcher step always runs before the handlers, whether or not --list is given;
        // runMain returns quietly when the class is absent.
        runMain("org.pelvirex.Switcher", switcherArgs);

        if (handlers.isEmpty())
        {
            // Reported on standard error, but the manifest step below still runs.
            System.err.println("No handlers registered!  Ensure jars containing handlers are on classpath.");
        }
        else
        {
            // With --list no handler builds; the handler list itself was logged while arguments
            // were specified.
            if (!listArg.isProvided(ctx))
            {
                for (PackagerHandler h : handlers.values())
                {
                    // Each handler is isolated: any Throwable is logged and the next handler still
                    // runs.
                    try
                    {
                        log.info("Building with package handler: " + h.getClass().getName());
                        h.onBuildPackage(ctx);
                    }
                    catch (Throwable e)
                    {
                        log.warn("Error while building package by: " + h.getClass().getName(), e);
                    }
                }
            }
        }

        // Written after all handlers have run, so each of them can add to the manifest first.
        if (ManifestBuilder.hasManifest())
        {
            ManifestBuilder.write();
        }
    }

    /**
     * Runs a class's main method by name when it is on the classpath; failures while invoking are
     * printed rather than thrown.
     */
    private void runMain(String className, String[] args)
    {
        Class toRun;
        try
        {
            toRun = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            log.info("No " + className + " in classpath.  Not running");
            return;
        }
        log.info("Running: " + className + " " + TextUtil.arrayToString(args));
        try
        {
            Method m = toRun.getDeclaredMethod("main", String[].class);
            // The argument array is wrapped in Object[] so it reaches main as its single String[]
            // parameter instead of being spread as varargs; the receiver is ignored for a static
            // main.
            m.invoke(toRun, new Object[]{args});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file given by a path relative to the working directory to the same relative path
     * under outDir; for example, "etc/app.properties" goes to outDir/etc/app.properties. A missing
     * source is skipped without a message.
     */
    public static void copyTo(String fileName, File outDir) throws FileNotFoundException, IOException
    {
        File inFile = new File(fileName);
        if (!inFile.exists())
        {
            return;
        }
        File resOut = new File(outDir, fileName);
        // Creates any missing parent directories so the copy can write the target.
        resOut.getParentFile().mkdirs();
        IOUtil.copy(inFile, resOut);
        log.debug("Added resource file: " + fileName);
    }

    public File getOutputDirectory()
    {
        return outDir;
    }

    public File getMetaInfDirectory()
    {
        // Creates META-INF under the output directory on first use and returns it.
        File metaInf = new File(getOutputDirectory(), "META-INF");
        if (!metaInf.exists())
        {
            metaInf.mkdirs();
        }
        return metaInf;
    }

    public File getWebInfDirectory()
    {
        // Creates WEB-INF under the output directory on first use and returns it.
        File webInf = new File(getOutputDirectory(), "WEB-INF");
        if (!webInf.exists())
        {
            webInf.mkdirs();
        }
        return webInf;
    }

    /**
     * Restores the package: builds a fresh Packager whose arguments are never specified and whose
     * output directory is never set, creates every registered handler class with it and calls
     * onRestorePackage on each.
     */
    public static void unpackage()
    {
        List<Class<PackagerHandler>> phcs = ResourceValue.loadRegisteredClasses(PackagerHandler.class);
        Packager pkgr = new Packager();
        for (Class<PackagerHandler> curr : phcs)
        {
            try
            {
                // Creation failures and restore failures are logged with different messages;
                // either way the loop continues with the next class.
                PackagerHandler ph = (PackagerHandler) ReflectionCache.getCache(curr).construct(Packager.class, pkgr);
                ph.onRestorePackage();
            }
            catch (InstantiationException e)
            {
                log.warn("Error while instantiating package handler: " + curr.getName(), e);
            }
            catch (Throwable e)
            {
                log.warn("Error while restoring package by: " + curr.getName(), e);
            }
        }
    }
}
