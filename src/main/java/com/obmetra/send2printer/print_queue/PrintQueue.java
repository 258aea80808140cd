/*
 * Contract for one printer's job queue: adding, taking, inspecting and removing jobs, changing job
 * status, saving state and reporting its PrintQueueInfo, with PrintQueueListener callbacks.
 */
package com.obmetra.send2printer.print_queue;

import com.obmetra.listeners.HasListeners;

public abstract interface PrintQueue extends HasListeners<PrintQueueListener>
{
	public int getJobCount();
	public void enqueue(PrintJob job);
	public PrintJob dequeue();
	public PrintJob peek();
	public boolean remove(PrintJob printJob);
	public void serializeState();
	public PrintJob[] getOldestToNewestJobs();
	public PrintQueueInfo getPrintQueueInfo();
	public void changeJobStatus(PrintJob job, PrintJob.STATUS status);
}
