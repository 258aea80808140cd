/*
 * Converts Date values to and from text for XStream. toString writes only the default pattern,
 * while fromString tries the default pattern first and then each acceptable pattern in array
 * order, keeping the first that parses. Every formatter uses the device's default time zone, and a
 * string that matches no pattern raises ConversionException.
 */
package com.obmetra.send2printer;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.core.util.ThreadSafeSimpleDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class allows multiple formats for attrs to be deserialized 
 * @see AbstractSingleValueConverter
 */
public class AndroidXStreamDateConverter extends AbstractSingleValueConverter {
	
    private final ThreadSafeSimpleDateFormat defaultFormat;
    private final ThreadSafeSimpleDateFormat[] acceptableFormats;

    public AndroidXStreamDateConverter() {
    	this(false);
    }
    
    public AndroidXStreamDateConverter(boolean lenient) {
        // The default pattern is 24-hour with dashes; the one fallback is slash-separated with a
        // 12-hour clock and an AM/PM marker straight after the seconds.
        this("yyyy-MM-dd HH:mm:ss", new String[] { "MM/dd/yyyy hh:mm:ssa" }, lenient);
    }

    public AndroidXStreamDateConverter(String defaultFormat, String[] acceptableFormats) {
    	this(defaultFormat,acceptableFormats,false);
    }
    
    public AndroidXStreamDateConverter(String defaultFormat, String[] acceptableFormats, boolean lenient) {
        // The 4 and 20 are the initial and maximum number of pooled formatter instances; each
        // fallback pattern starts with a pool of 1.
        this.defaultFormat = new ThreadSafeSimpleDateFormat(defaultFormat, TimeZone.getDefault(), 4, 20, lenient);
        this.acceptableFormats = new ThreadSafeSimpleDateFormat[acceptableFormats.length];
        for (int i = 0; i < acceptableFormats.length; i++) {
            this.acceptableFormats[i] = new ThreadSafeSimpleDateFormat(
                acceptableFormats[i], TimeZone.getDefault(), 1, 20, lenient);
        }
    }

    @SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
        return type.equals(Date.class);
    }

    public Object fromString(String str) {
		Object output = null;
		int i = 0;
	    try {
	        output = defaultFormat.parse(str);
	    } catch (ParseException e) {
	    	for (; i < acceptableFormats.length; i++) {
		        try {
		        	Date date = acceptableFormats[i].parse(str);
		        	// Any non-null result ends the search, so an earlier pattern wins when two of
		        	// them could parse the same text.
		        	if (date != null) { 
		        		output = date;
		        		break;
		        	}
		        } catch (ParseException e1) {
		        }
	    	}
	    	// Reached only after the default pattern and every fallback have failed, or when there
	    	// are no fallbacks at all.
	    	if (output == null) throw new ConversionException("Cannot parse date " + str);
	    }
	    return output; 
    }

    @SuppressWarnings("unchecked")
	public String toString(Object obj) {
        // Written in the default pattern whichever pattern the value was read with.
        return defaultFormat.format((Date)obj);
    }

}
