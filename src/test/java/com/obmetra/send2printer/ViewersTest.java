/*
 * Checks that pressing View on the print preview starts the viewer activity that fits the shared
 * content, then builds that viewer and inspects what it shows. Each test builds QueueJobActivity
 * from an intent as another app would share it, clicks btnView, and takes the started intent from
 * Robolectric's shadow. The helper view checks the viewer's class and sets the viewer up from that
 * same intent. Content with no viewer is expected to raise a toast instead of starting an
 * activity.
 */
package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.send2printer.viewers.BrowserViewActivity;
import com.obmetra.send2printer.viewers.ContactViewActivity;
import com.obmetra.send2printer.viewers.ImageViewActivity;
import com.obmetra.send2printer.viewers.PictureStreamViewActivity;
import com.obmetra.send2printer.viewers.TextViewActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The preview's View button opens the viewer that fits the content. */
public class ViewersTest extends PrintingBase {

	/**
	 * Runs before every test. Saving to shared preferences is what carries the setting to the
	 * activities built later, since this settings object is never passed to them.
	 */
	@Before
	public void previewOn() {
		AppSettings settings = AppSettings.loadSharedPreferences(app);
		settings.setPreviewBeforePrinting(true);
		settings.saveToSharedPreferences();
	}

	/** presses View on the preview and opens the viewer it asked for */
	Activity view(Intent shared, Class<? extends Activity> expected) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the click.
		QueueJobActivity preview = Robolectric.buildActivity(QueueJobActivity.class, shared).setup().get();
		preview.findViewById(R.id.btnView).performClick();
		// getNextStartedActivity pops the intent the click started. If nothing was started it is
		// null, and the next line throws a NullPointerException rather than failing an assertion.
		Intent viewer = shadowOf(preview).getNextStartedActivity();
		assertEquals(expected.getName(), viewer.getComponent().getClassName());
		// The viewer is built from the very intent the preview sent, so it sees the same data,
		// type and extras.
		return Robolectric.buildActivity(expected, viewer).setup().get();
	}

	@Test
	public void textWithSendMenu() {
		// A plain-text share carries its content only in EXTRA_TEXT, with no URI.
		Activity viewer = view(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shown text"), TextViewActivity.class);
		assertEquals("Shown text", ((TextView)viewer.findViewById(R.id.text_view)).getText().toString());
		// The send_info_to_developer menu item is expected to start an intent that carries the
		// shown text as EXTRA_TEXT.
		shadowOf(viewer).clickMenuItem(R.id.send_info_to_developer);
		assertEquals("Shown text", shadowOf(viewer).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void image() throws Exception {
		// file and png come from PrintingBase. The checks below expect the decoded picture to keep
		// its 40-pixel width and to be black at its centre (20, 15).
		File f = file("photo.png", png(40, 30));
		Activity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/png"), ImageViewActivity.class);
		// The viewer is expected to put a BitmapDrawable in the ImageView; any other drawable type
		// makes this cast throw.
		Bitmap shown = ((BitmapDrawable)((ImageView)viewer.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(Color.BLACK, shown.getPixel(20, 15));
	}

	@Test
	public void contact() {
		// The contacts registered here get a 16 by 12 picture as the photo. The test then expects
		// contact 1 to exist and contact 2 not to.
		SqlProvider.registerContacts(png(16, 12));
		Activity viewer = view(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1")), ContactViewActivity.class);
		String text = ((TextView)viewer.findViewById(R.id.text_view)).getText().toString();
		// Each field is expected as a labelled line ended by a newline, with the display name
		// first and the work phone marked preferred.
		assertTrue(text.startsWith("Display Name: Smith, John\n"));
		assertTrue(text.contains("Phone (Work): 555-0100 (preferred)\n"));
		assertTrue(((ImageView)viewer.findViewById(R.id.photo)).getDrawable() != null);

		// a contact that is gone shows nothing
		viewer = view(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/2")), ContactViewActivity.class);
		// A contact URI with no matching row still opens ContactViewActivity, but with an empty
		// text view rather than an error.
		assertEquals("", ((TextView)viewer.findViewById(R.id.text_view)).getText().toString());
	}

	@Test
	public void browser() {
		// Only the loaded URL is checked, because Robolectric's WebView shadow records loadUrl
		// calls without fetching or rendering the page.
		Activity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/page.html"), "text/html"), BrowserViewActivity.class);
		assertEquals("http://127.0.0.1/page.html", shadowOf((WebView)viewer.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void pictureStream() throws Exception {
		// pictureStreamFile comes from PrintingBase. The checks below expect its picture to paint
		// (10, 10) black and to leave (40, 10) unpainted.
		File f = pictureStreamFile();
		Activity viewer = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/x-android-picture-stream"), PictureStreamViewActivity.class);
		View pictureView = viewer.findViewById(R.id.picture_view);
		// A new ARGB_8888 bitmap starts fully transparent. The white fill is what lets the check
		// at (40, 10) pass where the picture draws nothing.
		Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.WHITE);
		pictureView.draw(new Canvas(drawn));
		assertEquals(Color.BLACK, drawn.getPixel(10, 10));
		assertEquals(Color.WHITE, drawn.getPixel(40, 10));
	}

	@Test
	public void unknownContentHasNoViewer() {
		// The preview is built directly instead of through view, because view demands a started
		// activity and a PDF is expected to start none.
		Intent shared = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf");
		QueueJobActivity preview = Robolectric.buildActivity(QueueJobActivity.class, shared).setup().get();
		preview.findViewById(R.id.btnView).performClick();
		// The toast text is a fixed prefix followed by the URI's string form.
		assertEquals("Unknown URI: file:///sdcard/a.pdf", ShadowToast.getTextOfLatestToast());
	}
}
