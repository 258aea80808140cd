package com.obmetra.send2printer;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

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
	HttpServer server;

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
		if (server != null)
			server.stop(0);
		// the screens a test left open go away as on a device
		BackgroundService.setAppActivity(null);
	}

	/** a black picture as PNG */
	protected static byte[] png(int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLACK);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/** a picture stream of 32 x 18 black pixels, in a file whose name has a space */
	protected File pictureStreamFile() throws Exception {
		Picture p = new Picture();
		p.beginRecording(32, 18).drawRect(0, 0, 32, 18, new Paint());
		p.endRecording();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p.writeToStream(os);
		return file("my page.pic", os.toByteArray());
	}

	protected File file(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(data);
		}
		return f;
	}

	/** serves the data on 127.0.0.1 until the test ends and returns its URL */
	protected String serve(String path, final byte[] data) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(data);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** what the printer received next, as text */
	protected String printed() throws Exception {
		PrinterStandIn.Job job = printer.takeJob(10000);
		return job == null ? null : new String(job.data, "ISO-8859-1");
	}
}
