/*
 * Checks that a job queued for the saved printer is written to a state file in that printer's
 * spool directory. It also checks that a new PrintQueueBasicImpl, built from a copy of the same
 * PrintQueueInfo, reads the job back. Finally it overwrites the state file with XML that holds a
 * PrintQueueInfo instead of jobs and expects a fresh queue to start empty.
 */
package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.impl.PrintQueueBasicImpl;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class QueuePersistenceTest extends PrintingBase {

	@Test
	public void queuedJobsComeBackAfterARestart() throws Exception {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "kept for later");
		assertTrue(QueueJobActivity.printContent(app, i, pqInfo));
		// The state file already exists right after queuing, before any service runs.
		assertTrue(new File(pqInfo.getSpoolDir(), PrintQueueBasicImpl.STATE_FILENAME).exists());

		// the restarted app makes a new queue for the same printer
		PrintQueue restored = new PrintQueueBasicImpl(new PrintQueueInfo(pqInfo));
		assertEquals(1, restored.getJobCount());
		PrintJob job = restored.peek();
		// A shared text job is named after its MIME type.
		assertEquals("text/plain", job.getJobName());
		assertEquals("kept for later", job.getDataString());
		// No service has run, so the job has not moved past Queueing.
		assertEquals(PrintJob.STATUS.Queueing, job.getStatus());

		// a state file that another app changed to hold something other than jobs is not read
		try (FileOutputStream os = new FileOutputStream(new File(pqInfo.getSpoolDir(), PrintQueueBasicImpl.STATE_FILENAME))) {
			os.write("<linked-list><com.obmetra.send2printer.print_queue.PrintQueueInfo/></linked-list>".getBytes());
		}
		assertEquals(0, new PrintQueueBasicImpl(new PrintQueueInfo(pqInfo)).getJobCount());
	}
}
