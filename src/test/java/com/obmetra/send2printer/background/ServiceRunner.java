package com.obmetra.send2printer.background;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for BackgroundService: starts it for each start the app asked for. */
public class ServiceRunner {

	/** runs every requested start until the worker is idle and nothing more is asked for */
	public static List<BackgroundService> runStartedServices() throws Exception {
		List<BackgroundService> started = new ArrayList<BackgroundService>();
		while (true) {
			Intent i = next();
			if (i == null && BackgroundService._executor != null) {
				BackgroundService._executor.submit(new Runnable() { public void run() {} }).get(60, TimeUnit.SECONDS);
				i = next();
			}
			if (i == null)
				return started;
			ServiceController<BackgroundService> c = Robolectric.buildService(BackgroundService.class, i).create();
			c.startCommand(0, started.size() + 1);
			started.add(c.get());
		}
	}

	static Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
