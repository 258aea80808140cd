/*
 * Holds the app's printer list and the chosen default in memory, and stores them as one XML string
 * under a single key in a private SharedPreferences file named after the class. Loading parses
 * that string through the same import used for user files, and saving writes the export output, so
 * both paths share one format: a defaultPrinter element holding the default's hash code and name,
 * followed by one printer element per entry. The default is identified by hash code across saves,
 * and entries are matched by the equals and hashCode of PrintQueueInfo. Changes stay in memory
 * until saveToSharedPreferences is called.
 */
package com.obmetra.send2printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PrinterSettings
{
	public static final String TAG = PrinterSettings.class.getSimpleName() ;
	
	List<PrintQueueInfo> _pqInfos ;
	PrintQueueInfo _defaultPqInfo ;
	SharedPreferences _prefs ;
	
	private static final String KEY_PQINFOS = "pqinfos" ;
	public static final String SHARED_PREFS_NAME = "SharedPrefs" ;
	
	PrinterSettings(SharedPreferences prefs) {
		_prefs = prefs ;
		reloadSettings() ;
	}

    public void reloadSettings() {
    	// Starts empty, so a missing key or unparsable XML leaves no printers and no default.
    	_pqInfos = new ArrayList<PrintQueueInfo>() ;
    	_defaultPqInfo = null ;
    	String strXml = _prefs.getString(KEY_PQINFOS, null) ;
    	if (null != strXml) {
    		try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
		        Document doc = db.parse(new ByteArrayInputStream(strXml.getBytes())) ;
		        // _defaultPqInfo was just cleared, so the import takes the default from the stored
		        // defaultPrinter element.
		        importPrintInfosFromXml(doc) ;
    		}
    		catch (Exception e) {
    			Log.e(TAG, "failed to parse printers: " + strXml, e) ;
    		}
    	}
    }


	
	public static PrinterSettings loadSharedPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PrinterSettings.class.getSimpleName(), Context.MODE_PRIVATE) ;
		PrinterSettings output = new PrinterSettings(prefs) ;
		return output ;
	}
	
	public List<PrintQueueInfo> getPrintQueueInfos() {
		// A new list holding the same instances: callers may add or remove without changing this
		// list, but edits to an entry are shared.
		List<PrintQueueInfo> output = new ArrayList<PrintQueueInfo>(_pqInfos) ;
		return output ;
	}
	public PrintQueueInfo getDefaultPrintQueueInfo() {
		// With no default set, the first printer becomes the default and stays so; with no
		// printers the result is null.
		if (null == _defaultPqInfo && _pqInfos.size() > 0) {
			_defaultPqInfo = _pqInfos.get(0) ;
		}
		return _defaultPqInfo ;
	}
	
	public boolean setDefaultPrintQueueInfo(PrintQueueInfo pqInfo) {
		boolean output = false ;
		// Found by equals, and the stored instance rather than the argument becomes the default,
		// so identity checks against list entries hold.
		int index = _pqInfos.indexOf(pqInfo) ;
		if (index >= 0) {
			_defaultPqInfo = _pqInfos.get(index) ;
			output = true ;
		}
		return output ;
	}
	
	public void remove(PrintQueueInfo pqInfo) {
		_pqInfos.remove(pqInfo) ;
		// The default is cleared when it is this printer, even as another but equal instance.
		if (pqInfo.equals(_defaultPqInfo)) {
			_defaultPqInfo = null ;
		}
	}

	public void removeAll() {
		_pqInfos.clear() ;
		_defaultPqInfo = null ;
	}
	
	public boolean add(PrintQueueInfo pqInfo) {
		// Stores a copy, so later changes to the caller's object don't reach the list; duplicates
		// are not checked.
		PrintQueueInfo pqInfoCopy = new PrintQueueInfo(pqInfo) ;
		_pqInfos.add(pqInfoCopy) ;
		return true ;
	}
	
	public boolean update(PrintQueueInfo pqInfo) {
		boolean output = false ;
		// The entry equal to the argument is replaced by a copy, and a default equal to it moves
		// to the copy so it keeps pointing into the list; false when no equal entry exists.
		int i = _pqInfos.indexOf(pqInfo) ;
		PrintQueueInfo pqInfoCopy = new PrintQueueInfo(pqInfo) ;
		if (i >= 0) {
			_pqInfos.set(i, pqInfoCopy) ;
			if (pqInfoCopy.equals(_defaultPqInfo)) {
				_defaultPqInfo = pqInfoCopy ;
			}
			output = true ;
		}
		return output ;
	}
	
	public void sortList() {
		Collections.sort(_pqInfos, new Comparator<PrintQueueInfo>() {
			@Override
			public int compare(PrintQueueInfo object1, PrintQueueInfo object2)
			{
				if (object1 == null && object2 == null) {
					return 0 ;
				}
				if (object1 == null) {
					return -1 ;
				}
				// Orders by name with String.compareTo, so the order is case-sensitive.
				return object1.getName().compareTo(object2.getName()) ;
			}
		}) ;
	}
	
	public void saveToSharedPreferences()
	{
		SharedPreferences.Editor editor = _prefs.edit() ;
		String strXml = exportPrintInfosToXml() ;
		editor.putString(KEY_PQINFOS, strXml) ;
		// commit writes synchronously before returning.
		editor.commit() ;
	}
	
	public String exportPrintInfosToXml() {
		StringBuilder buf = new StringBuilder() ;
		buf.append("<send2printer>\n") ;
		String strDefaultPrinterHash = "" ;
		String strDefaultPrinterName = "" ;
		if (_defaultPqInfo != null) {
			// Internal values are recomputed before taking the hash code that import later matches
			// against.
			_defaultPqInfo.calculateInternalValues() ;
			strDefaultPrinterHash = Integer.toString(_defaultPqInfo.hashCode()) ;
			// escape the name so it can't break the attribute value
			strDefaultPrinterName = SdCardUtils.escapeXml(_defaultPqInfo.getName()) ;
		}
		buf.append("\t<defaultPrinter name=\"").append(strDefaultPrinterName).append("\">")
			.append(strDefaultPrinterHash).append("</defaultPrinter>\n") ;
		for (PrintQueueInfo pqInfo : _pqInfos) {
			pqInfo.exportToXml(buf) ;
		}
		buf.append("</send2printer>\n") ;
		return buf.toString() ;
	}
	
	public PrintQueueInfo getPrintQueueInfoByHashCode(int hashCode) {
		PrintQueueInfo output = null ;
		for (PrintQueueInfo curr : _pqInfos) {
			if (curr.hashCode() == hashCode) {
				output = curr ;
				break ;
			}
		}
		return output ;
	}

	public void importPrintInfosFromXml(Document doc) {
		// A current default is kept; only without one is the document's defaultPrinter read. -1
		// marks none, and a missing, empty or non-numeric element leaves it so.
		int defaultHashCode = -1 ;
		if (_defaultPqInfo != null) {
			defaultHashCode = _defaultPqInfo.hashCode() ;
		}
		if (defaultHashCode == -1) {
			NodeList nl = doc.getElementsByTagName("defaultPrinter") ;
			if (nl != null && nl.getLength() > 0) {
				String strHashCode = SdCardUtils.getTextContent(nl.item(0)) ;
				if (strHashCode != null && strHashCode.length() > 0) {
					try {
						defaultHashCode = Integer.parseInt(strHashCode) ;
					}
					catch (Exception e) {
					}
				}
			}
		}
		NodeList nl = doc.getElementsByTagName("printer") ;
		for  (int i=0; i < nl.getLength(); ++i) {
	        Element printer = (Element)nl.item(i) ;
	        // A printer element that can't be built is logged and skipped, and the rest still
	        // import.
	        try {
	        	PrintQueueInfo pqInfo = new PrintQueueInfo(printer) ;
	        	int hashCode = pqInfo.hashCode() ;
	        	// Printers whose hash code matches one already present are skipped, so importing
	        	// the same file twice adds nothing; an added printer becomes the default if no
	        	// default is set yet and its hash code equals the stored one.
	        	if (getPrintQueueInfoByHashCode(hashCode) == null) {
	        		_pqInfos.add(pqInfo) ;
	        		if (_defaultPqInfo == null && defaultHashCode != -1) {
	        			if (defaultHashCode == hashCode) {
	        				_defaultPqInfo = pqInfo ;
	        			}
	        		}
	        	}
	        }
	        catch (Exception e) {
	        	Log.e(TAG, "failed to import printer " + printer) ;
	        }
			
		}
	}
}
