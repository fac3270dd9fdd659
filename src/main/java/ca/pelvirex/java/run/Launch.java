/*
 * Runs the class named by the first argument and passes it the remaining arguments. If that class
 * declares a static main(String[]), it is invoked directly; otherwise the class is built through
 * its public no-argument constructor and run as an Application. Failures print to standard error
 * and end the process with a distinct code: -1 when the run itself throws, -252 when the class
 * can't be loaded or built, and -254 when it is neither kind. With no arguments, it lists the
 * registered Applications and exits.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Launch a class by name in this process, either via its main method
 * or as an Application.
 *
 */
public class Launch
{
	public final static Logger logger = LogManager.declareLogger();

	/**
	 * Clear it to keep the process alive after an Application run returns; otherwise the process
	 * exits with the Application's exit field. A plain main is never followed by an exit.
	 */
	public static boolean exitOnSuccess = true;
	public static void main(String[] args)
	{
		if(args.length == 0)
		{
			System.err.println("Expected a full or simple class name to launch.");
			dumpRegisteredApplications();
			System.exit(-252);
		}
		String toRunName = args[0];
		// The class name is dropped, so ["x.Y", "a"] becomes ["a"] and ["x.Y"] becomes an empty
		// array.
		String[] appArgs = new String[args.length-1];
		for(int i=1; i<args.length; i++)
		{
			appArgs[i-1] = args[i];
		}
		Class<?> appClass;
		File libDir = new File("lib/java");
		if(!libDir.exists()) libDir = new File("lib");

		ClassLoader parentLoader = Launch.class.getClassLoader();
		ClassLoader loader;
		if(!libDir.exists())
		{
			loader = parentLoader;
		}
		else
		{
			loader = parentLoader;
		}
		try
		{
			appClass = Class.forName(toRunName);
			try
			{
				// getDeclaredMethod ignores inherited methods, so an Application subclass that
				// only inherits Application.main takes the constructor path below.
				Method mainMethod = appClass.getDeclaredMethod("main", String[].class);
				mainMethod.setAccessible(true);
				try
				{
					// Wrapping the array stops invoke from spreading it as varargs, so the array
					// reaches main as its single parameter.
					mainMethod.invoke(appClass, new Object[] { appArgs });
				}
				catch(InvocationTargetException e)
				{
					System.err.println("Error during run");
					e.getTargetException().printStackTrace(System.err);
					System.exit(-1);
				}
			}
			catch(NoSuchMethodException e)
			{
				Constructor<?> constructor = appClass.getConstructor();
				if(constructor == null)
				{
					System.err.println("Could not find 0 param constructor for class: " + appClass.getName());
					System.exit(-253);
				}
				constructor.setAccessible(true);
				Object o = constructor.newInstance();
				if(!(o instanceof Application))
				{
					System.err.print("Given class: " + appClass.getName() + " has no main(String[]) method and is not an Application.\n" +
							"Cannot be run.");
					System.exit(-254);
				}
				Application a = (Application)o;
				try
				{
					a.run(appArgs);
					if(exitOnSuccess) System.exit(a.exit);
				}
				catch(Throwable ee)
				{
					System.err.println("Error during run");
					ee.printStackTrace(System.err);
					System.exit(-1);
				}
			}

		}
		catch(Exception e)
		{
			System.err.println("Error starting run of: " + toRunName);
			e.printStackTrace(System.err);
			System.exit(-252);
		}
	}
	private static void dumpRegisteredApplications()
	{
		try
		{
			List<ResourceValue> vals = ResourceValue.loadRegisteredValues(Application.class);
			if(vals.isEmpty())
			{
				System.out.println("No applications have been registered.");
				System.exit(0);
			}
			String msg = "The following applications have been registered:";
			for(ResourceValue val : vals)
			{
				msg += "\n\t" + val.value;
			}
			System.out.println(msg);
			System.exit(0);
		}
		catch(Exception e)
		{
			System.err.println("Error inspecting registered classes");
			e.printStackTrace(System.err);
			System.exit(-255);
		}
	}
}
