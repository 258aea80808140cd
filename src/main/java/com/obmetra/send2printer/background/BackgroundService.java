/*
 * Renders and sends print-queue jobs on one low-priority worker thread, started through intents
 * from actionRenderJobs and actionSendJobs. A render pass gives each Queueing job to
 * PrintQueueUtils.renderJob and then requests a send pass over all queues. A send pass sends
 * Queued jobs oldest first, removes the ones that went out, saves each queue and reports to the
 * registered activity. preStart and postRunnable count pending passes, holding Wi-Fi and partial
 * wake locks while the count is above zero and stopping the service when it returns to zero.
 */
package com.obmetra.send2printer.background;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obmetra.send2printer.MainActivity;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundService extends Service {
    public static final String LOG_TAG = BackgroundService.class.getSimpleName();
	/**
	 * Static, so it outlives a service instance. Its single thread runs passes one at a time in
	 * the order they are submitted.
	 */
	static ExecutorService _executor;
	
	/**
	 * Notified after each send pass when it implements BackgroundListenerForActivity.
	 */
	static Activity _appActivity;
    
    private static final String ACTION_RENDER_JOBS = "com.obmetra.send2printer.RENDER_JOBS";
    private static final String ACTION_SEND_JOBS = "com.obmetra.send2printer.SEND_JOBS";
    private static final String EXTRA_PRINT_QUEUE = "printQueue";
    
    public static void setAppActivity(Activity appActivity) {
    	_appActivity = appActivity;
    }

    public static void actionRenderJobs(Context context) {
        Intent i = new Intent();
        i.setClass(context, BackgroundService.class);
        i.setAction(ACTION_RENDER_JOBS);
        context.startService(i);
    }
    
    public static void actionSendJobs(Context context, PrintQueue queue) {
    	// The count is taken before the intent is sent, so the locks are held from the request
    	// until the pass ends in postRunnable.
    	preStart(context);
    	
        Intent i = new Intent();
        i.setClass(context, BackgroundService.class);
        i.setAction(ACTION_SEND_JOBS);
        i.putExtra(EXTRA_PRINT_QUEUE, (Serializable)queue);
        context.startService(i);
    }
    
    public static final int NOTIF_SEND_JOBS_COMPLETE = 1;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "service created");
        // A new executor is made only when none exists or the old one was shut down.
        if (_executor == null || _executor.isShutdown() || _executor.isTerminated()) {
            _executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread output = new Thread(runnable);
					output.setName(BackgroundService.class.getSimpleName() + ".backgroundThread");
					output.setPriority(Thread.MIN_PRIORITY);
					return output;
				}
            });
        }
    }
    
    static WifiManager.WifiLock _wifiLock;
    static PowerManager.WakeLock _wakeLock;
    /**
     * Number of passes requested but not yet finished.
     */
    static int _runnableCount;
    static synchronized void preStart(Context context) {
		// The locks are acquired only when the count goes from 0 to 1.
		if (_runnableCount == 0 && _wakeLock == null) {
			WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			_wifiLock = mgr.createWifiLock("wifilock");
			_wifiLock.acquire();
			
			PowerManager pwrManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService.class.getSimpleName());
			_wakeLock.acquire();
		}
		_runnableCount++;
    }
    
    static synchronized void postRunnable(Service service, int startId) {
    	// The count never goes below zero, even when postRunnable is called more often than
    	// preStart.
    	if (_runnableCount > 0)
    		_runnableCount--;
		if (_runnableCount == 0 && _wakeLock != null) {
			_wifiLock.release();
			_wifiLock = null;
			
			_wakeLock.release();
			_wakeLock = null;
		}
		// stopSelf(startId) stops only when startId is the newest start request and no passes
		// remain.
		stopIfOk(service, startId);
    }

    static synchronized void stopIfOk(Service service, int startId) {
    	if (_runnableCount == 0)
    		service.stopSelf(startId);
    }
    
    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        Log.d(LOG_TAG, "service started");
        try {
        	if (ACTION_RENDER_JOBS.equals(intent.getAction())) {
        		// The render path takes its count here, because actionRenderJobs does not call
        		// preStart.
        		preStart(this);
        		_executor.submit(new Runnable() {
        	        public void run() {
        	        	// The count is released even when a renderer throws.
        	        	try { renderJobs(); }
        	        	finally { postRunnable(BackgroundService.this, startId); }
        				// Reached only when rendering returns normally. The count has already
        				// dropped, possibly to zero with the locks released, and actionSendJobs
        				// takes them again for the send pass over all queues.
        				actionSendJobs(BackgroundService.this, null);
        	        }
				});
        	}
        	else if (ACTION_SEND_JOBS.equals(intent.getAction())) {
        		_executor.submit(new Runnable() {
        	        public void run() {
        				// A null queue extra means every queue is sent.
        				PrintQueue queue = (PrintQueue)intent.getSerializableExtra(EXTRA_PRINT_QUEUE);
        	        	try { sendJobs(queue); }
        	        	finally { postRunnable(BackgroundService.this, startId); }
        	        }
				});
        	}
    	}
        catch (Exception e) {
			Log.e(LOG_TAG, "service onStart exceptioned", e);
        }
    }

	@Override
    public void onDestroy() {
		Log.d(LOG_TAG, "service stopped");
        super.onDestroy();
    }

	/**
	 * Volatile because jobCancelled reads these fields on other threads.
	 */
	static volatile Thread g_rendering;
	static volatile PrintJob g_renderingJob;
	
	static volatile Thread g_sending;
	static volatile PrintJob g_sendingJob;
	
	/**
	 * Matches the job by reference. If the thread field is null by then, the resulting exception
	 * is caught and nothing is interrupted.
	 */
	public static void jobCancelled(PrintJob job) {
		if (job == g_renderingJob) {
			try {
				g_rendering.interrupt();
			}
			catch (Exception e) {
			}
		}
		else if (job == g_sendingJob) {
			try {
				g_sending.interrupt();
			}
			catch (Exception e) {
			}
		}
	}
	
	void renderJobs() {
		// A render pass that finds one already running returns without doing anything; sendJobs
		// uses the same guard.
		if (g_rendering == null) {
			g_rendering = Thread.currentThread();
			try {
				for (Iterator<PrintQueue> it = PrintQueueFactory.getRawQueues(); it.hasNext(); ) {
					PrintQueue queue = it.next();
					for (PrintJob job : queue.getOldestToNewestJobs()) {
						if (job.getStatus() == PrintJob.STATUS.Queueing) {
							g_renderingJob = job;
							PrintQueueUtils.renderJob(this, queue, job);
							g_renderingJob = null;
						}
					}
					// Each queue is saved after its jobs are rendered.
					queue.serializeState();
				}
			}
			finally {
				g_rendering = null;
			}
		}
	}
	
	void sendJobs(PrintQueue queue) {
		if (g_sending == null) {
			g_sending = Thread.currentThread();
			try {
				boolean bOk;
				if (queue == null)
					bOk = sendAllJobs();
				else
					bOk = sendQueueJobs(queue);
				if (_appActivity != null && _appActivity instanceof BackgroundListenerForActivity)
					((BackgroundListenerForActivity)_appActivity).serviceSendDone(bOk);
			}
			finally {
				g_sending = null;
			}
		}
	}
	
	/**
	 * Sends every queue even after a failure, and returns false if any queue failed.
	 */
	boolean sendAllJobs() {
		boolean bOk = true;
		for (Iterator<PrintQueue> it = PrintQueueFactory.getRawQueues(); it.hasNext(); ) {
			PrintQueue queue = it.next();
			if (!sendQueueJobs(queue))
				bOk = false;
		}
		return bOk;
	}
	
	/**
	 * A RenderFailed job makes the result false but the scan goes on. A failed send stops this
	 * queue: for jobs A, B and C, A is sent and removed, B fails, and C stays queued. The queue is
	 * saved in every case.
	 */
	boolean sendQueueJobs(PrintQueue queue) {
		boolean bOk = true;
		for (PrintJob job : queue.getOldestToNewestJobs()) {
			if (job.getStatus() == PrintJob.STATUS.RenderFailed)
				bOk = false;
			else if (job.getStatus() == PrintJob.STATUS.Queued) {
				g_sendingJob = job;
				if (!PrintQueueUtils.sendJob(queue, job)) {
					bOk = false;
					g_sendingJob = null;
					break;
				}
				else {
					queue.remove(job);
					g_sendingJob = null;
				}
			}
		}
		queue.serializeState();
		return bOk;
	}

	public static void cancelNotifications(Context context) {
        NotificationManager notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.cancelAll();
	}
	
    /**
     * Uses one fixed id, so each new notification replaces the previous one. Tapping it opens
     * MainActivity.
     */
    static void enabledNotification(Context context, String strTitle, String strDescr) {
        NotificationManager notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification(R.drawable.icon, strTitle, System.currentTimeMillis());
        Intent i = MainActivity.createIntent(context, null);
        PendingIntent pi = PendingIntent.getActivity(
		    context,
		    0,
		    i,
		    0
		);
        notif.setLatestEventInfo(context, strTitle, strDescr, pi);
        notifMgr.notify(NOTIF_SEND_JOBS_COMPLETE, notif);
    }
}
