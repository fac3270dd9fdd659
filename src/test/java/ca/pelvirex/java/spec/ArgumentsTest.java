/*
 * Checks the argument parsing layer at three levels: a whole Application given typed options,
 * ArgumentSpecification and ClassSpecification built by hand, and MethodSpecification read from a
 * reflected method. Most cases parse a String array into an ArgumentContext and then read values
 * back through the specification. The missing, unknown and help cases run TypedApp through
 * Launched, because those paths report on output and through an exit code.
 */
package ca.pelvirex.java.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.run.Launched;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentContextParserImpl;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ClassArgument;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.spec.argument.SpecificationError;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ArgumentsTest {
	@Test
	public void applicationGetsTypedValues() throws Throwable {
		TypedApp app = new TypedApp();
		// The expected string is built by TypedApp.run: count 3, the file's name in.txt, the
		// simple name String of the loaded class, the URL's host localhost, true because --verbose
		// was present, and the trailing positional out.txt.
		app.run("--count", "3", "--file", "in.txt", "--type", "java.lang.String", "--url", "http://localhost/x",
				"--verbose", "out.txt");
		assertEquals("3 in.txt String localhost true out.txt", app.given);
	}

	@Test
	public void missingUnknownAndHelp() throws Exception {
		File dir = Launched.project();
		// --count is the only required option, so giving just the target must fail with a non-zero
		// exit that names it.
		Launched missing = Launched.launch(dir, TypedApp.class.getName(), "out.txt");
		assertNotEquals(missing.toString(), 0, missing.exit);
		assertTrue(missing.out, missing.out.contains("Expected a: --count argument."));
		Launched unknown = Launched.launch(dir, TypedApp.class.getName(), "--bogus", "--count", "1", "out.txt");
		assertNotEquals(unknown.toString(), 0, unknown.exit);
		assertTrue(unknown.out, unknown.out.contains("Unknown argument: --bogus"));
		// --file is followed by another option rather than a value, so the parser reports that
		// --file has no value instead of taking --verbose as the file name.
		Launched noValue = Launched.launch(dir, TypedApp.class.getName(), "--count", "1", "--file", "--verbose", "out.txt");
		assertNotEquals(noValue.toString(), 0, noValue.exit);
		assertTrue(noValue.out, noValue.out.contains("Expected value for argument: --file"));
		// --help succeeds with exit 0 even though the required --count and target are absent, and
		// the usage lists each name with its description.
		Launched help = Launched.launch(dir, TypedApp.class.getName(), "--help");
		assertEquals(help.toString(), 0, help.exit);
		assertTrue(help.out, help.out.contains("--count:  How many"));
	}

	@Test
	public void flagGivenReadsTrue() throws Exception {
		ArgumentSpecification spec = new ArgumentSpecification("flags", "A flag");
		spec.specArg(new String[]{"--quiet"}, "Quiet", Boolean.class).setIsUnary().setIsOptional();
		// --loud is not marked unary, yet when it is the last token with nothing after it, it
		// still reads as true, the same as the unary --quiet.
		spec.specArg(new String[]{"--loud"}, "Loud", Boolean.class).setIsOptional();
		ArgumentContext ctx = spec.createArgumentContext(new String[]{"--quiet", "--loud"});
		assertEquals(Arrays.asList(true, true), Arrays.asList(spec.getArgumentValues(ctx)));
	}

	public static class Settings {
		int size = 2;
		String label;
	}

	public static class Listing {
		List<String> names;
	}

	@Test
	public void classSpecificationFieldsAreSingleNamedArguments() throws Exception {
		ClassSpecification spec = new ClassSpecification(Settings.class);
		// Each field becomes an argument named by the bare field name, with no dashes. The values
		// come back in field order, so the unset size keeps its initializer 2 and the result is
		// [2, "big"].
		ArgumentContext ctx = spec.createArgumentContext(new String[]{"label", "big"});
		assertEquals("big", spec.getArgumentByName("label").getValue(ctx));
		assertEquals(2, spec.getArgumentByName("size").getValue(ctx));
		assertEquals(Arrays.asList(2, "big"), Arrays.asList(spec.getArgumentValues(ctx)));
		try {
			// A List field expects a companion count argument, names_num, so empty input is
			// refused with a SpecificationError.
			new ClassSpecification(Listing.class).createArgumentContext(new String[0]);
			fail("Expected the missing collection to be reported");
		} catch (SpecificationError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected a names_num"));
		}
	}

	public static class Inner {
		String label;
	}

	public static class Holder {
		Inner inner;
	}

	/**
	 * Its constructor records whether an instance was ever made, so the next case can show that
	 * the refused type was never built.
	 */
	public static class Other {
		static boolean built;

		public Other() {
			built = true;
		}
	}

	@Test
	public void aTypeNamedByTheInputMustBeOfTheDeclaredType() throws Exception {
		ClassSpecification spec = new ClassSpecification(Holder.class);
		try {
			// The XML value names Other in its type attribute, but the field is declared as Inner,
			// so parsing must fail before Other is constructed.
			spec.createArgumentContext(new String[]{"inner", "<inner type=\"" + Other.class.getName() + "\"/>"});
			fail("Expected the other type to be refused");
		} catch (SpecificationError e) {
			assertFalse(Other.built);
		}
	}

	@Test
	public void primitiveArraysXmlTextAndClassLoaders() throws Exception {
		ArgumentSpecification spec = new ArgumentSpecification("typed", "Typed values");
		spec.specArg(new String[]{"--nums"}, "Numbers", int[].class).setIsOptional();
		ClassArgument typeArg = (ClassArgument) spec.specArg(new String[]{"--type"}, "A class", Class.class);
		typeArg.setIsOptional();
		typeArg.setInstanceValue(Inner.class.getName());
		ArgumentContext ctx = spec.createArgumentContext(new String[]{"--nums", "5"});
		assertEquals(5, spec.getArgumentByName("--nums").getValue(ctx));
		// The loader's parent is null, so Inner can only be found under build/test. assertSame
		// then proves getClassValues resolved the instance value through the loader it was given.
		URLClassLoader loader = new URLClassLoader(new URL[]{new File("build/test").toURI().toURL()}, null);
		assertSame(loader, typeArg.getClassValues(ctx, loader).get(0).getClassLoader());
		// loadDocument must keep the non-ASCII é in the element text and not mangle it.
		assertEquals("caf\u00e9", ArgumentContextParserImpl.loadDocument("<a>caf\u00e9</a>").getDocumentElement().getTextContent());
	}

	public static class Counter {
		public String count(@Description("counts") Map<String, Integer> counts, @Description("names") List<String> names) {
			return counts + " " + names;
		}
	}

	@Test
	public void methodSpecificationKeepsGenericsAfterAMap() throws Throwable {
		// Parameters are read as param0 and param1. The List after the two-type Map must still
		// report String as its contained class.
		MethodSpecification spec = MethodSpecification.create(Counter.class.getMethod("count", Map.class, List.class));
		assertEquals(String.class, spec.getArgumentByName("param1").getContainedClass());
	}
}
