/*
 * Exercises the common helpers through what they return: GoodExec's exit code and captured output,
 * StringUtils parsing with fallback defaults and date round trips (also on four threads at once),
 * hex conversion both ways, FilenameFilterGlob matching, the output of CryptUtils.main, and the
 * filter in NicUtils.getNonLocalNicList. The crypt test swaps System.out and puts it back.
 */
package com.obmetra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CommonTest {

	@Test
	public void goodExecCollectsOutputAndExitCode() {
		GoodExec exec = new GoodExec();
		// The script after -c has no literal space, with ${IFS} in place of each one, so it stays
		// a single word of the command string.
		assertEquals(3, exec.exec("sh -c echo${IFS}hello;exit${IFS}3"));
		assertEquals("hello" + System.getProperty("line.separator"), exec.getStdout());
		assertEquals("", exec.getStderr());
	}

	@Test
	public void goodExecOfMissingCommandGivesMinusOne() {
		GoodExec exec = new GoodExec();
		// A command that cannot start gives -1 and leaves stdout empty instead of throwing.
		assertEquals(-1, exec.exec("/no/such/command"));
		assertEquals("", exec.getStdout());
	}

	@Test
	public void stringConversionsFallBackToDefaults() {
		assertEquals(7, StringUtils.toint("7", 1));
		// Text that is not a whole integer falls back to the default: "3.0" gives 1.
		assertEquals(1, StringUtils.toint("3.0", 1));
		assertEquals(Integer.valueOf(5), StringUtils.toInteger("x", 5));
		assertEquals(2.5f, StringUtils.tofloat("2.5"), 0f);
		assertNull(StringUtils.toDouble(""));
		// The default true is not used here: "yes" reads as false.
		assertFalse(StringUtils.toboolean("yes", true));
		assertEquals("", StringUtils.toString(null));

		Date d = StringUtils.toDateTime("03/14/2010 02:30:00PM", null);
		assertEquals("03/14/2010 02:30:00PM", StringUtils.dateTimeToString(d));
		// date-only text still parses, at midnight
		assertEquals("03/14/2010 12:00:00AM", StringUtils.dateTimeToString(StringUtils.toDateTime("03/14/2010", null)));
		assertEquals("03/14/2010", StringUtils.dateToString(StringUtils.toDate("03/14/2010 02:30:00PM", null)));
		assertNull(StringUtils.toDate("garbage", null));
	}

	@Test
	public void datesConvertRightOnManyThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		// Four tasks with days 10 to 13 each do 2000 round trips. If threads mix up each other's
		// results, the text differs and that task returns false.
		for (int t = 10; t < 14; t++) {
			final String s = "03/" + t + "/2010 02:30:00PM";
			results.add(pool.submit(() -> {
				for (int i = 0; i < 2000; i++)
					if (!s.equals(StringUtils.dateTimeToString(StringUtils.toDateTime(s, null))))
						return false;
				return true;
			}));
		}
		// f.get() rethrows an exception from a task, so a crash on any thread also fails the test.
		for (Future<Boolean> f : results)
			assertTrue(f.get());
		pool.shutdown();
	}

	@Test
	public void hexRoundTrip() {
		byte[] b = { 0x01, (byte)0xA5, (byte)0xFF };
		assertEquals("01 A5 FF", HexUtils.bytesToHexStr(b));
		// Offset 1, length 2 and false give only A5 and FF, with no separator.
		assertEquals("A5FF", HexUtils.bytesToHexStr(b, 1, 2, false));
		// Spaces between digits are skipped when parsing.
		assertArrayEquals(b, HexUtils.hexStrToBytes("01 A5FF"));
		// a trailing odd digit is dropped
		assertArrayEquals(new byte[] { 0x12 }, HexUtils.hexStrToBytes("123"));
		StringBuilder sb = new StringBuilder();
		HexUtils.appendHex(sb, (byte)0xA5);
		assertEquals("A5", sb.toString());
	}

	@Test(expected = NumberFormatException.class)
	public void hexRejectsNonHex() {
		HexUtils.hexStrToBytes("zz");
	}

	@Test
	public void globFilterMatchesWholeNames() {
		FilenameFilterGlob glob = new FilenameFilterGlob(new String[] { "a*c", "?.txt" });
		File dir = new File(".");
		assertTrue(glob.accept(dir, "ac"));
		assertTrue(glob.accept(dir, "abbc"));
		// A pattern must match the whole name: "abcd" fails a*c because it does not end in c.
		assertFalse(glob.accept(dir, "abcd"));
		assertTrue(glob.accept(dir, "x.txt"));
		assertFalse(glob.accept(dir, "X.TXTX"));
		// Matching is case sensitive until setCaseSensitivity(false) is called.
		assertFalse(glob.accept(dir, "A.C"));
		glob.setCaseSensitivity(false);
		assertTrue(glob.accept(dir, "ABC"));
		// With no patterns, no name is accepted.
		assertFalse(new FilenameFilterGlob(new String[0]).accept(dir, "a"));
	}

	@Test
	public void cryptCheckReportsHighEncryption() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			CryptUtils.main(new String[0]);
		} finally {
			// Restored in finally, so later tests print to the real console even if main throws.
			System.setOut(old);
		}
		// Java 17 has unlimited AES keys
		assertEquals("testCipherRequirements = null", buf.toString().trim());
	}

	@Test
	public void nicListLeavesOutLoopback() throws Exception {
		// If there is no non-loopback interface, the loop body never runs and the test passes.
		for (NetworkInterface nic : NicUtils.getNonLocalNicList()) {
			InetAddress first = NicUtils.getFirstInetAddress(nic);
			assertFalse(first.isLoopbackAddress());
			assertFalse(nic.isLoopback());
		}
	}
}
