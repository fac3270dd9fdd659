/*
 * Checks ReflectionCache and Reflection's generic return lookup on a small Base and Child pair.
 * Child inherits Base's methods, implements Runnable and has a no-argument and a one-String
 * constructor, so lookups must walk up to Base and construction must choose by argument type.
 */
package ca.pelvirex.java.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReflectionTest {
	public static class Base {
		public List<String> names() {
			return new ArrayList<String>();
		}

		public Map<Integer, String> index() {
			return null;
		}

		public String first(List<Integer> from) {
			return null;
		}
	}

	public static class Child extends Base implements Runnable {
		private final String given;

		public Child() {
			this("none");
		}

		public Child(String given) {
			this.given = given;
		}

		public void run() {
		}
	}

	@Test
	public void cacheFindsInheritedMethodsAndConstructs() throws Exception {
		ReflectionCache<Child> cache = ReflectionCache.getCache(Child.class);
		// getCache is expected to return the same cache object each time it is asked for the same
		// class.
		assertSame(cache, ReflectionCache.getCache(Child.class));
		assertEquals(Base.class, cache.getDeclaredMethod("names").getDeclaringClass());
		assertSame(cache.getDeclaredMethod("names"), cache.getDeclaredMethod("names"));
		assertTrue(cache.eventuallyExtends(Base.class) && cache.eventuallyImplements(Runnable.class));
		// Passing String.class selects Child(String), so given holds "made" and not the "none"
		// that the other constructor sets.
		assertEquals("made", ((Child) cache.construct(String.class, "made")).given);
		assertEquals(String.class, Reflection.getGenericReturnClass(Base.class.getMethod("names")));
		// For Map<Integer, String> the first type argument, Integer, is returned, and a plain
		// String return gives null.
		assertEquals(Integer.class, Reflection.getGenericReturnClass(Base.class.getMethod("index")));
		assertNull(Reflection.getGenericReturnClass(Base.class.getMethod("first", List.class)));
	}
}
