package com.obmetra.send2printer;

import com.obmetra.common.CloseUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * Reads element text from the printer XML and writes exported files.
 */
public class SdCardUtils {

	/**
	 * The text inside an element, its child text joined; null for a missing element, so an absent
	 * optional field reads as null.
	 */
	public static String getTextContent(Node node) {
		return node == null ? null : node.getTextContent();
	}

	/**
	 * Escapes text for an element or a quoted attribute, so getTextContent reads it back; null
	 * stays null.
	 */
	public static String escapeXml(String strText) {
		return strText == null ? null : strText.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Writes text as UTF-8, replacing the file. Throws when the file cannot be written, so the
	 * caller can report the failure.
	 */
	public static void writeToFile(String strPath, String strText) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(strPath);
			os.write(strText.getBytes("UTF-8"));
		} finally {
			CloseUtils.close(os);
		}
	}
}
