/*
 * Sends a print job to a host over TCP, prefixed with a 16-byte header. The header holds the ASCII
 * bytes "BJNP", some fixed bytes, two copies of the low 16 bits of the current time, and the job
 * length as a big-endian 32-bit value. The job is then copied from the input stream in 4 KB
 * chunks. sendJob returns true once everything is written and flushed. On any exception it logs
 * and returns false, and the socket is closed either way.
 */
package com.obmetra.send2printer.transport;

import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BJNP 
{
	public static final int CONN_TIMEOUT = 5000;
	public static final int RW_TIMEOUT = 5000;
	private static final String TAG = BJNP.class.getSimpleName();
	public static int DEFAULT_PORT = 8611;
	
	public BJNP(String strHost, int iPort)
	{
		_strHost = strHost;
		_iPort = iPort;
	}
	
	public boolean sendJob(InputStream is, int length)
	{
		boolean fSuccess = false;
		Socket sock = null;
		OutputStream out = null;
		try
		{
			// BJNP header
			byte[] buf = new byte[0x10];
			// 0-3: "BJNP" magic
			buf[0]= (byte)'B';
			buf[1]= (byte)'J';
			buf[2]= (byte)'N';
			buf[3]= (byte)'P';
			buf[4] = 1;
			buf[5] = 0x21;
			// Bytes 8 to 11 are overwritten below by the time value.
			buf[8] = 0x10;
			buf[9] = (byte)0xb4;
			buf[10] = 0x77;
			buf[11] = 0x77;
			// 12-15: job length
			
			int iIdContiniutyIdHolder = (int)System.currentTimeMillis();
			// The same low 16 bits of the millisecond clock go big-endian into both bytes 8–9 and
			// bytes 10–11.
			RawPrimitiveUtils.writeIntToUnsignedShort(iIdContiniutyIdHolder, buf, 8);
			RawPrimitiveUtils.writeIntToUnsignedShort(iIdContiniutyIdHolder, buf, 10);

			// The caller's length is written as given. It is not compared with the number of bytes
			// later read from is.
			RawPrimitiveUtils.writeLongToUnsignedInt(length, buf, 12); // job length
			
			sock = new Socket();
			sock.connect(new InetSocketAddress(_strHost, _iPort), CONN_TIMEOUT);
			sock.setSoLinger(false, 1);
			sock.setSoTimeout(RW_TIMEOUT);
			sock.setTcpNoDelay(false);
			
			out = sock.getOutputStream();
			out.write(buf, 0, buf.length);

			int iBytesRead;
			byte[] data = new byte[4096];
			while((iBytesRead = is.read(data)) != -1)
				out.write(data, 0, iBytesRead);
			out.flush();
			fSuccess = true;
		}
		catch(Exception err)
		{
			Log.d(TAG, "failed to send bjnp job to : " + _strHost, err);
		}
		finally
		{
			CloseUtils.close(out);
			if(sock != null)
				try { sock.close(); } catch(Exception err) { }
		}
		return fSuccess;
    }
	
	String _strHost;
	int _iPort;
}
