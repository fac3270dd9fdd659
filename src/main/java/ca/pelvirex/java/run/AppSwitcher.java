package ca.pelvirex.java.run;

import ca.pelvirex.java.annotations.Description;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Run a class of the user's choosing from a jar bundle.
 *
 */
public class AppSwitcher
{
	/**
	 * Property key whose value names the class to run when the first argument matches no other
	 * key.
	 */
	public static final String DEFAULT = "*default*";
	public static final String PROPERTIES_NAME = "app_switcher.properties";

	/**
	 * The chosen class runs through Launch, which reports its failures and exit code.
	 */
	public static void main(String[] args)
	{
		try
		{
			exec(args);
		}
		catch(InvocationTargetException e)
		{
			if(e.getCause() != null)
			{
				e.getCause().printStackTrace();
			}
			else
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
	}
	private static void exec(String[] args) throws IOException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// The switcher properties are looked up at the classpath root first, then under META-INF.
		InputStream propIn = AppSwitcher.class.getClassLoader().getResourceAsStream(PROPERTIES_NAME);
		if(propIn == null)
		{
			propIn = AppSwitcher.class.getClassLoader().getResourceAsStream("META-INF/" + PROPERTIES_NAME);
			if(propIn == null)
			{
				System.err.println("Internal error.  Could not find " + PROPERTIES_NAME + " in jar.");
				System.exit(-1);
			}
		}

		Properties prop = new Properties();
		prop.load(propIn);
		String className = null;
		// The first argument is tried as a key. An unknown key falls back to the default class.
		if(args.length > 0)
		{
			className = prop.getProperty(args[0]);
		}

		if(className == null)
		{
			className = prop.getProperty(DEFAULT);
		}

		if(className == null)
		{
			System.err.println("Error finding class to run.  Specify key as first argument.  Expected one of:\n");
			// The listing includes the default key. Every value must be loadable, or Class.forName
			// throws and main exits with -1.
			Enumeration<?> pn = prop.propertyNames();
			while (pn.hasMoreElements())
			{
				String name = "" + pn.nextElement();
				String cn = prop.getProperty(name);
				Class<?> cc = Class.forName(cn);
				String desc = null;
				if(cc.isAnnotationPresent(Description.class))
				{
					desc = cc.getAnnotation(Description.class).value();
				}
				System.out.println(name + (desc != null ? ": " + desc : ""));
			}
			System.exit(-1);
		}

		String[] newArgs;
		// Arguments are passed on untouched when no key matched and the default class runs.
		if(args.length == 0 || prop.getProperty(args[0]) == null)
		{
			newArgs = args;
		}
		else
		{
			// The first argument was the key, so it is dropped: {"report", "-v"} becomes {"-v"}.
			newArgs = new String[args.length-1];
			for(int i=1; i<args.length; i++)
			{
				newArgs[i-1] = args[i];
			}
		}

		// Runs the class the way Launch does: its own main, or else as an Application.
		String[] launchArgs = new String[newArgs.length + 1];
		launchArgs[0] = className;
		System.arraycopy(newArgs, 0, launchArgs, 1, newArgs.length);
		Launch.main(launchArgs);
	}
}
