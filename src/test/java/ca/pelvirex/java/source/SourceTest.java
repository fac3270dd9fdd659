/*
 * Checks the source tools three ways. ClassSource builds a class that DynamicClassLoader compiles
 * and loads, ClassSource parses Sample's source back into text, and ClassDef writes bean and
 * interface files that the system compiler accepts. The compiled results are run or loaded to
 * prove the text is valid Java and not just the right shape.
 */
package ca.pelvirex.java.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.def.ClassDef;
import ca.pelvirex.java.run.Launched;
import ca.pelvirex.java.spec.MethodSpecification;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.Test;

public class SourceTest {
	@Test
	public void builtSourceCompilesLoadsAndRuns() throws Exception {
		File root = Files.createTempDirectory("dynamic").toFile();
		ClassSource source = new ClassSource("public", "dyn.Hello");
		source.extendsClass(Sample.class);
		source.implementInterface(Runnable.class);
		source.defineField("private", String[].class, "words");
		source.defineField("public", Map.Entry.class, "entry");
		source.defineConstructor(new Class<?>[]{String[].class}, new String[]{"words"}, "protected").src = "this.words = words;";
		source.defineMethod(MethodSpecification.create(Runnable.class.getMethod("run")), null, "System.setProperty(\"hello.words\", \"\" + words.length);");
		@SuppressWarnings("unchecked")
		Class<? extends Throwable>[] thrown = new Class[]{InvocationTargetException.class};
		// Copies lineSeparator's signature and adds a thrown type, which the rendered source must
		// import.
		source.defineMethod(MethodSpecification.create(System.class.getMethod("lineSeparator")), String.class, "return \"\";").setExceptionTypes(thrown);
		String text = source.toString();
		// Map.Entry is a nested type, so its import must name the outer class too.
		assertTrue(text, text.contains("import java.util.Map.Entry;") && text.contains("protected Hello(String[] words)"));
		assertTrue(text, text.contains("import java.lang.reflect.InvocationTargetException;"));

		DynamicClassLoader loader = DynamicClassLoader.createInstance(new File(root, "classes"), new File(root, "src"));
		// build/test is added because the generated class extends Sample, which is among the test
		// classes.
		loader.addToClasspath("build/test");
		Class<?> hello = loader.loadClass(source);
		java.lang.reflect.Constructor<?> constructor = hello.getDeclaredConstructor(String[].class);
		// The constructor was defined as protected, so it must be made accessible before it is
		// called.
		constructor.setAccessible(true);
		((Runnable) constructor.newInstance((Object) new String[]{"a", "b"})).run();
		assertEquals("2", System.getProperty("hello.words"));

		ClassSource iface = new ClassSource("public", "interface", "dyn.Named");
		// With a null body, the interface must still compile for loadClass to return it.
		iface.defineMethod(MethodSpecification.create(Object.class.getMethod("toString")), String.class, null);
		assertTrue(loader.loadClass(iface).isInterface());

		ClassSource broken = new ClassSource("public", "dyn.Named");
		broken.defineMethod(MethodSpecification.create(Object.class.getMethod("toString")), String.class, "return nothing;");
		try {
			// A fresh loader over the same folders is used. The body does not compile, and the
			// failure is expected as ClassNotFoundException.
			DynamicClassLoader.createInstance(new File(root, "classes"), new File(root, "src")).loadClass(broken);
			fail("Expected the broken source not to load");
		} catch (ClassNotFoundException e) {
		}
	}

	@Test
	public void parsedSourceRendersItsMembersAgain() throws Exception {
		String text = ClassSource.parseFrom("src/test/java/ca/pelvirex/java/source/Sample.java").toString();
		// The expected rendering drops generic arguments and the spaces after = and commas. It
		// also splits paid, sent into two fields and joins total's two-line parameters.
		for (String part : new String[]{"package ca.pelvirex.java.source;", "import java.lang.reflect.Method;",
				"private int count=3;", "protected static final String NAME=\"sample\";", "public List names;",
				"public Sample()\n", "public Sample(int count,String[] labels)", "this.count = count;",
				"public static void main(String[] args)", "public String describe()", "public Method first(Method[] methods)",
				"public boolean paid;", "public boolean sent;", "paid = labels.length > 0;", "public String count(Map counts,int at)",
				"public static int total(int a,int b)"})
			assertTrue(part + " in:\n" + text, text.contains(part));
		assertTrue(ClassSource.parseSourceOf(test.ca.pelvirex.java.source.SourceTester.class).toString().contains("public class SourceTester"));

		// The working folder is the real checkout, so the relative class path entries reach its
		// own build output.
		Launched tester = Launched.launch(new File("."), "test.ca.pelvirex.java.source.SourceTester", "src/main/java/ca/pelvirex/java/run/Launch.java");
		assertTrue(tester.out, tester.out.contains("public class Launch") && tester.out.contains("public static void main(String[] args)"));
	}

	@Test
	public void classDefSourcesCompile() throws Exception {
		ClassDef def = new ClassDef("gen", "Bean");
		def.addField("method", Method.class);
		def.addField("names", String[].class);
		def.outputGetters();
		def.outputSetters();
		def.addMethod("pick", new String[]{"methods"}, new Class<?>[]{Method[].class}, Method[].class).body = "return methods;";
		def.addConstant("SIZE", int.class, "3");
		ClassDef api = new ClassDef("gen", "Api");
		api.addMethod("find", new String[]{"all"}, new Class<?>[]{Method[].class}, Method.class);
		api.addField("names", String[].class);
		api.outputGetters();
		File dir = Files.createTempDirectory("classdef").toFile();
		def.generateClassSourceFile(dir);
		api.generateInterfaceSourceFile(dir);
		// run returns 0 only when both generated files compile, and the Bean source is shown if
		// they do not.
		assertEquals(def.generateSource(), 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
				new File(dir, "gen/Bean.java").getPath(), new File(dir, "gen/Api.java").getPath()));
	}
}
