/*
 * Runs a subclass's runInBackground on a new thread while the caller waits up to a time limit. The
 * caller waits on the worker thread's monitor. run records a thrown exception or a timeout in
 * fields, sets the stopped flag, and notifies the waiting caller. If the worker is still alive
 * when the wait ends, it is interrupted and briefly joined. The async variant queues the same
 * sequence on one shared daemon executor, so async runs execute one at a time.
 */
package com.obmetra.timeout;

import com.obmetra.common.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

public abstract class TimeoutBackground implements Runnable
{
	static ExecutorService m_asyncExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		// A daemon, so the idle worker never keeps the program from exiting.
		public Thread newThread(Runnable r)
		{
			Thread output = new Thread(r);
			output.setDaemon(true);
			return output;
		}
	});
	
	/**
	 * Set before the worker starts, so run can compare its elapsed time against it.
	 */
	protected long m_lTimeoutMillis;
	protected Thread m_thread;
	
	protected Exception m_exception;
	protected boolean m_bTimeout;
	
	protected boolean m_bStopped;
	
	abstract public void runInBackground() throws Exception;
	
	public TimeoutBackground()
	{
		reset();
	    m_exception = null;
	    m_bTimeout = false;
	    m_bStopped = false;
	}
	
	public Exception wasExceptioned()
	{
		return m_exception;
	}
	
	public boolean wasTimedOut()
	{
		return m_bTimeout;
	}
	
	/**
	 * Clears the outcome flags before an instance is reused; subclass result fields are left as
	 * they are.
	 */
	public void reset()
	{
		m_exception = null;
	    m_bTimeout = false;
	    m_bStopped = false;
	}
	
	@Override
	public void run() 
	{
		try
		{
			LogUtils.getLogger().finest("background thread started " + Thread.currentThread().getName());
        	long lStart = System.currentTimeMillis();
        	runInBackground();
        	// Work that completes but takes at least the limit still counts as timed out; e.g. a
        	// 500 ms limit and 600 ms of work set the flag.
        	if (System.currentTimeMillis() - lStart >= m_lTimeoutMillis)
        	{
        		LogUtils.getLogger().finest("background was timed out");
        		m_bTimeout = true;
        	}
    		LogUtils.getLogger().finest("runInBackground done");
		}
		catch (InterruptedException ex)
		{
			LogUtils.getLogger().log(Level.SEVERE, "background was interrupted", ex);
			// An interrupt from stop or from runWithTimeout is recorded as a timeout, not as an
			// exception.
			m_bTimeout = true;
		}
		catch (Exception ex)
		{
			m_exception = ex;
		}
    	
    	// Set before notifying, so the caller sees the work finished if it checks after waking.
    	m_bStopped = true;
    	
		synchronized (m_thread)
		{
			m_thread.notifyAll();
		}
		LogUtils.getLogger().finest("background thread ending");
	}

	public void runWithTimeout(final long lMsTimeout)
    {
    	StringBuffer bufName = new StringBuffer();
    	bufName.append(getClass().getSimpleName()).append(",timeout=").append(lMsTimeout).append("ms");
    	
    	try
    	{
    		m_thread = new Thread(this);
        	// The thread starts while the caller holds the monitor, so run's notify block cannot
        	// enter until wait releases the lock, and the notification is not lost.
        	synchronized (m_thread)
        	{
        		m_lTimeoutMillis = lMsTimeout;
        		
        		m_thread.setName(bufName.toString());
        		m_thread.start();
        		
        		LogUtils.getLogger().finest("wait " + lMsTimeout + " " + Thread.currentThread().getName());
        		// With a limit of 0, wait has no time bound and returns only when notified.
        		m_thread.wait(lMsTimeout);
        		LogUtils.getLogger().finest("wait done");
            }
    	}
    	catch (InterruptedException e)
    	{
    		Thread.currentThread().interrupt();
    	}
    	
		// An interrupt only reaches work that responds to it, and the join gives up after one
		// second.
		if (m_thread.isAlive())
		{
			// Still at work when the wait ended, so the time ran out.
			if (!m_bStopped)
				m_bTimeout = true;
	    	m_thread.interrupt();
	    	try
	    	{
	    		m_thread.join(1000);
	    	}
	    	catch (InterruptedException e)
	    	{
	    		Thread.currentThread().interrupt();
	    	}
		}
    }

	public void runWithTimeoutAsync(final long lMsTimeout, final Runnable runAfterFinish)
	{
		m_asyncExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// runAfterFinish runs on the executor thread after the timed run has returned.
				runWithTimeout(lMsTimeout);
				if (runAfterFinish != null)
				{
					runAfterFinish.run();
				}
			}
		});
	}
	
    public void stop()
    {
    	if (m_thread != null)
    		m_thread.interrupt();
    }
}
