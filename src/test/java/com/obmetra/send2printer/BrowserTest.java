package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.viewers.BrowserViewActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInWebView;

/** Web page print: the page is captured to a picture and printed as an image job. */
@Config(shadows = StandInWebView.class)
public class BrowserTest extends PrintingBase {

	@Test
	public void aServedPageIsCapturedAndPrinted() throws Exception {
		String url = serve("/page.html", "<html><body><h1>Menu</h1><p>Soup of the day</p><p>Bread</p></body></html>".getBytes());
		BrowserViewActivity browser = Robolectric.buildActivity(BrowserViewActivity.class,
				BrowserViewActivity.getIntent(app, url, pqInfo)).setup().get();
		WebView webView = browser.findViewById(R.id.webview);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertFalse(browser.findViewById(R.id.print).isEnabled());

		// the WebView reports the page as loaded
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertTrue(browser.findViewById(R.id.print).isEnabled());
		assertEquals("Page loaded, press Print.", ShadowToast.getTextOfLatestToast());

		print(browser);
		assertTrue(browser.isFinishing());
		ServiceRunner.runStartedServices();
		// three lines of text on a 600 pixel wide page
		assertTrue(printed().contains("600 80 1\n"));
	}

	/** presses Print and waits until the picture is handled: the screen closes or Print comes back */
	static void print(BrowserViewActivity browser) throws Exception {
		View print = browser.findViewById(R.id.print);
		print.performClick();
		for (int n = 0; n < 200 && !browser.isFinishing() && !print.isEnabled(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void aPictureThatCannotBeSavedSaysSoAndPrintCanBePressedAgain() throws Exception {
		String url = serve("/page.html", "<html><body><p>Soup</p></body></html>".getBytes());
		BrowserViewActivity browser = Robolectric.buildActivity(BrowserViewActivity.class,
				BrowserViewActivity.getIntent(app, url, pqInfo)).setup().get();
		WebView webView = browser.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// a file stands where the spool folder goes, so the temp folder cannot be made
		File spool = new File(PrintQueueInfo.SPOOL_DIR_PREFIX);
		deleteTree(spool);
		assertTrue(spool.createNewFile());
		print(browser);
		assertTrue(browser.findViewById(R.id.print).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Could not create the temp directory " + new File(spool, "temp").getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		// a file stands where the temp folder goes, so the picture cannot be written
		assertTrue(spool.delete() && spool.mkdirs() && new File(spool, "temp").createNewFile());
		print(browser);
		assertTrue(browser.findViewById(R.id.print).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.failed_save_photo), ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void aFailedLoadSaysSoAndCloses() {
		BrowserViewActivity browser = Robolectric.buildActivity(BrowserViewActivity.class,
				BrowserViewActivity.getIntentForString(app, "<p>never shown</p>", pqInfo)).setup().get();
		WebView webView = browser.findViewById(R.id.webview);
		assertEquals("<p>never shown</p>", shadowOf(webView).getLastLoadData().data);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "data:");
		assertEquals("Failed to load the content.", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}
}
