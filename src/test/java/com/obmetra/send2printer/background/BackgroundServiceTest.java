/*
 * Tests how BackgroundService sends rendered jobs. A connectivity broadcast is expected to start
 * the service on Wi-Fi, but not with no network or a mobile LTE network. Pending sends hold a wake
 * lock and a Wi-Fi lock until the work is done. queueRenderedJob leaves one text job Queued and
 * network sets what ConnectivityManager reports. ServiceRunner then plays out the service starts
 * the app asked for, and printed from PrintingBase shows what reached the printer.
 */
package com.obmetra.send2printer.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.obmetra.send2printer.PrintingBase;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundServiceTest extends PrintingBase {

	/** a rendered job that waits to be sent */
	PrintQueue queueRenderedJob(String text) {
		PrintQueue queue = PrintQueueFactory.getOrCreateRawQueue(pqInfo);
		PrintJob job = new PrintJob("waiting", null, text, "text/plain");
		queue.enqueue(job);
		// Rendering is expected to leave the job Queued, the state from which the service later
		// sends it.
		assertTrue(PrintQueueUtils.renderJob(app, queue, job));
		assertEquals(PrintJob.STATUS.Queued, job.getStatus());
		return queue;
	}

	/**
	 * A negative type means no network at all: the shadow then reports a null active network. Any
	 * other type is reported as a connected network with the given type and subtype.
	 */
	void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void connectivityChangeSendsOnlyWithAUsableNetwork() throws Exception {
		PrintQueue queue = queueRenderedJob("after the network came back");
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		// Started services queue up in the shadow. One null check after both broadcasts therefore
		// shows that neither the missing network nor LTE started anything.
		network(-1, 0);
		new BootReceiver().onReceive(app, change);
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		new BootReceiver().onReceive(app, change);
		assertNull(shadowOf(app).getNextStartedService());

		// Wi-Fi is expected to start the service, and running that start sends the job and empties
		// the queue.
		network(ConnectivityManager.TYPE_WIFI, 0);
		new BootReceiver().onReceive(app, change);
		ServiceRunner.runStartedServices();
		assertTrue(printed().contains("(after the network came back) show"));
		assertEquals(0, queue.getJobCount());
	}

	@Test
	public void locksAreHeldWhileWorkIsPendingAndTheServiceStopsWhenIdle() throws Exception {
		queueRenderedJob("locked");
		// Two send requests before anything runs are expected to leave _runnableCount at 2, with
		// both locks held.
		BackgroundService.actionSendJobs(app, null);
		BackgroundService.actionSendJobs(app, null);
		// The lock objects are kept in locals so that the checks after the run look at these same
		// locks once the work is done.
		PowerManager.WakeLock wake = BackgroundService._wakeLock;
		WifiManager.WifiLock wifi = BackgroundService._wifiLock;
		assertTrue(wake.isHeld() && wifi.isHeld());
		assertEquals(2, BackgroundService._runnableCount);

		// Each started intent gets its own service instance, so two requests give two. Only the
		// last one must have stopped itself once the count is back to 0.
		List<BackgroundService> services = ServiceRunner.runStartedServices();
		assertEquals(2, services.size());
		assertTrue(printed().contains("(locked) show"));
		assertEquals(0, BackgroundService._runnableCount);
		assertFalse(wake.isHeld() || wifi.isHeld());
		assertTrue(shadowOf(services.get(1)).isStoppedBySelf());
	}
}
