/*
 * A small Application used both in-process and as a launched program. specifyArguments registers
 * every option on the given specification and keeps the returned handles in fields. run later
 * reads each handle against the parsed context and stores the joined text in given. The fields are
 * only set once specifyArguments has run.
 */
package ca.pelvirex.java.spec;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ClassArgument;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.java.spec.argument.URLArgument;

/**
 * An application with typed arguments, a flag, a required argument and a last argument, which
 * prints what it was given.
 */
public class TypedApp extends Application {
	private IntegerArgument countArg;
	private FileArgument fileArg;
	private ClassArgument typeArg;
	private URLArgument urlArg;
	private Argument verboseArg;
	private Argument targetArg;
	String given;

	public TypedApp() {
		super("Prints its typed arguments");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		// The casts rely on specArg returning a subclass chosen by the value type, IntegerArgument
		// for Integer and so on. A different type mapping would make these casts throw.
		countArg = (IntegerArgument) spec.specArg(new String[]{"--count"}, "How many", Integer.class);
		fileArg = (FileArgument) spec.specArg(new String[]{"--file"}, "A file", java.io.File.class);
		fileArg.setIsOptional();
		typeArg = (ClassArgument) spec.specArg(new String[]{"--type"}, "A class", Class.class);
		typeArg.setIsOptional();
		urlArg = (URLArgument) spec.specArg(new String[]{"--url"}, "A URL", java.net.URL.class);
		urlArg.setIsOptional();
		// This single-name form gives a plain Argument, and here it is only checked for presence
		// with isProvided.
		verboseArg = spec.specArg("--verbose", "A flag").setIsUnary().setIsOptional();
		// The positional argument taken after all options, read as a String in run.
		targetArg = spec.specLastArg("target", "Where to");
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		// The file, type and url options are optional, but run reads all of them, so it expects
		// every one to be given, as the in-process case does.
		given = countArg.getIntValue(ctx) + " " + fileArg.getFileValue(ctx).getName() + " "
				+ typeArg.getClassValue(ctx).getSimpleName() + " " + urlArg.getURLValue(ctx).getHost() + " "
				+ verboseArg.isProvided(ctx) + " " + targetArg.getStringValue(ctx);
		System.out.println("given: " + given);
	}
}
