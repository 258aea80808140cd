/*
 * Callbacks a queue's listeners receive when a job is added, removed or changes status.
 */
package com.obmetra.send2printer.print_queue;

public interface PrintQueueListener
{
	public void printJobAdded(PrintJob job);
	public void printJobRemoved(PrintJob job);
	public void printJobStatusChanged(PrintJob job);
}
