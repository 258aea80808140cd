package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutPrinterTheStartOpensManagePrinters() {
		// Android skips onStart and onResume of an activity that finishes in onCreate
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// Finishing during create() is what makes the start go on to another screen.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ManagePrintersActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withPrinterTheMainScreenShowsItsEmptyQueue() {
		PrinterSettings settings = PrinterSettings.loadSharedPreferences(RuntimeEnvironment.getApplication());
		settings.add(new PrintQueueInfo("Office", "127.0.0.1", PrintQueueInfo.TYPE.RAW, 9100, "raw", PRINTER_TYPE.POSTSCRIPT_BW));
		settings.saveToSharedPreferences();

		// setup() runs the full lifecycle, since this screen stays open.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = main.findViewById(R.id.selectPrinter);
		assertEquals("Office （默认）", spinner.getSelectedItem().toString());
		// No job was queued, so the list adapter has no rows.
		assertEquals(0, main.getListAdapter().getCount());
		// When the list is empty, the view with android.R.id.empty is shown in its place.
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
	}
}
