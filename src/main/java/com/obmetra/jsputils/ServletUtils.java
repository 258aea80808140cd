/*
 * Builds and normalizes URL strings for servlet pages: joining query strings, appending a query to
 * a page, resolving "." and ".." path segments, and looking up this host's name once and caching
 * it in a static field.
 */
package com.obmetra.jsputils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServletUtils {

	public static String combineQueryStrings(String queryString1, String queryString2)
	{
		StringBuffer bufOutput = new StringBuffer();
		if (queryString1 != null) {
			bufOutput.append(queryString1);
		}
		
		if (queryString2 != null) {
			// The separator goes in only when text precedes it, so ("a=1", "b=2") gives "a=1&b=2"
			// and (null, "b=2") gives "b=2".
			if(bufOutput.length() > 0) {
				bufOutput.append("&");
			}
			
			bufOutput.append(queryString2);
		}
		
		return bufOutput.toString();
	}

	public static String combineUrlAndQueryString(String page, String queryString)
	{
		if (queryString != null && queryString.length() > 0) {
			
			StringBuffer url = new StringBuffer(page);
			// Page must be non-null here; an existing '?' means a query is already present, so
			// "/p?x=1" plus "y=2" gives "/p?x=1&y=2".
			if (page.indexOf('?') < 0) {
				url.append("?");
			} else {
				url.append("&");
			}
			url.append(queryString);
			page = url.toString();
		}
		return page;
	}
	
	public static String combineUrlAndQueryParams(String page, HashMap params)
	{
		if (params != null && params.size() > 0) {
			String queryString = RequestUtils.toQueryString(params);
			page = combineUrlAndQueryString(page, queryString);
		}
	
		return page;
	}
	
	public static String collapseDotDotInUrl(String strInput)
	{
		String output = strInput;

		// Paths with no "/." or "//" are returned as is. Example: "/a/b/../c/./d/" keeps a, drops
		// b with its "..", skips ".", and rebuilds "/a/c/d/".
		if (output.indexOf("/.") > -1 || output.indexOf("//") > -1) {
			
			StringBuffer bufOutput = new StringBuffer();
			if (output.charAt(0) == '/') {
				bufOutput.append('/');
			}
			
			Vector vector = new Vector();
			StringTokenizer st = new StringTokenizer(output, "/");
			while(st.hasMoreTokens()) {
				String item = st.nextToken();	

				if ("..".compareTo(item) == 0) {
					if (vector.size() > 0) {
						int iLast = vector.size() -1;
						// A ".." with no real segment to cancel, such as at the start of a
						// relative path, is kept.
						if ("..".compareTo((String)vector.elementAt(iLast)) != 0) {
							vector.remove(iLast);
						} else {
							vector.add(item);
						}
					} else {
						vector.add(item);
					}
				} else if (".".compareTo(item) != 0) {
					if (item.length() != 0) {
						vector.add(item);
					}
				}
			}
			
			int iSize = vector.size();
			for (int i = 0; i < iSize; i++) {
				String item = (String) vector.elementAt(i);
				if (i > 0) {
					bufOutput.append('/');
				}
				
				bufOutput.append(item);
			}
			
			//if desired name was a folder preserve that, unless all that is left is the leading slash
			if (output.charAt(output.length() -1) == '/' && !bufOutput.toString().endsWith("/")) {
				bufOutput.append('/');
			}
									
			output = bufOutput.toString();
		}
		
		return output;
	}

	static String g_strFullyQualifiedHostName = null;
	public static String getFullyQualifiedHostName() throws UnknownHostException
	{
		if (g_strFullyQualifiedHostName == null) {
			
			InetAddress ipAddress = InetAddress.getLocalHost();
			// Looking up the address text gives a fresh InetAddress whose getHostName does a
			// reverse lookup; if getLocalHost throws, the cache stays empty and the next call
			// retries.
			String strIp = ipAddress.getHostAddress();	
			
			InetAddress fullIpAddr = InetAddress.getByName(strIp);
			g_strFullyQualifiedHostName = fullIpAddr.getHostName();
		}
		
		return g_strFullyQualifiedHostName;
	}
}
