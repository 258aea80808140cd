package com.obmetra.jsputils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestUtils {

	/**
	 * URL-encoded key=value pairs joined by '&', in the map's iteration order. A null value gives
	 * an empty one ("key=").
	 */
	public static String toQueryString(HashMap params)
	{
		StringBuffer bufOutput = new StringBuffer();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (bufOutput.length() > 0) {
				bufOutput.append("&");
			}
			bufOutput.append(encode(entry.getKey()));
			bufOutput.append("=");
			bufOutput.append(encode(entry.getValue()));
		}
		return bufOutput.toString();
	}

	static String encode(Object value)
	{
		try {
			return URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
