/*
 * A PrintQueue that never holds jobs. enqueue and serializeState do nothing, peek and dequeue
 * return null, remove returns false, the count is 0, and getOldestToNewestJobs returns null rather
 * than an empty array. changeJobStatus only sets the status on the job passed in, without
 * notifying listeners.
 */
package com.obmetra.send2printer.print_queue.impl;

import com.obmetra.listeners.InterfaceListeners;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.PrintQueueListener;

public class PrintQueueTestPageImpl extends InterfaceListeners<PrintQueueListener> implements PrintQueue
{
	PrintQueueInfo _pqInfo;

	public PrintQueueTestPageImpl(final PrintQueueInfo pqInfo)
	{
		super(PrintQueueListener.class);
		_pqInfo=pqInfo;
	}
	
	@Override
	public PrintQueueInfo getPrintQueueInfo() { return _pqInfo; }

	@Override
	public void enqueue(PrintJob job)
	{
	}
	
	@Override
	public PrintJob peek()
	{
		return null;
	}
	
	@Override
	public boolean remove(PrintJob job)
	{
		return false;
	}
	
	@Override
	public PrintJob dequeue()
	{
		return null;
	}
	
	@Override
	public void changeJobStatus(PrintJob job, PrintJob.STATUS status)
	{
		job.setStatus(status);
	}
	
	@Override
	public int getJobCount()
	{
		return 0;
	}	
	
	@Override
	public PrintJob[] getOldestToNewestJobs()
	{
		return null;
	}
	
	@Override
	public void serializeState()
	{
	}
}
