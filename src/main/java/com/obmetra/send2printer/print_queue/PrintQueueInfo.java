/*
 * Describes one printer queue (name, host, port, transport type, printer type) and its spool
 * directory on external storage. Identity comes from a cached key built from every field except
 * the name, so equals and hashCode ignore the name while the spool directory depends on it. Each
 * constructor fills the fields first, then calls calculateInternalValues.
 */
package com.obmetra.send2printer.print_queue;

import android.os.Environment;

import com.obmetra.send2printer.SdCardUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Element;

public class PrintQueueInfo implements Serializable
{
	public static enum TYPE { RAW, LPR, BJNP }
	
	public static final String SPOOL_DIR_PREFIX = Environment.getExternalStorageDirectory() + "/Send2Printer";
	
	String _strName;
	String _strHost;
	TYPE _queueType;
	int _iPort;
	String _strQueueName;
	PrinterRendererFactory.PRINTER_TYPE _printerType;
	
	int _hashCode;
	File _spoolDir;
	public File getSpoolDir() { return(_spoolDir); }
	
	String _equalsValue;
	
	public PrintQueueInfo(String strName, String strHost, TYPE queueType, int iPort, String strQueueName, PrinterRendererFactory.PRINTER_TYPE printerType)
	{
		_strName		= strName;
		_strHost		= strHost;
		_queueType		= queueType;
		_iPort			= iPort;
		_strQueueName	= strQueueName;
		_printerType	= printerType;
		
		calculateInternalValues();
	}
	
	public PrintQueueInfo(PrintQueueInfo orig)
	{
		this(orig._strName, orig._strHost, orig._queueType, orig._iPort, orig._strQueueName, orig._printerType);
	}
	
	public PrintQueueInfo(Element printer)
	{
		importFromXml(printer);
		calculateInternalValues();
	}
	
	public static String calculateEqualsValue(PrintQueueInfo pqInfo)
	{
		String strEquals = pqInfo._strHost + "-" + pqInfo._queueType + "-" + pqInfo._iPort + "-" + pqInfo._strQueueName + "-" + pqInfo._printerType;
		strEquals = strEquals.replace(".", "_");
		return(strEquals);
	}
	
	/**
	 * The setters do not call this, so after changing a field call it again or equals, hashCode
	 * and the spool directory keep their old values.
	 */
	public void calculateInternalValues()
	{
		_equalsValue = calculateEqualsValue(this);
		_hashCode = _equalsValue.hashCode();
		
		// Spaces and slashes in the name become underscores so the name forms one directory level,
		// e.g. "Office A/B" becomes "Office_A_B".
		_spoolDir = new File(SPOOL_DIR_PREFIX, _strName.replaceAll("[ /]", "_"));
	}
	
	public boolean doesSpoolDirExist() throws Exception
	{
		boolean output = true;
		
		// Returns true when the directory already exists or mkdirs creates it, and false when
		// creation fails.
		if (!_spoolDir.exists())
		{
			// if we can't make it, it's error time.
			if (!_spoolDir.mkdirs())
			{
				output = false;
			}
		}
		
		return(output);
	}
	
	public String getName() { return _strName; }
	public void setName(String value) { _strName = value; }

	public String getHost() { return _strHost; }
	public void setHost(String value) { _strHost = value; }
	
	public TYPE getQueueType() { return _queueType; }
	public void setQueueType(TYPE value) { _queueType = value; }
	
	public int getPort() { return _iPort; }
	public void setPort(int value) { _iPort = value; }
	
	public String getQueueName() { return _strQueueName; }
	public void setQueueName(String value) { _strQueueName = value; }
	
	public PrinterRendererFactory.PRINTER_TYPE getPrinterType() { return _printerType; }
	public void setPrinterType(PrinterRendererFactory.PRINTER_TYPE value) { _printerType = value; }
		
	@Override
	public boolean equals(Object o)
	{
		boolean output;
		
		if (this == o) output = true;
		else if (o == null || getClass() != o.getClass()) output = false;
		else
		{
	        PrintQueueInfo that = (PrintQueueInfo) o;
	        output = _equalsValue.equals(that._equalsValue);
		}
		return(output);
	}
	
    @Override
    public int hashCode()
    {
        return _hashCode;
    }
    
    public File createSpoolFile() throws IOException
    {
    	_spoolDir.mkdirs();
    	// The result of mkdirs is not checked; if the directory is still missing, createTempFile
    	// throws IOException. The new file gets a unique name starting with spl and ending in
    	// .prn.
    	File output = File.createTempFile("spl", ".prn", _spoolDir);
    	return(output);
    }
    
    public void exportToXml(StringBuilder buf)
    {
    	// Strings are escaped and enums are written by name so importFromXml can read them back
    	// with valueOf.
    	buf.append("<printer>\n");
    	buf.append("\t<name>").append(SdCardUtils.escapeXml(_strName)).append("</name>\n");
    	buf.append("\t<host>").append(SdCardUtils.escapeXml(_strHost)).append("</host>\n");
    	buf.append("\t<port>").append(_iPort).append("</port>\n");
    	buf.append("\t<queueType>").append(_queueType.toString()).append("</queueType>\n");
    	buf.append("\t<queueName>").append(SdCardUtils.escapeXml(_strQueueName)).append("</queueName>\n");
    	buf.append("\t<printerType>").append(_printerType.toString()).append("</printerType>\n");
    	buf.append("</printer>\n");
    }
    
    public void importFromXml(Element printer)
    {
    	_strName		= SdCardUtils.getTextContent(printer.getElementsByTagName("name").item(0));
    	_strHost		= SdCardUtils.getTextContent(printer.getElementsByTagName("host").item(0));
    	// A non-numeric port throws NumberFormatException, and an unknown queueType or printerType
    	// name throws IllegalArgumentException from valueOf.
    	_iPort			= Integer.parseInt(SdCardUtils.getTextContent(printer.getElementsByTagName("port").item(0)));
    	
    	_queueType		= TYPE.valueOf(SdCardUtils.getTextContent(printer.getElementsByTagName("queueType").item(0)));
    	_strQueueName	= SdCardUtils.getTextContent(printer.getElementsByTagName("queueName").item(0));
    	_printerType	= PrinterRendererFactory.PRINTER_TYPE.valueOf(SdCardUtils.getTextContent(printer.getElementsByTagName("printerType").item(0)));
    }
}
