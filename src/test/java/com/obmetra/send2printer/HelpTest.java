/*
 * Opens WebHelpActivity in two ways and checks the title and what its WebView loads. From the main
 * screen's help menu it loads the bundled asset page, and through showUrlActivity it loads a
 * caller's URL under the caller's title. The first screen leaves by its close menu item and the
 * second by the back key.
 */
package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Help: the bundled page, or a given URL, in WebHelpActivity. */
public class HelpTest extends PrintingBase {

	/**
	 * Builds the help screen from the intent another activity started and runs it through create,
	 * start and resume.
	 */
	WebHelpActivity open(Intent i) {
		return Robolectric.buildActivity(WebHelpActivity.class, i).setup().get();
	}

	@Test
	public void helpMenuShowsTheBundledPageWithTheVersion() throws Exception {
		// Clears the printer extra that MainActivity reads from the IntentExtraUtils singleton, so
		// no printer is carried in from elsewhere.
		IntentExtraUtils.getSingleton().putExtra(MainActivity.KEY_PQINFO, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.help);
		WebHelpActivity help = open(shadowOf(main).getNextStartedActivity());
		assertEquals("Send2Printer Help (v1.0)", help.getTitle().toString());
		assertEquals("file:///android_asset/main_help.html", shadowOf((WebView)help.findViewById(R.id.help_content)).getLastLoadedUrl());
		// The \A delimiter matches only at the start of input, so next() returns the whole asset.
		try (InputStream page = app.getAssets().open("main_help.html")) {
			assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Add a printer"));
		}
		shadowOf(help).clickMenuItem(R.id.close);
		assertTrue(help.isFinishing());
	}

	@Test
	public void aGivenUrlOpensWithItsTitleAndBackLeaves() {
		// Only built, not set up: it is the context that starts the help screen.
		Activity from = Robolectric.buildActivity(MainActivity.class).get();
		WebHelpActivity.showUrlActivity(from, "Printer manual", "http://127.0.0.1/manual.html");
		WebHelpActivity help = open(shadowOf(from).getNextStartedActivity());
		assertEquals("Printer manual", help.getTitle().toString());
		assertEquals("http://127.0.0.1/manual.html", shadowOf((WebView)help.findViewById(R.id.help_content)).getLastLoadedUrl());
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
	}
}
