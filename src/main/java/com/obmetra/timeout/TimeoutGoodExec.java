package com.obmetra.timeout;

import com.obmetra.common.GoodExec;

public class TimeoutGoodExec extends TimeoutReturnObject
{
	protected String m_cmd;
	
	public TimeoutGoodExec(final String cmd)
	{
		m_cmd = cmd;
	}

	@Override
	public void runInBackground() throws Exception
	{
		GoodExec goodExec = new GoodExec();
		m_object = goodExec;
		goodExec.exec(m_cmd);
	}

    /**
     * Runs the command in a separate thread, which is interrupted
     * if it doesn't finish in time.
     * 
     * @param lMsTimeout If it doesn't finish within this time, the thread
     *                  running the exec is interrupted.
     * @param cmd   command to exec
     * @return GoodExec object which contains output from command
     */
	public static GoodExec exec(String cmd, long lMsTimeout)
	{
		TimeoutGoodExec tExec = new TimeoutGoodExec(cmd);
		tExec.runWithTimeout(lMsTimeout);
		
		return (GoodExec)tExec.m_object;
	}	
}
