package ca.pelvirex.java.run;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.SpecificationError;
import ca.pelvirex.java.startup.StartUpManager;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Use this class to create applications which can work together very well.
 *<p/>
 * The general idea is that during your MAIN class initialization, you set the mainClass
 * -- a refernce to yourself.  Your main class will get instantiated by main
 * -- or whomever calls Application.main() on your behalf.
 *<p/>
 * The benefits are that your application can behave both as a class and a main method
 * in a seamless way.  You get argument specification handling and usage help for free.
 *
 */
@Register
public abstract class Application implements Runnable
{
	static { LogManager.loadLogging(); }
	/**
	 * Declared after the static block so logging is configured before the logger is created.
	 */
	protected final static Logger log = LogManager.declareLogger();

	/**
	 * Set the class to use for `main` invocations.
	 */
	protected static Class<?> mainClass;

	protected ArgumentSpecification spec;
	protected ArgumentContext ctx;
	private final String desc;
	protected String[] args = new String[0];

	/** Set to non-zero to indicate an exit code on success */
	protected int exit = 0;

	public Application(String description)
	{
		this.desc = description;
	}

	protected void specifyArguments(ArgumentSpecification spec)
	{
		System.err.println("" +
				"Implement\n\t" + getClass().getName() + ".specifyArguments()\n" +
				"to specify application arguments or supress this message");
	}

	protected ArgumentSpecification createSpecification(String description)
	{
		return new ArgumentSpecification(getClass().getName(), description);
	}

	/**
	 * Only valid after run(String...) or setSpecification has set spec, as with getUsage.
	 */
	public String getBriefDescription()
	{
		return spec.getDescription();
	}
	protected void setSpecification(ArgumentSpecification spec)
	{
		this.spec = spec;
	}

	public String getUsage()
	{
		return spec.toString();
	}

	/**
	 * Order matters: the subclass adds its arguments to a fresh specification before the help
	 * argument is added and the arguments are parsed.
	 */
	public final void run(String...args) throws Throwable
	{
		StartUpManager.notifyStartup();

		this.args = args;
		spec = createSpecification(desc);
		specifyArguments(spec);
		spec.addHelpArg();
		try
		{
			ctx = spec.createArgumentContext(args);
			run(ctx);
		}
		catch(SpecificationError e)
		{
			// Argument errors print only their message and end the process with -1.
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}
	protected void showHelp()
	{
		System.out.println(spec);
	}
	/**
	 * Each application should implement this.
	 *
	 * @param context in which arguments should be queried.
	 * @throws Throwable to help ensure viability of this method for runnable subtypes
	 */
	protected abstract void run(ArgumentContext context) throws Throwable;

	public static void main(String[] args)
	{
		System.exit(doMain(args));
	}
	/**
	 * Returns the application's exit field on success and -1 on any failure. Construction needs a
	 * public no-arg constructor.
	 */
	public static int doMain(String[] args)
	{
		if(mainClass == null)
		{
			System.err.println("DEVELOPER ERROR: mainClass not set!");
			System.err.println("In order to invoke applications directly, please specify a main class via a\n" +
					" static { ApplicationImpl.mainClass=MyClass.class }\n" +
					"within MyClass, the Class to be invoked (the ApplicationImpl descendant).");
			System.exit(-1);
		}
		try
		{
			Application toRun = (Application) mainClass.newInstance();
			toRun.run(args);
			return toRun.exit;
		}
		catch (InstantiationException e)
		{
			log.warn("Could not create: " + mainClass.getName() +
					".  Ensure the constructor exists:\n" +
					"  public " + mainClass.getName() + "()");
		}
		catch(InvocationTargetException e)
		{
			// The wrapped exception is printed in place of the reflection wrapper when one is
			// present.
			if(e.getTargetException() != null)
			{
				e.getTargetException().printStackTrace();
			}
			else if(e.getCause() != null)
			{
				e.getCause().printStackTrace();
			}
			else
			{
				e.printStackTrace();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return -1;
	}
	/**
	 * Makes this Application also act like a Runnable which can be used
	 * as a background thread.
	 */
	public void run()
	{
		try
		{
			run(args);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
	}
	/**
	 * The thread is named after the description passed to the constructor.
	 */
	public Thread start()
	{
		Thread thread = new Thread(this, desc);
		thread.start();
		return thread;
	}
	public Thread start(String args[])
	{
		this.args = args;
		return this.start();
	}
}
