/*
 * Downloads an image over HTTP with 7 s connect and 15 s read timeouts and decodes it, returning
 * null on any failure.
 */
package com.obmetra.send2printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.common.CloseUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {
	public static final int CONN_TIMEOUT_MILLIS = 7000;
	public static final int READ_TIMEOUT_MILLIS = 15000;

	public static Bitmap getBitmap(String strUrl) {
		Bitmap image = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode.
			image = BitmapFactory.decodeStream(is);
		}
		catch (Exception e) {
		}
		finally {
			// conn stays null when the URL cannot be parsed; the try block around disconnect
			// absorbs the resulting exception.
			CloseUtils.close(is);
			try {
				conn.disconnect();
			}
			catch (Exception e) {
			}
		}
		return image;
	}

}
