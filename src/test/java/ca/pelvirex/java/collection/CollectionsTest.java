/*
 * Checks the collection package's containers: ExpiringHashMap's timed drop, cap and extend hook;
 * the caps of MRUHashMap and MaxSizeArrayList; JournaledArrayList's change journal across
 * serialization; AttributeHashMap listeners; ArraySubList paging; and ReflectivePool reuse. Each
 * test builds fresh instances, except that the expiring map's background threads are found by name
 * across the whole JVM.
 */
package ca.pelvirex.java.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.collection.pool.ReflectivePool;
import ca.pelvirex.java.collection.pool.Reusable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest {
	@Test(timeout = 30000)
	public void expiringMapDropsUnusedEntriesUnlessExtendedAndKeepsItsCap() throws Exception {
		List<Object> asked = new ArrayList<Object>();
		// A 500 ms lifetime, a cap of two, and a hook that records each value it is asked about;
		// because asked.add returns true, the hook answers true only for kept.
		ExpiringHashMap<String, String> map = new ExpiringHashMap<String, String>(500, 2, obj -> asked.add(obj) && obj.equals("kept"));
		assertNull(map.put("a", "dropped"));
		// put returns the previous value, as Map.put does.
		assertEquals("dropped", map.put("a", "kept"));
		map.put("b", "gone");
		map.put("b", "gone");
		assertTrue(map.containsKey("a"));
		// A third key with a cap of two must drop a, the entry touched longest ago, since b was
		// put after it.
		map.put("c", "last");
		assertEquals(2, map.size());
		assertFalse(map.containsKey("a"));
		map.put("a", "kept");
		// Waits for c to expire; a, put back after c, must then still hold kept, and the hook must
		// have been asked about kept.
		while (map.containsKey("c"))
			Thread.sleep(100);
		assertEquals("kept", map.get("a"));
		assertTrue(asked.contains("kept"));
		// The map's threads must be daemons so they never keep the JVM running.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("ExpiringHashMap-")).allMatch(Thread::isDaemon));
	}

	@Test
	public void boundedListsAndMapsKeepTheirCaps() {
		MRUHashMap<String, Integer> mru = new MRUHashMap<String, Integer>(2);
		mru.put("a", 1);
		// A miss must neither add an entry nor count as a use.
		mru.get("missing");
		mru.put("b", 2);
		// Reading a makes it recent, so putting c drops b instead.
		mru.get("a");
		mru.put("c", 3);
		assertEquals(2, mru.size());
		assertTrue(mru.containsKey("a") && mru.containsKey("c"));
		// Updating and then removing c frees its slot, so d fits beside a.
		mru.put("c", 30);
		mru.remove("c");
		mru.put("d", 4);
		assertEquals(Map.of("a", 1, "d", 4), mru);

		MaxSizeArrayList<Integer> recent = new MaxSizeArrayList<Integer>(3);
		for (int i = 0; i < 5; i++)
			recent.add(i);
		// Adding past the cap drops the oldest items, keeping the last three.
		assertEquals(Arrays.asList(2, 3, 4), recent);
	}

	@Test
	public void journaledListAndAttributeMapReportChanges() throws Exception {
		JournaledArrayList<String> journal = new JournaledArrayList<String>();
		journal.add("a");
		journal.addAll(Arrays.asList("b", "c"));
		journal.remove("b");
		// addQuietly adds without journaling, so q does not appear in takeAdded.
		journal.addQuietly("q");
		assertEquals(Arrays.asList("a", "c"), journal.takeAdded());
		assertEquals(Arrays.asList("b"), journal.takeRemoved());
		// After takeAdded the journal of additions is empty.
		assertTrue(journal.getAdded().isEmpty());
		// Read back from its serialized form, the list journals again.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(journal);
		@SuppressWarnings("unchecked")
		JournaledArrayList<String> copy = (JournaledArrayList<String>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		copy.add("d");
		// Only d appears, so the copy's journal started from the empty state it was written with
		// and still records new additions.
		assertEquals(Arrays.asList("d"), copy.takeAdded());

		List<String> heard = new ArrayList<String>();
		AttributeHashMap attributes = new AttributeHashMap();
		attributes.registerListener(new AttributeMapListener() {
			public void onSetAttribute(AttributeMap map, String name, Object value) {
				heard.add(name + "=" + value);
			}

			public void onRemoveAttribute(AttributeMap map, String name) {
				heard.add("-" + name);
			}
		});
		attributes.setValue("size", 3);
		// Setting an equal value again is expected to fire no second event.
		attributes.setValue("size", 3);
		attributes.removeAttribute("size");
		assertEquals(Arrays.asList("size=3", "-size"), heard);
		assertFalse(attributes.hasValue("size"));
	}

	@Test
	public void subListsPageTheirSource() {
		List<String> all = Arrays.asList("A", "B", "C", "D", "E");
		// Start 1 and length 2 over the five-item list select B and C.
		ArraySubList<String> page = new ArraySubList<String>(all, 1, 2);
		assertEquals(Arrays.asList("B", "C"), page);
		assertEquals(5, page.getSuperSetSize());
		assertEquals(1, page.getStartPos());
		// SPANNING_ALL runs the page to the end of the source.
		assertEquals(Arrays.asList("D", "E"), new ArraySubList<String>(all, 3, SubList.SPANNING_ALL));
		StringListImpl strings = new StringListImpl();
		strings.add("x");
		assertEquals("x", strings.getString(0));
	}

	public static class Worker implements Reusable {
		int resets;

		public void reset() {
			resets++;
		}
	}

	@Test
	public void poolReusesResetInstances() throws Exception {
		ReflectivePool pool = new ReflectivePool(Worker.class);
		// With room for only one pooled instance, the second return must be dropped.
		pool.setMaxSize(1);
		Worker first = (Worker) pool.takeInstance();
		Worker second = (Worker) pool.takeInstance();
		pool.returnInstance(first);
		pool.returnInstance(second);
		assertEquals(1, pool.getPooled().size());
		assertSame(first, pool.takeInstance());
		// The reused instance must have been reset exactly once between its return and this take.
		assertEquals(1, first.resets);
	}
}
