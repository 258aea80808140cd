/*
 * Keeps print jobs in an in-memory FIFO list and persists that list as XML in the queue's spool
 * directory. Each add, removal and status change marks the queue dirty and notifies listeners
 * through the inherited fire proxy. The constructor reloads any saved list. Nothing is written to
 * disk until serializeState is called, and it writes only when something changed since the last
 * successful save. All queue access except getJobCount is synchronized on the instance.
 */
package com.obmetra.send2printer.print_queue.impl;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.listeners.InterfaceListeners;
import com.obmetra.send2printer.AndroidXStreamDateConverter;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.PrintQueueListener;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class PrintQueueBasicImpl extends InterfaceListeners<PrintQueueListener> implements PrintQueue
{
	private static final String TAG = PrintQueueBasicImpl.class.getSimpleName();
	public static final String STATE_FILENAME = "queue.xml";	
	
	PrintQueueInfo _pqInfo;
	LinkedList<PrintJob> _queue;
	File _stateFile;
	XStream _xstream;
	boolean _bDirty;
	
	public PrintQueueBasicImpl(final PrintQueueInfo pqInfo)
	{
		super(PrintQueueListener.class);
		_pqInfo=pqInfo;
		_stateFile=new File(pqInfo.getSpoolDir(), STATE_FILENAME);
		_xstream=new XStream();
       	_xstream.registerConverter(new AndroidXStreamDateConverter(), XStream.PRIORITY_VERY_HIGH);
		// Lets the XML reader create PrintJob objects, so that saved jobs can be read back.
		_xstream.allowTypes(new Class[] { PrintJob.class });
		// A missing file yields null and a corrupt one throws; either way the queue starts empty
		// and the error is only logged.
		try { _queue=deserializeFromXmlFile(); }
		catch (Exception e) { Log.e(TAG, "failed to get serialized state", e); }
		if (_queue==null) _queue=new LinkedList<PrintJob>();
	}	

	@Override
	public PrintQueueInfo getPrintQueueInfo() { return _pqInfo; }
	
	@Override
	public synchronized void enqueue(PrintJob job)
	{
		_queue.offer(job);
		setDirty(true);
		fire.printJobAdded(job);
	}

	@Override
	public synchronized PrintJob peek()
	{
		return _queue.peek();
	}

	@Override
	public synchronized boolean remove(PrintJob job)
	{
		final boolean output=_queue.remove(job);
		if (output)
		{
			setDirty(true);
        	// Unlike dequeue, removal also deletes the job's spool file, and asks for deletion at
        	// JVM exit if the immediate delete fails.
        	if (job.getSpoolFile()!=null) if (!job.getSpoolFile().delete()) job.getSpoolFile().deleteOnExit();	
        	fire.printJobRemoved(job);
		}
		return output;
	}
	
	@Override
	public synchronized PrintJob dequeue()
	{
		// Takes the head, which is the oldest job; an empty queue returns null and fires nothing.
		final PrintJob output=_queue.poll();
		if (output!=null)
		{
			setDirty(true);
			fire.printJobRemoved(output);
		}
		return output;
	}
	
	@Override
	public synchronized void changeJobStatus(PrintJob job, PrintJob.STATUS status)
	{
		job.setStatus(status);
		setDirty(true);
		fire.printJobStatusChanged(job);
	}
	
	@Override
	public int getJobCount()
	{
		return _queue.size();
	}
	
	@Override
	public synchronized PrintJob[] getOldestToNewestJobs()
	{
		// Returns a snapshot array with the head first, so later queue changes do not affect it.
		return _queue.toArray(new PrintJob[0]);
	}	
	
	void setDirty(boolean value) { _bDirty=value; }
	boolean isDirty() { return _bDirty; }
	
	@SuppressWarnings("unchecked")
	synchronized LinkedList<PrintJob> deserializeFromXmlFile()
	throws FileNotFoundException
	{
		LinkedList<PrintJob> output=null;
		if (_stateFile.exists())
		{
			final InputStream is=new FileInputStream(_stateFile);
			try { output=(LinkedList<PrintJob>)_xstream.fromXML(is); }
			finally { CloseUtils.close(is); }
		}
		return output;
	}
	
	@Override
	public synchronized void serializeState()
	{
		if (isDirty())
		{
			OutputStream os=null;
			try
			{
				// Writes to a sibling file named queue.xml2 first, so a failure during the write
				// leaves the previous queue.xml untouched.
				final File saveFile=new File(_stateFile.getAbsolutePath()+"2");
				os=new FileOutputStream(saveFile);
				_xstream.toXML(_queue, os);
				CloseUtils.close(os); os=null;
				_stateFile.delete(); saveFile.renameTo(_stateFile);
				// Reached only if the write did not throw; otherwise the queue stays dirty and the
				// next call tries again.
				setDirty(false);
			}
			catch (Exception e) { Log.e(TAG, "failed to serialize state to file", e); }
			finally { CloseUtils.close(os); }
		}
	}
}
