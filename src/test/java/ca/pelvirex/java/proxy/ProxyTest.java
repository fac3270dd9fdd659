/*
 * Checks ProxyBuilder with custom and lazy interceptors, proxies wrapped in proxies, and
 * ProxyPlugins registered through ResourceValue. It also checks PluggableProxy, the ProxyTester
 * run in a child JVM, and intercepted collections that record what was added and removed. The seen
 * list is static, so what plugins record stays for the whole class.
 */
package ca.pelvirex.java.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.collection.interception.InterceptedCollection;
import ca.pelvirex.java.collection.interception.InterceptedCollectionBuilder;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.run.Launched;

import java.lang.reflect.Method;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import test.ca.pelvirex.java.cglib.FirstInterface;
import test.ca.pelvirex.java.cglib.MultiProxySolution;
import test.ca.pelvirex.java.cglib.SecondInterface;

public class ProxyTest {
	public static class Greeter {
		public String greet() {
			return "hello";
		}
	}

	public interface Named {
		String name();
	}

	/**
	 * Adds the Named interface to the proxy and routes greet to loud.
	 */
	public static class NamedInterceptor extends CustomInterceptor {
		@Override
		protected void define() {
			implement(Named.class);
			try {
				addIntercept(Greeter.class.getMethod("greet"), getClass().getMethod("loud", Proxy.class, Method.class, Object[].class, MethodProxy.class));
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Answers Named.name. The expected "named Greeter" shows the resolved class is Greeter.
		 */
		public String name(Proxy proxy, MethodProxy mProxy) {
			return "named " + proxy.getResolvedClass().getSimpleName();
		}

		public Object loud(Proxy proxy, Method method, Object[] args, MethodProxy mProxy) throws Throwable {
			// invokeSuper runs Greeter's own greet, and its result is then upper-cased.
			return ("" + mProxy.invokeSuper(proxy, args)).toUpperCase();
		}
	}

	/**
	 * A class implementing Comparable with no interceptors. Its proxy still compares 1 with 1 and
	 * gets 0.
	 */
	public static class Version implements Comparable<Version> {
		int number = 1;

		public int compareTo(Version other) {
			return number - other.number;
		}
	}

	@Test
	public void builderAddsInterfacesAndInterceptsMethods() {
		Greeter greeter = new ProxyBuilder(new Greeter()).addInterceptor(new NamedInterceptor()).build();
		assertEquals("named Greeter", ((Named) greeter).name());
		assertEquals("HELLO", greeter.greet());
		Version version = new ProxyBuilder(new Version()).build();
		assertEquals(0, version.compareTo(new Version()));
	}

	/**
	 * Counts loads so the test can check that only the first trigger call loads.
	 */
	public static class LazyGreeter extends LazyInterceptor {
		int loads;

		@Override
		protected void define() {
			super.define();
			try {
				defineLazyTrigger(Greeter.class.getMethod("greet"));
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void lazyLoad(Proxy proxy, Method method, Object[] params) {
			// Setting fully loaded is what keeps the second greet from loading again.
			loads++;
			setFullyLoaded(true);
		}
	}

	@Test
	public void lazyInterceptorLoadsOnTheFirstTriggerCall() {
		LazyGreeter lazy = new LazyGreeter();
		Greeter greeter = new ProxyBuilder(new Greeter()).addInterceptor(lazy).build();
		assertTrue(((LazyLoading) greeter).isLazyLoading());
		assertEquals("hello", greeter.greet());
		assertEquals("hello", greeter.greet());
		assertEquals(1, lazy.loads);
	}

	@Test
	public void proxyWrappedAgainAnswersWithItsOwnHandler() {
		// Each lambda handles the added interface and always returns true.
		Object first = new ProxyBuilder(new Greeter()).addInterceptor(FirstInterface.class, (o, m, a, p) -> true).build();
		Object second = new ProxyBuilder(first).addInterceptor(SecondInterface.class, (o, m, a, p) -> true).build();
		((Proxy) second).getCallbackHandler();
		Object third = new ProxyBuilder(second).addInterceptor(new NamedInterceptor()).build();
		Object fourth = new ProxyBuilder(third).build();
		// The outermost proxy carries the interfaces added at every level of wrapping.
		assertTrue(fourth instanceof FirstInterface && fourth instanceof SecondInterface && fourth instanceof Named);
		assertTrue(Arrays.asList(((Proxy) third).getCallbackHandler().getAdditionalInterfaces()).contains(Named.class));
		// name still reaches NamedInterceptor through the extra wrapping level.
		assertEquals("named Greeter", ((Named) fourth).name());
	}

	@Test
	public void multiProxySolutionPasses() {
		// Runs MultiProxySolution as a nested JUnit run and expects every test in it to pass.
		assertTrue(JUnitCore.runClasses(MultiProxySolution.class).wasSuccessful());
	}

	public interface Alpha {
		String alpha();
	}

	public interface Beta {
		String beta();
	}

	public static class OnlyAlpha implements Alpha {
		public String alpha() {
			return "a";
		}
	}

	public static class OnlyBeta implements Beta {
		public String beta() {
			return "b";
		}
	}

	/**
	 * Each plugin appends here once per call it sees.
	 */
	static final List<String> seen = new ArrayList<String>();

	public static class AlphaPlugin extends ProxyPlugin {
		static {
			// Runs when AlphaPlugin is first initialized and sets PROXIED to Alpha.
			PROXIED = new Class<?>[]{Alpha.class};
		}

		public AlphaPlugin(Object instance) {
			super(instance);
		}

		@Override
		public void beforeInvoke(Object proxy, Method method, Object[] args) {
			seen.add("alpha plugin: " + method.getName());
		}
	}

	public static class BetaPlugin extends ProxyPlugin {
		static {
			// Runs when BetaPlugin is first initialized and sets PROXIED to Beta.
			PROXIED = new Class<?>[]{Beta.class};
		}

		public BetaPlugin(Object instance) {
			super(instance);
		}

		@Override
		public void beforeInvoke(Object proxy, Method method, Object[] args) {
			seen.add("beta plugin: " + method.getName());
		}
	}

	@Test
	public void eachPluginProxiesItsOwnInterfaces() throws Exception {
		// Both plugins are registered under "ProxyPlugin" before the managers read them. The
		// finally clears ResourceValue, so later tests do not find them.
		ResourceValue.add("ProxyPlugin", AlphaPlugin.class.getName());
		ResourceValue.add("ProxyPlugin", BetaPlugin.class.getName());
		ProxyManager manager;
		ProxyManager second;
		try {
			manager = new ProxyManager();
			second = new ProxyManager();
		} finally {
			ResourceValue.clear();
		}
		assertEquals("a", ((Alpha) manager.newInstance(OnlyAlpha.class)).alpha());
		assertEquals("b", ((Beta) second.newInstance(OnlyBeta.class)).beta());
		// Each plugin recorded only the call made through its own interface.
		assertEquals(Arrays.asList("alpha plugin: alpha", "beta plugin: beta"), seen);
	}

	@Test
	public void whatTheTargetThrowsReachesTheCaller() {
		Runnable failing = () -> {
			throw new IllegalStateException("from the target");
		};
		// A JDK proxy over Runnable whose handler is a PluggableProxy with no plugins.
		Runnable proxied = (Runnable) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{Runnable.class}, new PluggableProxy(failing, new ArrayList<ProxyPlugin>()));
		try {
			proxied.run();
			fail("Expected the target's exception");
		} catch (IllegalStateException e) {
			assertEquals("from the target", e.getMessage());
		}
	}

	@Test
	public void proxyTesterRunsThroughTheRegisteredPlugins() throws Exception {
		java.io.File project = Launched.project();
		// Scans the project's classes first; only the ProxyTester run is checked.
		Launched.launch(project, "ca.pelvirex.java.scanner.ClassScanner");
		Launched run = Launched.launch(project, "test.ca.pelvirex.java.proxy.ProxyTester");
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("Proxying class: test.ca.pelvirex.java.proxy.ProxiedImpl"));
		assertTrue(run.out, run.out.contains("Proxying calls to: test.ca.pelvirex.java.proxy.SomeOtherInterface with plugins"));
		assertTrue(run.out, run.out.contains("test.ca.pelvirex.java.proxy.ProxiedImpl.someInterfaceMethod()\n"));
		assertTrue(run.out, run.out.contains("whee\n"));
	}

	@Test
	public void interceptedListKeepsItsItemsAndRecordsChanges() {
		List<String> items = new ArrayList<String>(Arrays.asList("a", "b"));
		@SuppressWarnings("unchecked")
		InterceptedCollection<String> list = (InterceptedCollection<String>) new InterceptedCollectionBuilder(items).build();
		assertEquals(items, new ArrayList<String>(list));
		assertFalse(list.isChanged());
		((List<String>) list).add(0, "c");
		list.add("d");
		list.remove("a");
		((List<String>) list).remove(0);
		assertTrue(list.isChanged());
		// Taking the added and removed items clears them, so the collection no longer reports a
		// change.
		assertEquals(Arrays.asList("c", "d"), list.takeAdded());
		assertEquals(Arrays.asList("a", "c"), list.takeRemoved());
		assertFalse(list.isChanged());
		assertEquals(Arrays.asList("b", "d"), new ArrayList<String>(list));
		// Building over a collection that is already intercepted returns it as is.
		assertSame(list, new InterceptedCollectionBuilder(list).build());
		try {
			((List<String>) list).add(99, "x");
			fail("Expected the list's own exception");
		} catch (IndexOutOfBoundsException e) {
			assertEquals(Arrays.asList("b", "d"), new ArrayList<String>(list));
		}
	}

	/**
	 * A collection type of the test's own that is neither a list nor a deque.
	 */
	public static class Bag extends AbstractCollection<String> {
		List<String> items = new ArrayList<String>();

		@Override
		public boolean add(String item) {
			return items.add(item);
		}

		@Override
		public Iterator<String> iterator() {
			return items.iterator();
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	@Test
	public void interceptedDequeAndOwnCollectionKeepTheirItems() {
		Bag bag = new Bag();
		bag.add("a");
		// Both a deque and the Bag start with "a"; adding "b" must keep the order and record only
		// "b".
		for (Collection<String> items : Arrays.<Collection<String>>asList(new ArrayDeque<String>(Arrays.asList("a")), bag)) {
			@SuppressWarnings("unchecked")
			InterceptedCollection<String> intercepted = (InterceptedCollection<String>) new InterceptedCollectionBuilder(items).build();
			intercepted.add("b");
			assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(intercepted));
			assertEquals(Arrays.asList("b"), intercepted.takeAdded());
		}
	}
}
