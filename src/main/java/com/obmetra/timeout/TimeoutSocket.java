/*
 * Opens a TCP socket on a timed background thread. A socket connected after the caller interrupted
 * the worker is closed instead of being returned.
 */
package com.obmetra.timeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TimeoutSocket extends TimeoutReturnObject
{
	protected InetAddress m_address;
	protected int m_port;
	
	public TimeoutSocket(final InetAddress address, final int port)
	{
		m_address = address;
		m_port = port;
	}
	
	@Override
	public void runInBackground() throws Exception
	{
		Socket socket = new Socket(m_address, m_port);
		// A caller that gave up at the timeout interrupted this thread and won't take the socket.
		if (Thread.currentThread().isInterrupted())
			socket.close();
		else
			m_object = socket;
	}

    public static Socket createSocket(final InetAddress address,
                               final int port,
                               final long lMsTimeout) throws IOException
	{
		TimeoutSocket tSocket = new TimeoutSocket(address, port);
		tSocket.runWithTimeout(lMsTimeout);
		
		// Errors from the connect are rethrown to the caller, and a timeout returns null because
		// m_object was never set.
		Exception e = tSocket.wasExceptioned();
		if (e instanceof RuntimeException)
			throw (RuntimeException)e;
		if (e != null)
			throw (IOException)e;
		return (Socket)tSocket.m_object;
	}
}
