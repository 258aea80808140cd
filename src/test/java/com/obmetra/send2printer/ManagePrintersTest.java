/*
 * Works the printer list, the printer form and the app settings screen the way a user would, then
 * checks what PrinterSettings and AppSettings saved to shared preferences. Screens hand off
 * through started intents, and follow opens each one in turn. Dialogs are answered through
 * ShadowAlertDialog, and resultDialog polls the main looper while worker threads finish a test
 * page, an export, an import or a scan. The list writes its chosen default when its controller is
 * paused, so tests pause the list before reading settings back.
 */
package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;
import com.obmetra.send2printer.transport.BJNP;
import com.obmetra.send2printer.transport.LPR;
import com.obmetra.send2printer.transport.RAW;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Manage printers, the printer form and the app settings screen. */
public class ManagePrintersTest extends PrintingBase {

	/**
	 * Kept so tests can pause the list, which saves the chosen default.
	 */
	ActivityController<ManagePrintersActivity> listController;

	ManagePrintersActivity openList() {
		// setup runs create, start and resume; each call replaces the controller, so pause acts on
		// the latest list.
		listController = Robolectric.buildActivity(ManagePrintersActivity.class).setup();
		return listController.get();
	}

	/** opens the activity the given one started */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Fails if the started activity is not of the expected class, then builds and sets up that
		// activity from the same intent, extras included.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	static void idle() {
		// Runs the tasks posted to the main looper, such as spinner selection callbacks, which
		// otherwise stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String rows(ManagePrintersActivity list) {
		// Joins each row's text with a trailing semicolon, so two printers read, for example,
		// "Office (Default);Attic;".
		StringBuilder sb = new StringBuilder();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(((TextView)lv.getAdapter().getView(i, null, lv)).getText()).append(';');
		return sb.toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	/** the message of the next dialog that is not a progress dialog, waiting for worker threads */
	static String resultDialog() throws Exception {
		// Polls up to 300 times at 50 ms each, about 15 seconds, skipping the progress dialog
		// shown while the work runs; it returns null if no result dialog appears.
		for (int i = 0; i < 300; i++) {
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded by type.
			if (d != null && !(d instanceof ProgressDialog) && d.isShowing())
				return shadowOf(d).getMessage().toString();
			Thread.sleep(50);
		}
		return null;
	}

	static List<PrintQueueInfo> saved(Activity a) {
		// Loads a fresh PrinterSettings from preferences, so the result shows only what was saved,
		// not edits still held in memory.
		return PrinterSettings.loadSharedPreferences(a).getPrintQueueInfos();
	}

	@Test
	public void addAPrinter() {
		ManagePrintersActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.add_printer);
		// the list finishes, and pausing saves the checked printer as the default
		listController.pause();
		PrinterSettingsActivity form = follow(list, PrinterSettingsActivity.class);
		// Runs the posted spinner callbacks so the form is settled before typing.
		idle();
		View save = form.findViewById(R.id.btnSave);

		// Save is enabled only while the required fields are filled; an empty name disables it.
		type(form, R.id.editName, "");
		assertFalse(save.isEnabled());
		type(form, R.id.editName, "Basement");
		type(form, R.id.editIp, "127.0.0.1");
		assertTrue(save.isEnabled());

		// LPR brings its port and asks for the queue name
		((Spinner)form.findViewById(R.id.selectQueueType)).setSelection(1);
		idle();
		assertEquals("515", ((EditText)form.findViewById(R.id.editPort)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.layoutQueueName).getVisibility());
		assertEquals("Line printer daemon: needs the printer's queue name.", ((TextView)form.findViewById(R.id.queueTypeComments)).getText().toString());
		type(form, R.id.editPort, "");
		assertFalse(save.isEnabled());
		type(form, R.id.editPort, "1515");
		type(form, R.id.editQueueName, "lp0");
		((Spinner)form.findViewById(R.id.selectPrinterType)).setSelection(10);
		idle();
		assertEquals("Any PostScript printer, black and white.", ((TextView)form.findViewById(R.id.printerComments)).getText().toString());
		((Spinner)form.findViewById(R.id.selectQueueType)).setSelection(0);
		idle();
		assertEquals(View.GONE, form.findViewById(R.id.layoutQueueName).getVisibility());
		((Spinner)form.findViewById(R.id.selectQueueType)).setSelection(1);
		idle();
		assertEquals("515", ((EditText)form.findViewById(R.id.editPort)).getText().toString());
		type(form, R.id.editPort, "1515");

