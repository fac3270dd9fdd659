/*
 * TestMappings, TestPackageMapping and TestClassMapping override the factory methods, so the
 * mapping model builds the test's own subclasses. TestPackageMapping prints "mapped: " and the
 * class name after each class mapping is made, and the registrar test looks for these lines in a
 * child's output. The first test sets each Item field from a string and reads it back. The second
 * registers TestMappings under "mapped" in etc/resources.list and runs MappingRegistrar.
 */
package ca.pelvirex.java.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.run.Launched;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A mapping model made through its extension points, as a project that maps its classes makes it.
 */
public class MappingTest {
	public static class TestMappings extends MappingsImpl {
		@Override
		protected PackageMappingImpl constructPackageMapping(Package forPackage) {
			return new TestPackageMapping(forPackage);
		}
	}

	public static class TestPackageMapping extends PackageMappingImpl {
		public TestPackageMapping(Package forPackage) {
			super(forPackage);
		}

		@Override
		protected ClassMappingImpl constructClassMapping(Class<?> forClass) {
			return new TestClassMapping(this, forClass);
		}

		@Override
		protected void afterCreateClassMapping(ClassMapping classMapping) {
			System.out.println("mapped: " + classMapping.getForClass().getName());
		}
	}

	public static class TestClassMapping extends ClassMappingImpl {
		public TestClassMapping(PackageMapping pkgMapping, Class<?> forClass) {
			super(pkgMapping, forClass);
		}

		@Override
		protected FieldMappingImpl constructFieldMapping(Field forField) {
			return new FieldMappingImpl(this, forField);
		}
	}

	public enum Kind {
		SMALL, LARGE
	}

	/**
	 * Fields of several kinds (text, int, float, boolean, enum, list with an add method, and a
	 * field with getter and setter) so each string conversion is exercised.
	 */
	public static class Item {
		String name;
		int count;
		float price;
		boolean active;
		Kind kind;
		@AddMethod("addTag")
		List<String> tags = new ArrayList<String>();
		/**
		 * Although declared last, label is expected first among the field mappings.
		 */
		@FieldMappingImpl.Position(1)
		String label;

		public void addTag(String tag) {
			tags.add(tag.toUpperCase());
		}

		public String getLabel() {
			return "label " + label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	@Test
	public void fieldsRoundTripFromStrings() throws Exception {
		ClassMapping mapping = new TestMappings().getClassMapping(Item.class);
		assertEquals("label", mapping.getFieldMappings().iterator().next().getName());
		Item item = new Item();
		// Each row is the field name, the string given to setFromString, and the expected string
		// of get. The expected "[RED]" shows the tag went through addTag, which upper-cases it.
		// The expected "label top" shows label is read through getLabel.
		String[][] given = {{"name", "box", "box"}, {"count", "4", "4"}, {"price", "2.5", "2.5"}, {"active", "true", "true"},
				{"kind", "LARGE", "LARGE"}, {"tags", "red", "[RED]"}, {"label", "top", "label top"}};
		for (String[] field : given) {
			FieldMappingImpl fieldMapping = (FieldMappingImpl) mapping.getFieldMapping(field[0]);
			fieldMapping.setFromString(item, field[1]);
			assertEquals(field[0], field[2], "" + fieldMapping.get(item));
		}
		assertEquals(2.5f, item.price, 0);
		try {
			((FieldMappingImpl) mapping.getFieldMapping("kind")).setFromString(item, "HUGE");
			fail("Expected an unknown enum value to be refused");
		} catch (MappingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected one of [SMALL,LARGE]"));
		}
		assertEquals("addTag", ((FieldMappingImpl) mapping.getFieldMapping("tags")).getAddMethodName());
		// An unknown field name gives null from the quiet lookup.
		assertNull(((ClassMappingImpl) mapping).getFieldMappingQuiet("missing"));

		// A mapping restored with only the names of its methods finds them when used.
		FieldMappingImpl restored = new FieldMappingImpl(mapping, "label");
		restored.setSetMethodName("setLabel");
		restored.setGetMethodName("getLabel");
		// Setting through setLabel and reading through getLabel, "side" comes back as "label
		// side".
		restored.set(item, "side");
		assertEquals("label side", restored.get(item));

		TestPackageMapping other = new TestPackageMapping(Item.class.getPackage());
		// A class mapping made under the first model can be added to another package mapping,
		// which then reports the class.
		other.addClassMapping(mapping);
		assertTrue(other.hasClassMapping(Item.class));
	}

	@Test
	public void registrarMapsEachScannedClassWithTheRegisteredMappings() throws Exception {
		File project = Launched.project();
		new File(project, "etc").mkdirs();
		// The registry line is the key "mapped", a colon and the TestMappings class name.
		Files.write(new File(project, "etc/resources.list").toPath(), ("mapped:" + TestMappings.class.getName() + "\n").getBytes());
		Launched run = Launched.launch(project, MappingRegistrar.class.getName());
		// Classes from other packages of the project are expected in the child's output, one
		// "mapped:" line each.
		assertTrue(run.out, run.out.contains("mapped: ca.pelvirex.java.cache.CacheItemImpl\n"));
		assertTrue(run.out, run.out.contains("mapped: ca.pelvirex.java.io.DirectorySorter\n"));
	}
}
