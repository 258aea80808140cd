/*
 * Reads a whole input stream into memory, either as newline-joined text or as raw bytes capped at
 * an optional size limit. The byte reader closes the stream itself; the text reader closes the
 * reader wrapped around it.
 */
package com.obmetra.send2printer;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {
	// read asset from inputstream and return as a string
	public static String readAsStringFromInputStream(InputStream is) throws IOException {
		final StringBuilder output = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is));
			String s;
			while ((s = in.readLine()) != null) {
				output.append(s).append("\n");
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return output.toString();
	}

	/**
	 * An iMaxSize of zero or less means no limit.
	 */
	public static byte [] readFromInputStream(InputStream is, int iMaxSize) throws Exception {
		final ByteArrayOutputStream baBuf = new ByteArrayOutputStream();
		try {
			int iTotal = 0;
			try {
				byte [] buf = new byte[8192];
				int iRead;
				while ((iRead = is.read(buf)) >= 0) {
					baBuf.write(buf, 0, iRead);
					iTotal += iRead;
					// The check runs after each write. With a limit of 10000, reads of 8192 and
					// then 8192 bytes reach 16384 and throw. This exception is not an IOException,
					// so the inner catch lets it through.
					if (iMaxSize > 0 && iTotal > iMaxSize) {
						throw new Exception("size exceeds " + iMaxSize + " bytes");
					}
				}
			}
			catch (IOException e) {
				// a read error after some data was read returns the partial data
				if (baBuf.size() == 0) {
					throw e;
				}
			}
		}
		finally {
			CloseUtils.close(is);
		}
		final byte [] output = baBuf.toByteArray();
		baBuf.close();
		baBuf.reset();
		return output;
	}
}
