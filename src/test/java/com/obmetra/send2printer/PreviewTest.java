package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.PrinterStandIn;

/** With "preview before printing" on, shared content is shown before it is queued. */
public class PreviewTest extends PrintingBase {
	/**
	 * Longer than 75 characters, so the data field shows the cut form: the first 75 characters
	 * followed by "...".
	 */
	static final String LONG_TEXT = "Preview me, a text longer than the seventy-five characters the field shows at most";
	Intent shared;
	QueueJobActivity preview;

	@Before
	public void openPreview() {
		AppSettings settings = AppSettings.loadSharedPreferences(app);
		settings.setPreviewBeforePrinting(true);
		// This runs before each test's open(), so the setting is stored before the activity is
		// created.
		settings.saveToSharedPreferences();
		shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LONG_TEXT);
	}

	QueueJobActivity open() {
		// setup() runs the activity through create, start, resume and visible, so its views exist
		// for findViewById.
		return Robolectric.buildActivity(QueueJobActivity.class, shared).setup().get();
	}

	String field(int id) {
		// Casts to EditText, so it may only be called with ids of EditText fields.
		return ((EditText)preview.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePrinterAndTheIntent() {
		preview = open();
		// Unlike a share without preview, the activity stays open instead of queuing and
		// finishing.
		assertFalse(preview.isFinishing());
		assertEquals("Office (Default)", ((Spinner)preview.findViewById(R.id.selectPrinter)).getSelectedItem().toString());
		// A text share has no data URI, and the field shows the word "null" for it.
		assertEquals("null", field(R.id.dataUri));
		assertEquals(LONG_TEXT.substring(0, 75) + "...", field(R.id.dataString));
		assertEquals(Intent.ACTION_SEND, field(R.id.strAction));
		assertEquals("", field(R.id.strScheme));
		assertEquals("text/plain", field(R.id.strType));
		// nothing is queued before Print
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void printGoesToThePrinterChosenInTheSpinner() throws Exception {
		PrinterStandIn upstairs = new PrinterStandIn(new File(tmp.getRoot(), "upstairs"));
		try {
			PrinterSettings settings = PrinterSettings.loadSharedPreferences(app);
			settings.add(new PrintQueueInfo("Upstairs", "127.0.0.1", PrintQueueInfo.TYPE.RAW, upstairs.listen("RAW", 0), "raw", pqInfo.getPrinterType()));
			settings.saveToSharedPreferences();
			preview = open();
			((Spinner)preview.findViewById(R.id.selectPrinter)).setSelection(1);
			// Idles the main looper so the spinner's selection is delivered before Print is
			// clicked.
			shadowOf(Looper.getMainLooper()).idle();
			preview.findViewById(R.id.btnPrint).performClick();
			ServiceRunner.runStartedServices();
			// takeJob waits up to 10000 ms; shared text appears inside a PostScript string, hence
			// the leading "(".
			assertTrue(new String(upstairs.takeJob(10000).data).contains("(Preview me, a text"));
			// A 100 ms wait is enough to show that Office received nothing.
			assertNull(printer.takeJob(100));
		} finally {
			upstairs.close();
		}
	}

	@Test
	public void queueOpensTheMainScreenForThePrinter() {
		preview = open();
		preview.findViewById(R.id.btnQueue).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// The printer reaches MainActivity through the IntentExtraUtils singleton, not through the
		// intent's extras.
		assertEquals(pqInfo, IntentExtraUtils.getSingleton().getExtra(MainActivity.KEY_PQINFO));
	}

	@Test
	public void sendInfoToDeveloper() {
		preview = open();
		shadowOf(preview).clickMenuItem(R.id.send_info_to_developer);
		Intent mail = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("Action: android.intent.action.SEND\n\n"));
		assertTrue(body.contains("Type: text/plain\n\n"));
		// The mail carries the full text, not the 75-character cut shown in the field, and each
		// entry ends with a blank line.
		assertTrue(body.contains("Data String: " + LONG_TEXT + "\n\n"));
	}
}
