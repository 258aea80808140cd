package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.viewers.BrowserViewActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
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

		browser.findViewById(R.id.print).performClick();
		for (int n = 0; n < 200 && !browser.isFinishing(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(browser.isFinishing());
		ServiceRunner.runStartedServices();
		// three lines of text on a 600 pixel wide page
		assertTrue(printed().contains("600 80 1\n"));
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
