/*
 * Holds one print job: its name, its source data as a URI string and/or text, its MIME type, a
 * spool file, a status and extra attributes taken from an intent. The status is kept as the enum's
 * name string and turned back into the enum on read. The spool file is not set by any constructor
 * and must be supplied later through setSpoolFile.
 */
package com.obmetra.send2printer.print_queue;

import android.content.Intent;
import android.net.Uri;

import com.obmetra.send2printer.QueueJobActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PrintJob
{
	String 	_strJobName;
	public String getJobName() { return(_strJobName); }
	
	String	_strDataUri;
	public String getDataUri() { return(_strDataUri); }
	String _strDataString;
	public String getDataString() { return(_strDataString); }
	String _strMimeType;
	public String getMimeType() { return(_strMimeType); }
	
	File	_spoolFile;
	public File getSpoolFile() { return(_spoolFile); }
	public void setSpoolFile(File value) { _spoolFile = value; }
	
	Map<String, Object> _attributes;
	
	public static enum STATUS { Queueing, RenderFailed, Queued, Sending, Sent };
	String _status;
	/**
	 * Falls back to Queued when no status was set, as with the no-argument constructor, and stores
	 * that default.
	 */
	public STATUS getStatus() { if (_status == null) _status = STATUS.Queued.toString(); return(STATUS.valueOf(_status)); }
	public void setStatus(STATUS value) { _status = value.toString(); }
	
	public PrintJob()
	{
		_attributes = new HashMap<String, Object>();
	}
	
	public PrintJob(String strJobName, String strDataUri, String strDataString, String strMimeType)
	{
		_strJobName		= strJobName;
		_strDataUri		= strDataUri;
		_strDataString	= strDataString;
		_strMimeType	= strMimeType;
		_status			= STATUS.Queueing.toString();
		_attributes		= new HashMap<String, Object>();
	}
	
	public PrintJob(String strJobName, Intent intent)
	{
		_strJobName	= strJobName;

		_strDataUri		= null;
		Uri uri	= QueueJobActivity.getIntentDataUri(intent);
		if (uri != null)
			_strDataUri = uri.toString();
		_strDataString	= QueueJobActivity.getIntentDataString(intent);
		_strMimeType	= intent.getType();
		_status			= STATUS.Queueing.toString();
		_attributes		= new HashMap<String, Object>();
		
		// Only Boolean, String, Integer and Long extras are kept, and any other extra type is
		// dropped; for example a Boolean under "scaleFitToPage" is stored, while a Parcelable is
		// not.
		if (intent.getExtras() != null)
		{
			for (String key : intent.getExtras().keySet())
			{
				Object value = intent.getExtras().get(key);
				if (	(value instanceof Boolean) ||
						(value instanceof String) ||
						(value instanceof Integer) ||
						(value instanceof Long))
				{
					_attributes.put(key, value);
				}
			}
		}
	}
	
	public boolean getBooleanAttribute(String key, boolean bDefault)
	{
		// The stored value must be a Boolean for this cast to succeed; a missing key yields the
		// default.
		Boolean output = (Boolean)_attributes.get(key);
		if (output == null)
			output = bDefault;
		return(output);
	}
}
