/*
 * Shows the jobs of one PrintQueue as list rows, read from an array snapshot of the queue ordered
 * oldest to newest that getCount, getItem and getView all use. onResume reloads the snapshot and
 * registers a queue listener, and onPause removes that listener, so the two calls must come in
 * pairs. While the listener is registered, every added, removed or status-changed callback reloads
 * the snapshot on the UI thread and notifies the list. Each row shows the job name with a MIME
 * label and the status, and carries the job as its view tag.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueListener;

public class JobListAdapter extends BaseAdapter {
	Activity _activity;
	PrintQueue _printQueue;
	PrintQueueListener _listListener;
	/**
	 * Starts as an empty array so getCount returns 0 and getView shows nothing until the first
	 * onResume.
	 */
	PrintJob[] _jobs;
	
	public JobListAdapter(Activity activity, PrintQueue printQueue) {
		_activity = activity;
		_printQueue = printQueue;
		
		_listListener = new MyListListener();
		_jobs = new PrintJob[0];
	}
	
	public void onResume() {
		// No callbacks arrive while paused, so the snapshot is reloaded and the list notified here
		// to catch changes made in the meantime.
		_jobs = _printQueue.getOldestToNewestJobs();
		notifyDataSetChanged();
		_printQueue.addListener(_listListener);
	}

	public void onPause() {
		_printQueue.removeListener(_listListener);
	}
	
	@Override
	public int getCount() {
		return _jobs.length;
	}

	@Override
	public Object getItem(int position) {
		return _jobs[position];
	}

	@Override
	public long getItemId(int position) {
		// The ID is only the row index, so a job's ID changes whenever older jobs are removed.
		return position;
	}

	public static String getMimeType(String strUri, String optMimeType) {
		String strMimeType;
		
		if (optMimeType != null)
		{
			strMimeType = optMimeType;
		}
		else
		{
			Uri u = Uri.parse(strUri);
			strMimeType = u.getScheme() + "/" + u.getAuthority();
		}
		
		return strMimeType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		if (convertView != null) {
			v = convertView;
		}
		else {
			LayoutInflater inflater = _activity.getLayoutInflater();
			v = inflater.inflate(R.layout.job_row, parent, false);
		}
		
		PrintJob job = null;
		String strTitle = "Job " + position;
		String strStatus = "Deleted";
		
		// A position past the end of the snapshot shows "Deleted" and tags the row with null.
		if (position < _jobs.length) {
			job = _jobs[position];

			String strMimeType = getMimeType(job.getDataUri(), job.getMimeType());
			
			strTitle = job.getJobName() + " (" + strMimeType + ")";
			strStatus = job.getStatus().toString();
		}
		
		TextView tvTitle = (TextView)v.findViewById(R.id.job_title);
		tvTitle.setText(strTitle);
		TextView tvStatus = (TextView)v.findViewById(R.id.job_status);
		tvStatus.setText(strStatus);
		
		// The tag lets callers get the job from a row view; rows past the snapshot carry null.
		v.setTag(job);
		
		return v;
	}
	
	/**
	 * Queue callbacks may arrive off the UI thread, but the snapshot may only change on it, right
	 * before the change notification, or the list sees a count it was not told about.
	 */
	void notifyDataSetChangedOnUiThread() {
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_jobs = _printQueue.getOldestToNewestJobs();
				notifyDataSetChanged();
			}
			
		});
	}

	/**
	 * Every callback ignores the job it receives and reloads the whole snapshot instead.
	 */
	class MyListListener implements PrintQueueListener {

		@Override
		public void printJobStatusChanged(PrintJob j) {
			notifyDataSetChangedOnUiThread();
		}

		@Override
		public void printJobAdded(PrintJob j) {
			notifyDataSetChangedOnUiThread();
		}

		@Override
		public void printJobRemoved(PrintJob j) {
			notifyDataSetChangedOnUiThread();
		}
		
	}
}
