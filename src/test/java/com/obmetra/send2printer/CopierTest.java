package com.obmetra.send2printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.obmetra.send2printer.background.ServiceRunner;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** Copier mode: a camera snapshot of a page is printed, with the paper's background removed as set. */
@Config(shadows = StandInCamera.class)
public class CopierTest extends PrintingBase {

	/** a PostScript raster row of 2400 dots, all of one hex digit */
	static String row(char digit) {
		char[] row = new char[600];
		Arrays.fill(row, digit);
		return "\n" + new String(row) + "\n";
	}

	/** opens copier mode from the main screen's button and plays the part of a camera surface of a size the camera lacks */
	CopierActivity openCopier() {
		IntentExtraUtils.getSingleton().putExtra(MainActivity.KEY_PQINFO, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnCopierMode).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		CopierActivity copier = Robolectric.buildActivity(CopierActivity.class, i).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(copier);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 800, 480);
		}
		return copier;
	}

	/** the holder of the copier's camera surface, whose callbacks the test plays */
	static ShadowSurfaceView.FakeSurfaceHolder holder(CopierActivity copier) {
		return ((ShadowSurfaceView)Shadow.extract(copier.findViewById(R.id.preview))).getFakeSurfaceHolder();
	}

	/** runs the UI thread while the photo is handled in the background, until the shutter button is back */
	static void waitForShutter(View button) throws Exception {
		for (int n = 0; n < 200 && !button.isEnabled(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(button.isEnabled());
	}

	/** presses the shutter; the camera reports focus, and the picture is saved, queued and sent */
	String snapshot(CopierActivity copier, Runnable press) throws Exception {
		View button = copier.findViewById(R.id.snapshot);
		press.run();
		assertFalse(button.isEnabled());
		copier.autoFocusCallback.onAutoFocus(true, null);
		waitForShutter(button);
		String uri = PrintQueueFactory.getOrCreateRawQueue(pqInfo).peek().getDataUri();
		assertTrue(uri.startsWith(CopierActivity.PHOTO_URI_PREFIX) && uri.endsWith(".jpgx"));
		ServiceRunner.runStartedServices();
		// the photo is not kept
		assertFalse(new File(uri.substring(CopierActivity.PHOTO_URI_PREFIX.length())).exists());
		return printed();
	}

	@Test
	public void snapshotPrintsThePageWithoutItsPaper() throws Exception {
		final CopierActivity copier = openCopier();
		String out = snapshot(copier, new Runnable() {
			public void run() { copier.findViewById(R.id.snapshot).performClick(); }
		});
		// the whole page, where the gray paper turned white
		assertTrue(out.contains("2400 3000 1\n"));
		assertTrue(out.contains(row('F')));
		assertFalse(out.contains(row('5')));
		// the lines of writing stay black
		assertTrue(out.contains("FFFF0000"));
	}

	@Test
	public void noTempFolderIsReportedAndLeavingMeanwhileReleasesTheCamera() throws Exception {
		CopierActivity copier = openCopier();
		View button = copier.findViewById(R.id.snapshot);
		// a file stands where the temp folder would go
		File spool = new File(PrintQueueInfo.SPOOL_DIR_PREFIX);
		deleteTree(spool);
		assertTrue(spool.createNewFile());
		button.performClick();
		copier.autoFocusCallback.onAutoFocus(true, null);
		shadowOf(Looper.getMainLooper()).idle();
		// the user leaves while the photo is handled in the background
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(copier);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		waitForShutter(button);
		assertEquals("Could not create the temp directory " + new File(spool, "temp").getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertNull(PrintQueueFactory.getOrCreateRawQueue(pqInfo).peek());
	}

	@Test
	public void cameraKeyTakesThePictureAndTheSettingKeepsThePaper() throws Exception {
		AppSettings settings = AppSettings.loadSharedPreferences(app);
		settings.setRemoveBackgroundInCopierMode(false);
		settings.saveToSharedPreferences();
		final CopierActivity copier = openCopier();
		String out = snapshot(copier, new Runnable() {
			public void run() { copier.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)); }
		});
		// the gray paper prints as a light dither
		assertTrue(out.contains("2400 3000 1\n"));
		assertTrue(out.contains(row('5')));
	}
}
