package com.obmetra.send2printer;

import android.app.Application;

import java.io.File;

import com.obmetra.send2printer.background.BackgroundService;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.PrinterStandIn;

/** A saved PostScript printer on RAW, which is the printer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PrintingBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected PrinterStandIn printer;
	protected PrintQueueInfo pqInfo;
	protected Application app;

	@Before
	public void savePrinter() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a fresh device: no queue saved by an earlier test
		deleteTree(new File(PrintQueueInfo.SPOOL_DIR_PREFIX));
		printer = new PrinterStandIn(tmp.newFolder("printer"));
		int port = printer.listen("RAW", 0);
		pqInfo = new PrintQueueInfo("Office", "127.0.0.1", PrintQueueInfo.TYPE.RAW, port, "raw", PRINTER_TYPE.POSTSCRIPT_BW);
		PrinterSettings settings = PrinterSettings.loadSharedPreferences(app);
		settings.add(pqInfo);
		settings.saveToSharedPreferences();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	@After
	public void stopPrinter() throws Exception {
		printer.close();
		// the screens a test left open go away as on a device
		BackgroundService.setAppActivity(null);
	}

	/** what the printer received next, as text */
	protected String printed() throws Exception {
		PrinterStandIn.Job job = printer.takeJob(10000);
		return job == null ? null : new String(job.data, "ISO-8859-1");
	}
}
