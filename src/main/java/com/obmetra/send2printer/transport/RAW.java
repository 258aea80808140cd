/*
 * Sends a print job to a host by opening a TCP connection and copying the input stream to it in 4
 * KB chunks, with no header or framing. sendJob returns true only after every byte is written and
 * the stream is flushed. Any exception is logged and gives false. The socket is closed in every
 * case, and the input stream is left open for the caller.
 */
package com.obmetra.send2printer.transport;

import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RAW
{
	public static final int CONN_TIMEOUT = 5000;
	public static final int RW_TIMEOUT = 5000;
	private static final String TAG = RAW.class.getSimpleName();

	public static int DEFAULT_PORT = 9100;

	public RAW(String strHost, int iPort)
	{
		_strHost = strHost;
		_iPort = iPort;
	}
	
	public boolean sendJob(InputStream is)
	{
		OutputStream out = null;
		Socket s = null;
		boolean fSuccess = false;
		try
		{
			// Open the network connection
			s = new Socket();
			s.connect(new InetSocketAddress(_strHost, _iPort), CONN_TIMEOUT);
			// The connect wait is capped at 5 seconds. The socket timeout limits reads only, and
			// this method does no reads.
			s.setSoLinger(false, 1);
			s.setSoTimeout(RW_TIMEOUT);
			s.setTcpNoDelay(false);
		
			// prepare streams
			out = s.getOutputStream();
	   
			// send job
			byte[] buf = new byte[4096];
			int iBytesRead;
			// The loop runs until is reports end of stream. An empty stream still connects and
			// returns true.
			while((iBytesRead = is.read(buf)) != -1)
			{
				out.write(buf, 0, iBytesRead);
			}
			out.flush();
			fSuccess = true;
		}
		catch(Exception err)
		{
			Log.d(TAG, "failed to send raw job to : " + _strHost, err);
		}
		finally
		{
			CloseUtils.close(out);
			if(s != null)
				try { s.close(); } catch(Exception err) { }
		}
		return fSuccess;
	}
   
	
	String _strHost;
	int _iPort;
}
