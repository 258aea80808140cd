/*
 * Looks up an address's canonical host name on a timed background thread. It returns null if the
 * lookup threw or had not finished when runWithTimeout returned.
 */
package com.obmetra.timeout;

import java.net.InetAddress;

public class TimeoutCanonicalHostName extends TimeoutReturnObject
{
	protected InetAddress m_address;

	public TimeoutCanonicalHostName(InetAddress address)
	{
		super();
		
		m_address = address;
	}
	
	@Override
	public void runInBackground() throws Exception
	{
		m_object = m_address.getCanonicalHostName();
	}

    public static String getCanonicalHostName(InetAddress address, long lMsTimeout)
    {
    	TimeoutCanonicalHostName tCanonicalHostName = new TimeoutCanonicalHostName(address);
    	tCanonicalHostName.runWithTimeout(lMsTimeout);
    	return (String)tCanonicalHostName.m_object;
    }
}
