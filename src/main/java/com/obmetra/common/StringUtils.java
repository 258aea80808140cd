/*
 * Static helpers turn request-style strings into numbers, dates and booleans, falling back to a
 * caller default when the text is null, empty or unparseable, and format dates and objects back
 * into strings. Each parse method has a one-argument overload that supplies a fixed default. Date
 * parsing and formatting share two static formats, so the methods that touch them are synchronized
 * on the class.
 */
package com.obmetra.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils 
{
	public static float tofloat(String strVal, float fDefault)
	{
		float fReturn = fDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				// Parse failures are swallowed so fDefault is returned; Float.valueOf ignores
				// surrounding whitespace, so " 1.5 " gives 1.5.
				fReturn = Float.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return fReturn;		
	}
	
	public static float tofloat(String strVal)
	{
		return tofloat(strVal, 0);
	}
		
	public static Float toFloat(String strVal, Float fDefault)
	{
		Float fReturn = fDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				fReturn = Float.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return fReturn;		
	}
	
	public static Float toFloat(String strVal)
	{
		// A null default lets callers tell a missing or bad value apart from zero.
		return toFloat(strVal, null);
	}
		
	public static double todouble(String strVal, double dDefault)
	{
		double dReturn = dDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				dReturn = Double.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return dReturn;		
	}
	
	public static double todouble(String strVal)
	{
		return todouble(strVal, 0);
	}
	
	public static Double toDouble(String strVal, Double dDefault)
	{
		Double dReturn = dDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				dReturn = Double.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return dReturn;		
	}
	
	public static Double toDouble(String strVal)
	{
		return toDouble(strVal, null);
	}
	
	public static int toint(String strVal, int iDefault)
	{
		int iReturn = iDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				// Integer.valueOf rejects decimals, surrounding spaces and values beyond int
				// range, so "12.5", " 7" and "3000000000" all return iDefault.
				iReturn = Integer.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return iReturn;		
	}
	
	public static int toint(String strVal)
	{
		return toint(strVal, 0);
	}
	
	public static Integer toInteger(String strVal, Integer iDefault)
	{
		Integer iReturn = iDefault;
		if (strVal != null && strVal.length() > 0) {
			try {
				iReturn = Integer.valueOf(strVal);
			} catch(NumberFormatException nfe) { }
		}
	
		return iReturn;		
	}
	
	public static Integer toInteger(String strVal)
	{
		return toInteger(strVal, null);
	}
		
	/**
	 * The hh pattern is a 12-hour clock and a is the AM/PM marker, so time strings need the marker
	 * with no space before it. The formats are shared and not thread-safe, so the methods that use
	 * them are synchronized.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	public static final DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa");
	
	/**
	* Converts a string of MM/dd/yyyy hh:mm:ssa or MM/dd/yyyy into a Date
	
	*/
	public static synchronized Date toDateTime(String strVal, Date dDefault)
	{
		Date dateTime = null;
		if (strVal != null && strVal.length() > 0) {
			try {
				// The full pattern is tried first because DateFormat.parse may stop before the end
				// of the text, so a date-only parse of "01/02/2024 10:30:00AM" would succeed and
				// drop the time; a date-only input such as "01/02/2024" fails here and falls
				// through to midnight of that day.
				dateTime = dateTimeFormat.parse(strVal);
			} catch(ParseException pe) { }
			
			if (dateTime == null) {
				try {
					dateTime = dateFormat.parse(strVal);
				} catch(ParseException pe) {}
			}
		}
		
		// The default also covers null or empty input.
		if (dateTime == null) dateTime = dDefault;		
		return dateTime;
	}
	
	public static Date toDateTime(String strVal)
	{
		// Unparseable input yields the current time, not null.
		return toDateTime(strVal, new Date());
	}

/**
	* Converts a Date to a string of MM/dd/yyyy hh:mm:ssa
	
	*/
	public static synchronized String dateTimeToString(Date dateTime, String strDefault)
	{
		String output = strDefault;
		if (dateTime != null) {
			output = dateTimeFormat.format(dateTime);
		}
		
		return output;
	}
	public static String dateTimeToString(Date dateTime)
	{
		return dateTimeToString(dateTime, "");
	}
	
	public static synchronized Date toDate(String strVal, Date dDefault)
	{
		Date date = null;
		if (strVal != null && strVal.length() > 0) {
			int iSpace = strVal.indexOf(' ');
			// Everything from the first space on is cut off, so "01/02/2024 10:30:00AM" becomes
			// "01/02/2024" and the result is midnight.
			String strDate = (iSpace > -1) ? strVal.substring(0, iSpace) : strVal;
			try {
				date = dateFormat.parse(strDate);
			} catch(ParseException pe) { }
		}
		
		if (date == null) date = dDefault;
		return date;
	}
	
	/**
	* Converts a string of MM/dd/yyyy into a Date, ignoring anything after the first space
	
	*/
	public static Date toDate(String strVal)
	{
		//does not include time information
		return toDate(strVal, new Date());
	}
	
	/**
	* Converts a Date into a string of MM/dd/yyyy
	
	*/
	public static synchronized String dateToString(Date date, String strDefault)
	{
		String output = strDefault;
		if (date != null) {
			output = dateFormat.format(date);
		}
		
		return output;
	}
	public static String dateToString(Date date)
	{
		return dateToString(date, "");
	}
	
	public static boolean toboolean(String strVal, boolean bDefault)
	{
		boolean bReturn = bDefault;
		if (strVal != null && strVal.length() > 0) {
			// Only "true" in any letter case gives true; other non-empty text such as "yes" or "1"
			// gives false, not bDefault.
			bReturn = Boolean.parseBoolean(strVal);
		}
	
		return bReturn;
	}
	
	public static boolean toboolean(String strVal)
	{
		return toboolean(strVal, false);
	}
	
	public static Boolean toBoolean(String strVal, Boolean bDefault)
	{
		Boolean bReturn = bDefault;
		if (strVal != null && strVal.length() > 0) {
			bReturn = Boolean.parseBoolean(strVal);
		}
	
		return bReturn;
	}
	
	public static Boolean toBoolean(String strVal)
	{
		// The false default means this overload, unlike the other boxed ones, never returns null.
		return toBoolean(strVal, false);
	}
	
	public static String toString(Object value, String strDefault)
	{
		String strReturn = strDefault;
		if (value != null) {
			strReturn = value.toString();
		}
		return strReturn;
	}
	
	public static String toString(Object value)
	{
		// Null becomes the empty string.
		return toString(value, "");
	}
}
