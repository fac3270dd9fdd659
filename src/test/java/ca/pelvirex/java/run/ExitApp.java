/*
 * An Application whose run stores the --code integer in the inherited exit field and prints its
 * thread's name, so tests can check that the code reaches the process exit status.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;

/**
 * An application that ends with the exit code it is given and says which thread ran it.
 */
public class ExitApp extends Application {
	private IntegerArgument codeArg;

	public ExitApp() {
		super("Exits with the given code");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		// The cast holds only if specArg returns an IntegerArgument for Integer.class.
		codeArg = (IntegerArgument) spec.specArg(new String[]{"--code"}, "Exit code", Integer.class);
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		exit = codeArg.getIntValue(ctx);
		System.out.println("ran in " + Thread.currentThread().getName() + " with " + exit);
	}
}
