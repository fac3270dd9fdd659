/*
 * Exercises the general helpers in Util, StackUtil, ProgressCalculator, FreeSpaceInfo and AWTUtil
 * against fixed inputs and checks their exact results.
 */
package ca.pelvirex.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.file.FreeSpaceInfo;

import java.awt.Color;
import java.io.File;

import org.junit.Test;

public class HelpersTest {
	@Test
	public void utilParsesListsAndRangesAndConvertsBytes() throws Exception {
		assertArrayEquals(new int[]{5}, Util.parseToIntArray("5"));
		assertArrayEquals(new int[]{1, 2}, Util.parseToIntArray("1,2"));
		// Ranges are inclusive and are expanded in place, so "1-3,7" gives 1, 2, 3, 7.
		assertArrayEquals(new int[]{1, 2, 3, 7}, Util.parseToIntArray("1-3,7"));
		assertArrayEquals(new int[]{4, 6, 7}, Util.parseToIntArray("4,6-7"));
		short[] shorts = Util.byteArrayToShortArray(new byte[]{1, 2, 3, 4});
		// Bytes are paired low byte first: bytes 1, 2 become 0x0201.
		assertArrayEquals(new short[]{0x0201, 0x0403}, shorts);
		assertArrayEquals(new byte[]{1, 2, 3, 4}, Util.shortArrayToByteArray(shorts));
		// Offset 1 and count 2 take -2 and 300. -2 is 0xFFFE, which gives bytes -2, -1, and 300 is
		// 0x012C, which gives 44, 1.
		assertArrayEquals(new byte[]{-2, -1, 44, 1}, Util.shortArrayToByteArray(new short[]{0x0102, -2, 300}, 1, 2));
		assertArrayEquals(new short[]{0x0403}, Util.byteArrayToShortArray(new byte[]{1, 2, 3, 4}, 2, 2));
		// 1536 bytes turned into text and parsed back must give the same count.
		assertEquals(1536, Util.stringToBytes(Util.lengthToString(1536)));
		assertEquals(HelpersTest.class, StackUtil.getCallingClass());
		assertEquals("example.com", Util.parseURLFrom("visit example.com now"));
		assertEquals("x.com", Util.parseURLFrom("go to x.com"));
		// A bare domain is found without a scheme, but a trailing parenthesis stays attached to a
		// URL that has one.
		assertEquals("http://example.com)", Util.parseURLFrom("see (http://example.com) now"));
	}

	@Test
	public void progressIsReportedInReadableForms() throws Exception {
		ProgressCalculator progress = new ProgressCalculator(4096);
		// The pause makes the elapsed time about 2.1 s. 1024 bytes in that time is roughly 490
		// B/s, and the remaining 3072 bytes at that rate take about 6.3 s, hence the 5000 to 7000
		// ms window for the ETA.
		Thread.sleep(2100);
		progress.update(1024);
		assertEquals("1.0K", progress.currBytesStr);
		assertEquals("4.0K", progress.totalBytesStr);
		assertEquals("25.0%", progress.pctStr);
		assertTrue(progress.rateStr, progress.rateStr.matches("\\d+B/s"));
		assertTrue(progress.etaMillis > 5000 && progress.etaMillis < 7000);
		assertTrue(progress.etaStr, progress.etaStr.matches("\\d+s"));
		assertTrue(progress.toString().startsWith("1.0K of 4.0K  25.0%"));

		FreeSpaceInfo space = new FreeSpaceInfo(new File("."));
		assertTrue(space.getPercentUsed(), space.getPercentUsed().endsWith("%"));
		assertEquals(Color.RED, AWTUtil.colorFromString("#FF0000", Color.BLACK));
	}
}
