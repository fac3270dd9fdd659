/*
 * Checks MessageBus delivery by event class, by notifier and globally, as well as NotifierImpl and
 * NotifyingOutputStream. It also covers the Timer's repeated triggers and NotificationManager
 * requests matched by their conditions. MessageBus, Timer and the NotificationManager are shared
 * for the whole JVM, so registrations made in one test stay for later ones.
 */
package ca.pelvirex.java.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.notify.condition.NotificationManager;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.ProgressEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NotifyTest {
	static class Ping extends Event {
		Ping() {
			super("ping");
		}
	}

	@Test
	public void busDeliversByEventClassNotifierAndGlobally() {
		List<String> heard = new ArrayList<String>();
		MessageBus.subscribe(Ping.class, (notifier, event) -> heard.add("class " + event));
		assertTrue(MessageBus.hasListeners(Ping.class));
		Object source = new Object();
		MessageBus.subscribeToAllFrom(source, (notifier, event) -> heard.add("from source"));
		// heard.add returns true, so this global listener always returns false.
		Listener global = (notifier, event) -> heard.add("global") && false;
		MessageBus.subscribe(global);
		MessageBus.notify(source, new Ping());
		MessageBus.notify(this, new Ping());
		// From source, the class listener, the source listener and the global listener are heard
		// in that order. From this, only the class listener is heard, so the global listener that
		// returned false is not called a second time.
		assertEquals(Arrays.asList("class Ping: ping", "from source", "global", "class Ping: ping"), heard);

		NotifierImpl notifier = new NotifierImpl(new ListenerImpl());
		// A listener may add another while it is notified.
		notifier.addListener((from, event) -> {
			notifier.addListener((f, e) -> true);
			return true;
		});
		notifier.addListener((from, event) -> heard.add("notifier " + ((ProgressEvent) event).percentageRound));
		// One of four gives a percentageRound of 25.
		notifier.notify(new ProgressEvent(1, 4));
		assertTrue(heard.contains("notifier 25"));

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Each printed line reaches the listener as a ReadLineEvent, and its bytes still reach the
		// wrapped stream.
		new NotifyingOutputStream((from, event) -> heard.add("line " + ((NotifyingOutputStream.ReadLineEvent) event).line), written)
				.println("hello");
		assertTrue(heard.contains("line hello") && written.toString().equals("hello\n"));
	}

	@Test(timeout = 20000)
	public void timerTriggersUntilToldToStop() throws Exception {
		// The interval property is set before the Timer is first used in this test.
		System.setProperty("ca.pelvirex.java.notify.Timer.interval", "100");
		CountDownLatch triggered = new CountDownLatch(2);
		// The trigger returns true after the first count, so it is run again. After the second
		// count it returns false.
		Timer.addTrigger(() -> {
			triggered.countDown();
			return triggered.getCount() > 0;
		}, 10);
		assertTrue(triggered.await(15, TimeUnit.SECONDS));
		// The Timer thread is a daemon thread.
		assertTrue(Timer.getInstance().isDaemon());
	}

	/**
	 * A condition that matches any condition with an equal key.
	 */
	static class Keyed implements NotificationCondition {
		final String key;

		Keyed(String key) {
			this.key = key;
		}

		public boolean triggeredBy(NotificationCondition nc) {
			return key.equals(nc.getKey());
		}

		public Object getKey() {
			return key;
		}
	}

	@Test
	public void notificationManagerTellsTheListenersStillRequested() {
		List<String> told = new ArrayList<String>();
		NotificationListener first = (source, condition) -> told.add("first");
		NotificationListener second = (source, condition) -> told.add("second");
		NotificationManager manager = NotificationManager.getManager();
		manager.addNotificationRequest(new Keyed("door"), first);
		manager.addNotificationRequest(new Keyed("door"), first);
		manager.addNotificationRequest(new Keyed("door"), second);
		manager.removeNotificationRequest(new Keyed("door"), second);
		manager.triggerNotification(null, new Keyed("door"));
		manager.triggerNotification(null, new Keyed("door"));
		// first was added twice and the condition triggered twice, yet "first" is heard once. The
		// removed request for second is never heard.
		assertEquals(Arrays.asList("first"), told);

		manager.addNotificationRequest(new Keyed("bell"), second);
		// Removing by listener alone also drops second's pending bell request.
		manager.removeNotificationRequest(second);
		manager.triggerNotification(null, new Keyed("bell"));
		assertEquals(Arrays.asList("first"), told);
	}

	/** A temperature read, or one that a request waits for. */
	static class Reading extends Keyed {
		final int degrees;

		Reading(int degrees) {
			super("temp");
			this.degrees = degrees;
		}

		@Override
		public boolean triggeredBy(NotificationCondition nc) {
			// Casts the triggering condition to Reading. A request is met by any reading at or
			// above its own degrees.
			return ((Reading) nc).degrees >= degrees;
		}
	}

	@Test
	public void requestsNotMatchedByATriggerWaitForALaterOne() {
		List<String> told = new ArrayList<String>();
		NotificationManager manager = NotificationManager.getManager();
		manager.addNotificationRequest(new Reading(80), (source, condition) -> told.add("hot"));
		manager.addNotificationRequest(new Reading(50), (source, condition) -> told.add("warm"));
		manager.triggerNotification(null, new Reading(60));
		manager.triggerNotification(null, new Reading(90));
		// A reading of 60 meets the 50 request but not the 80 one. The reading of 90 then meets
		// 80, and warm is not told again.
		assertEquals(Arrays.asList("warm", "hot"), told);
	}
}
