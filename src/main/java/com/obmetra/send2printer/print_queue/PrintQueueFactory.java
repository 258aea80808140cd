package com.obmetra.send2printer.print_queue;

import com.obmetra.send2printer.print_queue.impl.PrintQueueBasicImpl;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

// this factory creates PrintQueues and keeps them in a central repository so we don't create multiple
// PrintQueue's for the same printer.
public class PrintQueueFactory
{
	final static ConcurrentHashMap<PrintQueueInfo, PrintQueue> g_map = new ConcurrentHashMap<PrintQueueInfo, PrintQueue>();
	
	/**
	 * Synchronized so the get-then-put cannot run twice for the same key and create two queues for
	 * one printer. Keys match by PrintQueueInfo.equals, which ignores the display name.
	 */
	public synchronized static PrintQueue getOrCreateRawQueue(PrintQueueInfo pqInfo)
	{
		PrintQueue output = g_map.get(pqInfo);
		if (output == null)
		{
			output = new PrintQueueBasicImpl(pqInfo);
			g_map.put(pqInfo, output);
		}
		return(output);
	}
	
	/**
	 * The iterator does not throw if queues are added while it is in use.
	 */
	public static Iterator<PrintQueue> getRawQueues()
	{
		return(g_map.values().iterator());
	}
	
	public static void serializeState()
	{
		for (PrintQueue q : g_map.values())
		{
			q.serializeState();
		}
	}
}
