/*
 * Feeds six Widget classes to RegisterAnnotationHandler as scan events and checks what
 * ResourceValue then reports for the widget key. The registry is static, so clear runs both before
 * and after the test to keep entries from leaking between runs.
 */
package ca.pelvirex.java.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.notify.event.StateEvent;
import ca.pelvirex.java.scanner.ClassScanner;
import ca.pelvirex.java.scanner.RegisterAnnotationHandler;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry in etc/resources.list, filled as the scanner fills it.
 */
public class ResourceValueTest {
	@Register("widget")
	public interface Widget {
	}

	@Position(10)
	public static class LowWidget implements Widget {
	}

	@Position(90)
	public static class HighWidget implements Widget {
	}

	public static class PlainWidget implements Widget {
	}

	@Deregister
	public static class HiddenWidget extends PlainWidget {
	}

	@Deregister
	public static class HiddenDirect implements Widget {
	}

	public static class HiddenChild extends HiddenDirect {
	}

	@After
	public void clear() {
		ResourceValue.clear();
	}

	@Test
	public void scannedClassesAreRegisteredAndLoadedInPositionOrder() throws Exception {
		ResourceValue.clear();
		RegisterAnnotationHandler handler = new RegisterAnnotationHandler();
		// The handler is expected to skip the Deregister classes and also HiddenChild, which only
		// inherits that mark from HiddenDirect.
		for (Class<?> found : new Class<?>[]{LowWidget.class, PlainWidget.class, HiddenWidget.class, HiddenDirect.class, HiddenChild.class, HighWidget.class})
			handler.onEvent(new ClassScanner(), new StateEvent("scanned", found));

		// The order runs from the highest Position down: HighWidget at 90, then PlainWidget with
		// no Position, then LowWidget at 10.
		assertEquals(Arrays.asList(HighWidget.class, PlainWidget.class, LowWidget.class),
				ResourceValue.loadRegisteredClasses(Widget.class));
		List<Widget> instances = ResourceValue.loadRegisteredInstances(Widget.class);
		assertTrue(instances.get(0) instanceof HighWidget);
		assertEquals(3, instances.size());

		ResourceValue.add("gadget", PlainWidget.class.getName(), new String[]{"a", "b"});
		// PlainWidget is the only class under both keys, and the one value it yields carries the
		// gadget entry's parameters a and b.
		List<ResourceValue> both = ResourceValue.loadRegisteredValues("widget", "gadget");
		assertEquals(1, both.size());
		assertEquals("b", both.get(0).getParam(1));

		ResourceValue.clear();
		assertTrue(ResourceValue.loadRegisteredValues(Widget.class).isEmpty());
	}
}
