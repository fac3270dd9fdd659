/*
 * Checks DirectorySorter against a temporary folder of twelve files. It covers paging, a full
 * listing under every sort field and ascending size order. It then runs the sorter's own main in a
 * child JVM, once with the folder and once with no argument, and reads what it prints and its exit
 * code.
 */
package ca.pelvirex.java.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DirectorySorterTest {
	@Test
	public void listingsAreCompletePagedAndOrdered() throws Exception {
		File dir = Files.createTempDirectory("sorted").toFile();
		// The files are a.txt to l.txt. The first six hold 100 bytes and the rest 200+i bytes, so
		// g.txt to l.txt run 206 to 211. All share one modified time, so the time field cannot
		// tell them apart.
		for (int i = 0; i < 12; i++) {
			File file = new File(dir, (char) ('a' + i) + ".txt");
			Files.write(file.toPath(), new byte[i < 6 ? 100 : 200 + i]);
			file.setLastModified(1000000000000L);
		}
		DirectorySorter sorter = new DirectorySorter(dir);
		// Asking from 3 for 4 files is expected to start at c.txt, the third name.
		assertEquals(4, sorter.getFiles(3, 4).size());
		assertEquals("c.txt", sorter.getFiles(3, 4).get(0).getName());
		// Every sort field, in descending order, must still list all twelve files.
		for (DirectorySorter.SortField field : DirectorySorter.SortField.values()) {
			sorter.setOrder(field, DirectorySorter.SortOrder.DESCENDING);
			assertEquals(field.toString(), 12, sorter.getFiles().size());
		}
		sorter.setOrder(DirectorySorter.SortField.SIZE, DirectorySorter.SortOrder.ASCENDING);
		List<String> names = new ArrayList<String>();
		for (File file : sorter.getFiles())
			names.add(file.getName());
		// The six 100-byte files tie on size, and the expected list holds them in name order,
		// followed by the larger ones by growing size.
		assertEquals("[a.txt, b.txt, c.txt, d.txt, e.txt, f.txt, g.txt, h.txt, i.txt, j.txt, k.txt, l.txt]", names.toString());

		Launched run = Launched.launch(new File("."), DirectorySorter.class.getName(), dir.getPath());
		assertEquals(run.toString(), 0, run.exit);
		assertEquals(run.out, 6, run.out.split("Listing of everything").length - 1);
		assertEquals(run.out, 5, run.out.split("\na.txt ").length - 1);
		// Sorted by descending size, the files run l(211), k, j, i, h(207). Starting from 5
		// therefore gives h.txt first.
		assertTrue(run.out, run.out.contains("from: 5 spanning: 20 sort: SIZE direction: descending \nName  \t            Size\tModified\nh.txt "));
		Launched none = Launched.launch(new File("."), DirectorySorter.class.getName());
		assertNotEquals(none.toString(), 0, none.exit);
		// With no folder argument, the program must fail with a usage message rather than a stack
		// trace.
		assertTrue(none.out, none.out.contains("Usage: ") && !none.out.contains("Exception"));
	}
}
