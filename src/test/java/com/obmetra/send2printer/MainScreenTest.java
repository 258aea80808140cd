/*
 * Exercises MainActivity's job list against the raw queue of pqInfo. Jobs come in through
 * QueueJobActivity.printContent, ServiceRunner runs the background sends, and results are read
 * from the list adapter, toasts, the queue and the printed output. Before each test the screen is
 * rebuilt and the same queue fetched. Two helpers render one list row and fake a context-menu
 * choice on a row, so job actions can be called directly.
 */
package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The main screen shows the default printer's queue and works on it. */
public class MainScreenTest extends PrintingBase {
	/**
	 * Rebuilt before each test; queue is the raw queue for pqInfo, whose jobs the list shows.
	 */
	MainActivity main;
	PrintQueue queue;

	@Before
	public void openMainScreen() {
		// Cleared so that no printer carried over in the singleton picks the screen's printer.
		IntentExtraUtils.getSingleton().putExtra(MainActivity.KEY_PQINFO, null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		queue = PrintQueueFactory.getOrCreateRawQueue(pqInfo);
	}

	void share(String text) {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// The assert makes a refused share fail the test at once.
		assertTrue(QueueJobActivity.printContent(main, i, pqInfo));
	}

	/** the texts of the list's row for the job at position */
	String row(int position) {
		// A null convertView makes the adapter inflate a fresh row, so the texts show the job's
		// current state.
		View v = main.getListAdapter().getView(position, null, main.getListView());
		return ((TextView)v.findViewById(R.id.job_title)).getText() + " / " + ((TextView)v.findViewById(R.id.job_status)).getText();
	}

	/** a context menu item on the job row at position */
	static RoboMenuItem jobMenuItem(int id, final int position) {
		// Overriding getMenuInfo lets onContextItemSelected find the row through
		// AdapterContextMenuInfo, as a long press would; position also serves as the row id.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void listFollowsTheQueueUntilTheJobIsSent() throws Exception {
		share("first job");
		assertEquals(1, main.getListAdapter().getCount());
		// Before any started service has run, the job shows as Queueing.
		assertEquals("text/plain (text/plain) / Queueing", row(0));

		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(first job) show"));
		// Once it is sent, the job leaves the queue and the list empties.
		assertEquals(0, main.getListAdapter().getCount());
		assertEquals("Background send completed successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSendKeepsTheJobAndRemoveDeletesIt() throws Exception {
		// With the test printer closed the send fails, so the job stays in the queue as Queued and
		// its spool file stays on disk.
		printer.close();
		share("kept");
		ServiceRunner.runStartedServices();
		assertEquals("Background send completed with errors.", ShadowToast.getTextOfLatestToast());
		assertEquals("text/plain (text/plain) / Queued", row(0));
		File spool = queue.peek().getSpoolFile();
		assertTrue(spool.exists());

		// Removing a job also deletes its spool file.
		main.onContextItemSelected(jobMenuItem(R.id.remove_job, 0));
		assertEquals(0, queue.getJobCount());
		assertEquals(0, main.getListAdapter().getCount());
		assertFalse(spool.exists());
	}

	@Test
	public void deleteAllEmptiesTheQueue() throws Exception {
		share("one");
		share("two");
		assertEquals(2, main.getListAdapter().getCount());
		main.findViewById(R.id.btnDeleteAll).performClick();
		assertEquals(0, queue.getJobCount());
		assertEquals(0, main.getListAdapter().getCount());
	}

	@Test
	public void sendNowAndResendSendWhatIsQueued() throws Exception {
		// The job is put straight into the queue, not shared, so the send starts only when Send
		// Now is pressed.
		PrintJob job = new PrintJob("waiting", null, "sent later", "text/plain");
		queue.enqueue(job);
		main.findViewById(R.id.btnSendNow).performClick();
		assertEquals("Background send triggered...", ShadowToast.getTextOfLatestToast());
		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(sent later) show"));
		assertEquals("Background send completed successfully.", ShadowToast.getTextOfLatestToast());

		queue.enqueue(new PrintJob("again", null, "resent", "text/plain"));
		// Resend on row 0 starts another send, and the printer then receives the second job.
		main.onContextItemSelected(jobMenuItem(R.id.resend_job, 0));
		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(resent) show"));
	}

	@Test
	public void printClipboard() throws Exception {
		ClipboardManager clipboard = (ClipboardManager)main.getSystemService(Context.CLIPBOARD_SERVICE);
		// With nothing copied, the item only shows a toast and queues nothing.
		shadowOf(main).clickMenuItem(R.id.print_clipboard);
		assertEquals("Clipboard is empty.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, queue.getJobCount());

		clipboard.setText("copied text");
		shadowOf(main).clickMenuItem(R.id.print_clipboard);
		assertEquals(1, queue.getJobCount());
		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(copied text) show"));
	}

	@Test
	public void menuOpensAppSettingsAndManagePrinters() {
		shadowOf(main).clickMenuItem(R.id.app_settings);
		assertEquals(AppSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Rebuilt so that the second menu item's started activity is read from a screen of its
		// own.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.manage_printers);
		assertEquals(ManagePrintersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void choosingAnotherPrinterRestartsTheScreenForIt() {
		// A second saved printer gives the spinner two entries.
		PrinterSettings settings = PrinterSettings.loadSharedPreferences(app);
		settings.add(new com.obmetra.send2printer.print_queue.PrintQueueInfo("Upstairs", "127.0.0.1",
				com.obmetra.send2printer.print_queue.PrintQueueInfo.TYPE.LPR, 515, "lp", pqInfo.getPrinterType()));
		settings.saveToSharedPreferences();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		android.widget.Spinner spinner = main.findViewById(R.id.selectPrinter);
		assertEquals(2, spinner.getCount());
		// Choosing the other printer finishes this screen and starts MainActivity again, with the
		// chosen PrintQueueInfo handed over through the singleton extra.
		spinner.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(IntentExtraUtils.getSingleton().getExtra(MainActivity.KEY_PQINFO));
		assertEquals("Upstairs", ((com.obmetra.send2printer.print_queue.PrintQueueInfo)IntentExtraUtils.getSingleton().getExtra(MainActivity.KEY_PQINFO)).getName());
	}
}