		save.performClick();
		assertTrue(form.isFinishing());
		// Saving finishes the form and starts a new list instead of returning to the old one.
		list = follow(form, ManagePrintersActivity.class);
		// sorted by name, the first printer stays the default
		assertEquals("Basement;Office (Default);", rows(list));
		// Index 0 of the saved printers is Basement, in the same sorted order as the rows.
		PrintQueueInfo added = saved(list).get(0);
		assertEquals(PrintQueueInfo.TYPE.LPR, added.getQueueType());
		assertEquals(1515, added.getPort());
		assertEquals("lp0", added.getQueueName());
		assertEquals(PRINTER_TYPE.POSTSCRIPT_BW, added.getPrinterType());
	}

	@Test
	public void aPrinterLikeAnExistingOneIsRefused() {
		// getIntent with null opens an empty form for a new printer.
		PrinterSettingsActivity form = Robolectric.buildActivity(PrinterSettingsActivity.class,
				PrinterSettingsActivity.getIntent(app, null)).setup().get();
		idle();
		type(form, R.id.editName, "Copy");
		type(form, R.id.editIp, "127.0.0.1");
		// Same address, port and type as the Office printer; a different name is not enough for
		// the new printer to be accepted.
		type(form, R.id.editPort, Integer.toString(pqInfo.getPort()));
		((Spinner)form.findViewById(R.id.selectPrinterType)).setSelection(10);
		idle();
		form.findViewById(R.id.btnSave).performClick();
		assertEquals("A printer like this already exists: Office", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(1, saved(form).size());
	}

	@Test
	public void editDefaultAndRemove() throws Exception {
		PrinterSettings settings = PrinterSettings.loadSharedPreferences(app);
		settings.add(new PrintQueueInfo("Attic", "127.0.0.1", PrintQueueInfo.TYPE.BJNP, 8611, "", PRINTER_TYPE.EPSON_INKJET_ESCPR));
		settings.saveToSharedPreferences();
		ManagePrintersActivity list = openList();
		assertEquals("Office (Default);Attic;", rows(list));

		// a tap makes the default
		list.getListView().performItemClick(null, 1, 1);
		assertEquals("Office;Attic (Default);", rows(list));
		// Edit is reached through the same fake context-menu item that MainScreenTest builds for
		// job rows.
		list.onContextItemSelected(MainScreenTest.jobMenuItem(R.id.edit_printer, 1));
		// Pausing saves Attic as the default before the form opens.
		listController.pause();
		PrinterSettingsActivity form = follow(list, PrinterSettingsActivity.class);
		idle();
		assertEquals("Attic", ((EditText)form.findViewById(R.id.editName)).getText().toString());
		type(form, R.id.editName, "Loft");
		type(form, R.id.editPort, "8612");
		form.findViewById(R.id.btnSave).performClick();
		// Saving an edit also starts a list; openList builds one directly instead of following the
		// intent.
		assertEquals(ManagePrintersActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		list = openList();
		// the default follows the edit
		assertEquals("Loft (Default);Office;", rows(list));
		// The saved default printer carries the new port, 8612.
		assertEquals(8612, PrinterSettings.loadSharedPreferences(app).getDefaultPrintQueueInfo().getPort());

		// the main screen and the share screen use the default
		IntentExtraUtils.getSingleton().putExtra(MainActivity.KEY_PQINFO, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen's spinner selects Loft, labelled with its own default marker after the
		// name.
		assertEquals("Loft （默认）", ((Spinner)main.findViewById(R.id.selectPrinter)).getSelectedItem().toString());

		// removing the default leaves the first printer as the default
		list.onContextItemSelected(MainScreenTest.jobMenuItem(R.id.remove_printer, 0));
		assertEquals("Office (Default);", rows(list));
		// Pausing writes the new default, so reloading reads Office.
		listController.pause();
		assertEquals("Office", PrinterSettings.loadSharedPreferences(app).getDefaultPrintQueueInfo().getName());

		// removing a printer above the default keeps that default
		settings = PrinterSettings.loadSharedPreferences(app);
		settings.add(new PrintQueueInfo("Study", "127.0.0.1", PrintQueueInfo.TYPE.RAW, 9101, "", PRINTER_TYPE.POSTSCRIPT_BW));
		settings.add(new PrintQueueInfo("Yard", "127.0.0.1", PrintQueueInfo.TYPE.RAW, 9102, "", PRINTER_TYPE.POSTSCRIPT_BW));
		settings.saveToSharedPreferences();
		list = openList();
		// The rows are Office, Study and Yard: row 1 makes Study the default, then row 0 removes
		// Office, which sits above it.
		list.getListView().performItemClick(null, 1, 1);
		list.onContextItemSelected(MainScreenTest.jobMenuItem(R.id.remove_printer, 0));
		assertEquals("Study (Default);Yard;", rows(list));
		listController.pause();
		assertEquals("Study", PrinterSettings.loadSharedPreferences(app).getDefaultPrintQueueInfo().getName());

		// the settings forget the default when given the printer that was added, not their copy of it
		settings = PrinterSettings.loadSharedPreferences(app);
		settings.add(pqInfo);
		settings.setDefaultPrintQueueInfo(pqInfo);
		// Once pqInfo is removed again, getDefaultPrintQueueInfo reports Study, not the removed
		// printer.
		settings.remove(pqInfo);
		assertEquals("Study", settings.getDefaultPrintQueueInfo().getName());
	}

	@Test
	public void testPageFromTheFormTheRowAndTheMainScreen() throws Exception {
		// Opened on pqInfo, so the form shows an existing printer's values.
		PrinterSettingsActivity form = Robolectric.buildActivity(PrinterSettingsActivity.class,
				PrinterSettingsActivity.getIntent(app, pqInfo)).setup().get();
		idle();
		// the form keeps the printer's own port, and with nothing changed there is nothing to save
		assertEquals(Integer.toString(pqInfo.getPort()), ((EditText)form.findViewById(R.id.editPort)).getText().toString());
		assertFalse(form.findViewById(R.id.btnSave).isEnabled());
		// The test page is sent from a worker thread; resultDialog waits for the outcome, and the
		// printed output must then hold the test page text.
		form.findViewById(R.id.btnTest).performClick();
		assertEquals("The test page was sent.", resultDialog());
		assertTrue(printed().contains("(*** Test Page from Android***) show"));

		ManagePrintersActivity list = openList();
		// The print_test item on row 0 sends a test page for that printer, and the page names the
		// printer type.
		list.onContextItemSelected(MainScreenTest.jobMenuItem(R.id.print_test, 0));
		assertEquals("The test page was sent.", resultDialog());
		assertTrue(printed().contains("(Printer Type: POSTSCRIPT_BW) show"));

		IntentExtraUtils.getSingleton().putExtra(MainActivity.KEY_PQINFO, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The printer is closed after the main screen is built, so only the test page send fails.
		printer.close();
		shadowOf(main).clickMenuItem(R.id.print_test);
		assertEquals("The test page could not be sent.", resultDialog());
	}

	@Test
	public void exportAndImport() throws Exception {
		PrinterSettings settings = PrinterSettings.loadSharedPreferences(app);
		// The ampersand and angle brackets must be escaped in the exported XML and restored on
		// import.
		settings.add(new PrintQueueInfo("R&D <Lab>", "127.0.0.1", PrintQueueInfo.TYPE.BJNP, 8611, "", PRINTER_TYPE.EPSON_INKJET_ESCPR));
		settings.saveToSharedPreferences();
		File file = new File(tmp.getRoot(), "printers.xml");
		ManagePrintersActivity list = openList();
		// a name with XML's own characters survives saving and loading
		assertEquals("Office (Default);R&D <Lab>;", rows(list));
		list.getListView().performItemClick(null, 1, 1);
		// Pausing saves R&D <Lab> as the default, so the export writes it as such.
		listController.pause();
		list = openList();
		assertEquals("Office;R&D <Lab> (Default);", rows(list));
		shadowOf(list).clickMenuItem(R.id.export_settings);
		// The path dialog must offer IMPORT_EXPORT_FILEPATH as its default before the temp file
		// path is typed in.
		answer(ManagePrintersActivity.IMPORT_EXPORT_FILEPATH, file.getPath());
		assertEquals("The printers were exported.", resultDialog());

		// a device without printers takes them with the default the file names
		settings.removeAll();
		settings.saveToSharedPreferences();
		list = importFile(openList(), file);
		assertEquals("Office;R&D <Lab> (Default);", rows(list));
		// The imported Office equals pqInfo, so the fields that equals compares came through the
		// round trip.
		assertEquals(pqInfo, saved(list).get(0));

		// printers already there are not added again
		list = importFile(list, file);
		assertEquals("Office;R&D <Lab> (Default);", rows(list));

		shadowOf(list).clickMenuItem(R.id.import_settings);
		// A path to a file that does not exist makes the import end with a failure dialog.
		answer(ManagePrintersActivity.IMPORT_EXPORT_FILEPATH, new File(tmp.getRoot(), "missing.xml").getPath());
		assertEquals("The import failed.", resultDialog());
	}

	/** imports the file and opens the list that the import restarts */
	ManagePrintersActivity importFile(ManagePrintersActivity list, File file) throws Exception {
		shadowOf(list).clickMenuItem(R.id.import_settings);
		answer(ManagePrintersActivity.IMPORT_EXPORT_FILEPATH, file.getPath());
		// The result dialog is dismissed and the looper idled before the restart intent is read.
		assertEquals("The printers were imported.", resultDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		return follow(list, ManagePrintersActivity.class);
	}

	/** answers the question dialog, which must offer the given default */
	static void answer(String expectedDefault, String answer) {
		// The latest alert dialog is the question; its EditText has the id input, and the positive
		// button submits what was typed.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = question.findViewById(R.id.input);
		assertEquals(expectedDefault, input.getText().toString());
		input.setText(answer);
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void scanFillsTheFormFromTheFirstPrinterThatAnswers() throws Exception {
		// only the loopback range is probed, from 127.0.0.1 on
		PrinterSettingsActivity.g_strPhoneIp = "127.0.0.1";
		PrinterSettingsActivity.g_strPhoneIpPrefix = "127.0.0";
		PrinterSettingsActivity.g_lastScanIpOctet = 1;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the LPR and BJNP probes find no printer.
		try (ServerSocket closed = new ServerSocket(0)) {
			LPR.DEFAULT_PORT = closed.getLocalPort();
			BJNP.DEFAULT_PORT = closed.getLocalPort();
		}
		// RAW probes hit the test printer's port, so the first answer comes from RAW at 127.0.0.1.
		RAW.DEFAULT_PORT = pqInfo.getPort();

		PrinterSettingsActivity form = Robolectric.buildActivity(PrinterSettingsActivity.class,
				PrinterSettingsActivity.getIntent(app, null)).setup().get();
		idle();
		type(form, R.id.editIp, "");
		form.findViewById(R.id.btnScan).performClick();
		assertEquals("发现可用打印机IP/端口。", resultDialog());
		// On success the address and port fields are filled from the printer that answered.
		assertEquals("127.0.0.1", ((EditText)form.findViewById(R.id.editIp)).getText().toString());
		assertEquals(Integer.toString(pqInfo.getPort()), ((EditText)form.findViewById(R.id.editPort)).getText().toString());
		// The stored octet has moved one past the printer that answered, to 2.
		assertEquals(2, PrinterSettingsActivity.g_lastScanIpOctet);

		// Cancel stops the scan and steps back to the address it was probing
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With the printer closed, no probe can answer before the cancel.
		printer.close();
		form.findViewById(R.id.btnScan).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals("扫描取消。", resultDialog());
		// Only bounded here, since the octet depends on how far the probes had got when the scan
		// was cancelled.
		assertTrue(PrinterSettingsActivity.g_lastScanIpOctet < 256);
	}

	@Test
	public void appSettingsAreShownAndSavedOnLeaving() throws Exception {
		ActivityController<AppSettingsActivity> controller = Robolectric.buildActivity(AppSettingsActivity.class).setup();
		AppSettingsActivity screen = controller.get();
		android.widget.CheckBox scale = screen.findViewById(R.id.scale_image_to_fit_paper);
		android.widget.CheckBox background = screen.findViewById(R.id.remove_background_in_copier_mode);
		android.widget.CheckBox preview = screen.findViewById(R.id.preview_before_printing);
		// Defaults on a fresh screen: scaling and preview off, background removal on.
		assertFalse(scale.isChecked());
		assertTrue(background.isChecked());
		assertFalse(preview.isChecked());
		// help opens on top, and the screen stays under it to come back to
		shadowOf(screen).clickMenuItem(R.id.help);
		// Pausing for the help screen must not finish this screen, and only one activity is
		// started.
		controller.pause();
		assertFalse(screen.isFinishing());
		assertEquals(WebHelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(screen).getNextStartedActivity());
		controller.resume();
		scale.setChecked(true);
		background.setChecked(false);
		// Pausing with no screen on top saves the boxes, finishes, and goes back to MainActivity.
		controller.pause();
		assertTrue(screen.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		AppSettings settings = AppSettings.loadSharedPreferences(app);
		assertTrue(settings.getScaleImagesToFitPaper());
		assertFalse(settings.getRemoveBackgroundInCopierMode());
		assertFalse(settings.getPreviewBeforePrinting());
		assertTrue(((android.widget.CheckBox)Robolectric.buildActivity(AppSettingsActivity.class).setup().get()
				.findViewById(R.id.scale_image_to_fit_paper)).isChecked());

		// a shared picture is now scaled to the page
		Uri uri = Uri.parse("content://media/external/images/media/5");
		// The content resolver returns a 24 by 20 PNG for this URI, as if another app had shared
		// it.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(24, 20)));
		// Creating the share screen is enough to queue the picture, and ServiceRunner then sends
		// it.
		Robolectric.buildActivity(QueueJobActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).create();
		ServiceRunner.runStartedServices();
		// With scaling on, the small picture is printed as a 2400 by 3000 image, the same size the
		// copier tests get for a full page.
		assertTrue(printed().contains("2400 3000 1\n"));
	}
}
