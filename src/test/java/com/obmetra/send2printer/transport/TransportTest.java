package com.obmetra.send2printer.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.PrintQueueListener;
import com.obmetra.send2printer.print_queue.PrintQueueUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PrinterStandIn;

/** A spool file reaches the printer stand-in through PrintQueueUtils.sendJob, as BackgroundService sends it. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	/**
	 * TemporaryFolder removes the printer's job folder and the spool files after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	PrinterStandIn printer;
	/**
	 * Filled by the listener that send adds, in the order the statuses change. It is shared by
	 * every send in a test, so a test that sends more than once clears it first.
	 */
	final List<PrintJob.STATUS> statuses = new ArrayList<PrintJob.STATUS>();

	@Before
	public void startPrinter() throws Exception {
		// No protocol is listening yet; each test calls listen for just the one it needs.
		printer = new PrinterStandIn(tmp.newFolder("printer"));
	}

	@After
	public void stopPrinter() throws Exception {
		printer.close();
	}

	/** queues a job with a spool file of the given bytes and sends it */
	boolean send(PrintQueueInfo.TYPE type, int port, String queueName, String jobName, byte[] data) throws Exception {
		PrintQueue queue = PrintQueueFactory.getOrCreateRawQueue(
				new PrintQueueInfo("P" + port, "127.0.0.1", type, port, queueName, PRINTER_TYPE.POSTSCRIPT_BW));
		File spool = tmp.newFile();
		try (FileOutputStream os = new FileOutputStream(spool)) {
			os.write(data);
		}
		PrintJob job = new PrintJob(jobName, null, "text", "text/plain");
		// The spool file is set directly, so the job is sent as these exact bytes with no
		// rendering step.
		job.setSpoolFile(spool);
		queue.enqueue(job);
		// The listener is added after enqueue, so only the status changes made by sendJob are
		// recorded.
		queue.addListener(new PrintQueueListener() {
			public void printJobAdded(PrintJob j) {}
			public void printJobRemoved(PrintJob j) {}
			public void printJobStatusChanged(PrintJob j) { statuses.add(j.getStatus()); }
		});
		return PrintQueueUtils.sendJob(queue, job);
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// i * 7 cast to byte varies from byte to byte, so any byte lost, added or moved in transit
		// fails the array comparison.
		for (int i = 0; i < n; i++)
			b[i] = (byte)(i * 7);
		return b;
	}

	@Test
	public void rawSendsTheSpoolFile() throws Exception {
		// Port 0 lets the printer take any free port, which listen returns.
		int port = printer.listen("RAW", 0);
		byte[] data = bytes(10000);
		// 10000 bytes exceed the receiver's 4096-byte buffer. The RAW side keeps reading until the
		// sender closes the connection.
		assertTrue(send(PrintQueueInfo.TYPE.RAW, port, "raw", "job", data));
		assertArrayEquals(data, printer.takeJob(5000).data);
		assertEquals("[Sending, Sent]", statuses.toString());
	}

	@Test
	public void lprSendsQueueJobNameAndData() throws Exception {
		int port = printer.listen("LPR", 0);
		byte[] data = bytes(5000);
		StringBuilder longName = new StringBuilder();
		// A 100-character job name, longer than the 80 characters the sender is expected to keep.
		for (int i = 0; i < 10; i++)
			longName.append("0123456789");
		assertTrue(send(PrintQueueInfo.TYPE.LPR, port, "lp1", longName.toString(), data));
		PrinterStandIn.Job job = printer.takeJob(5000);
		assertArrayEquals(data, job.data);
		assertEquals("lp1", job.queue);
		// the job name is cut to 80 characters
		assertEquals(longName.substring(0, 80), job.name);
		// The control file is expected to hold an l line naming the data file dfA, which asks for
		// the file to print as it is.
		assertTrue(job.control.contains("\nldfA"));
		assertEquals("[Sending, Sent]", statuses.toString());
	}

	@Test
	public void bjnpSendsHeaderAndData() throws Exception {
		int port = printer.listen("BJNP", 0);
		byte[] data = bytes(3000);
		assertTrue(send(PrintQueueInfo.TYPE.BJNP, port, "", "job", data));
		// the stand-in reads exactly the length the header gives
		assertArrayEquals(data, printer.takeJob(5000).data);
	}

	@Test
	public void refusedConnectionLeavesTheJobQueued() throws Exception {
		// Binding port 0 and closing the socket at once yields a port that was free and now
		// refuses connections.
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		// Every transport type is tried against the refused port. Each must return false and put
		// the job back to Queued.
		for (PrintQueueInfo.TYPE type : PrintQueueInfo.TYPE.values()) {
			statuses.clear();
			assertFalse(send(type, port, "lp", "job", bytes(10)));
			assertEquals("[Sending, Queued]", statuses.toString());
		}
		// No transport may have reached the printer; the check waits 100 ms for a job.
		assertNull(printer.takeJob(100));
	}
}
