package com.obmetra.send2printer.transport;

import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Line printer daemon client (RFC 1179): sends one job as the "receive job" command, a control
 * file and a data file, each acknowledged by the printer with a zero byte.
 */
public class LPR
{
	public static final int CONN_TIMEOUT = 5000;
	public static final int RW_TIMEOUT = 5000;
	public static final int RETRY_DELAY = 500;
	private static final String TAG = LPR.class.getSimpleName();

	public static int DEFAULT_PORT = 515;
	static final String DEFAULT_CLIENT_HOST = "android";
	static final String DEFAULT_USER = "send2printer";

	static int g_lastJobNumber = (int)(System.currentTimeMillis() % 1000);

	String _strHost;
	int _iPort = DEFAULT_PORT;

	public void setHost(String value) { _strHost = value; }
	public void setPort(int value) { _iPort = value; }

	/** the next job number, three digits from "000" to "999" */
	public String getNewJobId()
	{
		synchronized (LPR.class)
		{
			g_lastJobNumber = (g_lastJobNumber + 1) % 1000;
			return String.format("%03d", g_lastJobNumber);
		}
	}

	/**
	 * Sends length bytes of data as one job to the queue.
	 *
	 * @param strQueue the printer's queue name
	 * @param strJobName the job name (J line) and source file name (N line)
	 * @param strClientHost the host name this job comes from (H line and file names), null for
	 *        "android"
	 * @param strUser the user who owns the job (P line), null for "send2printer"
	 * @param is the data; exactly length bytes are read from it
	 * @param length the data file's size, announced before it is sent
	 * @param iTries how often the connection is tried before giving up
	 * @param strJobId the three-digit job number from getNewJobId
	 * @return true only when the printer acknowledged the command, the control file and the data
	 *         file
	 */
	public boolean print(String strQueue, String strJobName, String strClientHost, String strUser,
			InputStream is, int length, int iTries, String strJobId)
	{
		String strClient = strClientHost == null ? DEFAULT_CLIENT_HOST : strClientHost;
		String strOwner = strUser == null ? DEFAULT_USER : strUser;
		String strDataFile = "dfA" + strJobId + strClient;
		String strControlFile = "cfA" + strJobId + strClient;

		StringBuilder control = new StringBuilder();
		control.append('H').append(strClient).append('\n');
		control.append('P').append(strOwner).append('\n');
		control.append('J').append(strJobName).append('\n');
		control.append('N').append(strJobName).append('\n');
		// 'l' prints the file as it is, control characters included
		control.append('l').append(strDataFile).append('\n');
		control.append('U').append(strDataFile).append('\n');
		byte[] controlBytes = control.toString().getBytes();

		Socket s = null;
		OutputStream out = null;
		try
		{
			s = connect(iTries);
			out = s.getOutputStream();
			InputStream in = s.getInputStream();

			command(out, in, "\002" + strQueue + "\n");
			command(out, in, "\002" + controlBytes.length + " " + strControlFile + "\n");
			out.write(controlBytes);
			out.write(0);
			acknowledged(out, in);

			command(out, in, "\003" + length + " " + strDataFile + "\n");
			byte[] buf = new byte[4096];
			int iLeft = length;
			while (iLeft > 0)
			{
				int iRead = is.read(buf, 0, Math.min(buf.length, iLeft));
				if (iRead < 0)
					throw new IOException("data ended " + iLeft + " bytes early");
				out.write(buf, 0, iRead);
				iLeft -= iRead;
			}
			out.write(0);
			acknowledged(out, in);
			return true;
		}
		catch (Exception err)
		{
			Log.d(TAG, "failed to send lpr job to : " + _strHost, err);
			return false;
		}
		finally
		{
			CloseUtils.close(out);
			if (s != null)
				try { s.close(); } catch (Exception err) { }
		}
	}

	Socket connect(int iTries) throws IOException, InterruptedException
	{
		for (int i = 1; ; i++)
		{
			Socket s = new Socket();
			try
			{
				s.connect(new InetSocketAddress(_strHost, _iPort), CONN_TIMEOUT);
				s.setSoTimeout(RW_TIMEOUT);
				return s;
			}
			catch (IOException e)
			{
				s.close();
				if (i >= iTries)
					throw e;
				Thread.sleep(RETRY_DELAY);
			}
		}
	}

	static void command(OutputStream out, InputStream in, String strCommand) throws IOException
	{
		out.write(strCommand.getBytes());
		acknowledged(out, in);
	}

	/** waits for the printer's answer, which must be a zero byte */
	static void acknowledged(OutputStream out, InputStream in) throws IOException
	{
		out.flush();
		int iAck = in.read();
		if (iAck != 0)
			throw new IOException("printer refused with " + iAck);
	}
}
