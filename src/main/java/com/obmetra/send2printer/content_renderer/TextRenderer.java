/*
 * Loads a job's text from one of four sources and prints it, word-wrapped, through a printer
 * renderer into a spool file. The sources are tried in order: a clipboard temp file, a file: URI,
 * a content URI (stream first, then the first cursor row), or the job's data string. The first
 * source that matches ends the search. If no text results, the job is marked RenderFailed;
 * otherwise the spool file is attached to the job and the job is Queued. ProviderImpl decides
 * which MIME type and URI combinations this renderer accepts.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.ResourceUtils;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.viewers.TextViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * feeds a text buffer to the printer renderer
 *
 */
public class TextRenderer extends ContentRendererInterface.Stub {
	
	public static final String TAG = TextRenderer.class.getSimpleName();
	
	public static final String CLIPBOARD_URI_PREFIX = "vnd.android.cursor.item/send2printer/text";

	@Override
	public void renderJob(Context ctx, PrintQueue pq, PrintJob job) {
		// get the contents
		String strContent = null;
		// The do/while(false) runs exactly once and acts as a breakable block: each break skips
		// the remaining source checks and jumps to the null test after the loop.
		do {
			String strEx = null;
			InputStream is = null;
			try {
				// if clipboard, the temporary file is always removed after reading
				String strUri = job.getDataUri();
				if (strUri != null && strUri.startsWith(CLIPBOARD_URI_PREFIX)) {
					// The file path is whatever follows the prefix; for example,
					// "vnd.android.cursor.item/send2printer/text/sdcard/clip.txt" gives
					// "/sdcard/clip.txt".
					String strFileName = strUri.substring(CLIPBOARD_URI_PREFIX.length());
					is = new FileInputStream(strFileName);
					strContent = ResourceUtils.readAsStringFromInputStream(is);
					// The stream is closed before deleting; if delete fails, the file is scheduled
					// for removal when the VM exits.
					CloseUtils.close(is);
					is = null;	
					File f  = new File(strFileName);
					if (!f.delete())
						f.deleteOnExit();
					break;
				}
				// if file
				if (strUri != null && strUri.startsWith("file:")) {
					String strFileName = Uri.parse(strUri).getPath();
					is = new FileInputStream(strFileName);
					strContent = ResourceUtils.readAsStringFromInputStream(is);
					// Unlike the clipboard case, a file: source is deleted only when
					// _bDeleteAfterPrint is set.
					if (_bDeleteAfterPrint) {
						CloseUtils.close(is);
						is = null;	
						File f  = new File(strFileName);
						if (!f.delete())
							f.deleteOnExit();
					}
					break;
				}
				// if uri and content resolver has it
				if (strUri != null) {					
					Uri uri = Uri.parse(strUri);
					// if input stream works, use it
					try {						
						is = ctx.getContentResolver().openInputStream(uri);
						byte[] ba = ResourceUtils.readFromInputStream(is, -1);
						// The bytes are decoded with the platform default charset.
						strContent = new String(ba);
					} catch (Exception ex) {
						strEx = ex.getMessage();
					}
					// A stream read that throws leaves strContent null and stores the message in
					// strEx, so the cursor query is tried next.
					if (strContent != null)
						break;
					// try the cursor
					try {
						Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
						// Only the first row is used. Each column becomes "name: value" followed
						// by a blank line, and columns that throw are skipped. A null or empty
						// cursor leaves strContent null.
						if (c != null && c.getCount() > 0) {
							c.moveToFirst();
							StringBuilder bufCursorData = new StringBuilder();
							for (int i=0; i<c.getColumnCount(); i++) {
								try {
									String strColName = c.getColumnName(i);

									String strVal = TextViewActivity.getColumnValue(c, i);
									
									bufCursorData.append(strColName).append(": ");
									bufCursorData.append(strVal).append("\r\n\r\n");
								} catch (Exception ex2) {
									//ignore
								}
							}
							strContent = bufCursorData.toString();
						}
						if (c != null)
							c.close();
					} catch (Exception ex2) {
						//ignore
					}
					// Any URI that is neither clipboard nor file: ends here, whatever the result,
					// so the data string is never consulted for it.
					break;
				}
				
				// no uri, use the data string
				if (job.getDataString() != null)
					strContent = job.getDataString();
				
			} catch (Exception ex) {
				// strEx is set only when the content stream failed; otherwise it appears as null
				// in this message.
				Log.e(TAG, "Could not load text content at "+job.getDataUri()+" because "+strEx, ex);
			} finally {
				CloseUtils.close(is);
			}
		} while (false);
		if (strContent == null) {
			Log.e(TAG, "could not render text content " + job.getDataUri());
			pq.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
		} else {
			OutputStream os = null;
			File fOut = null;

			try {
				PrintQueueInfo info = pq.getPrintQueueInfo();
				fOut = info.createSpoolFile();
				os = new FileOutputStream(fOut);
				PrinterRendererInterface renderer = PrinterRendererFactory.getSingleton().createPrinterRenderer(info.getPrinterType(), os);
				
				renderer.startJob();
					
				PrinterRenderUtils.addTextWithWrapping(renderer, strContent);
				
				renderer.endJob();
				// The stream is closed before setSpoolFile, so the queued file holds the full
				// output.
				CloseUtils.close(os);
				
				// set the spool file
				job.setSpoolFile(fOut);
				pq.changeJobStatus(job, PrintJob.STATUS.Queued);
			} catch (Exception ex) {
				// A partial spool file is deleted and the job is marked RenderFailed.
				CloseUtils.close(os);
				if (fOut != null)
					fOut.delete();
				Log.e(TAG, "could not render text content "+ job.getDataUri(), ex);
				pq.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
			}
		}
	}

	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface {
		@Override
		public ContentRendererInterface createContentRenderer(Context ctx, String strUri, String strData, String strMimeType, PrintQueueInfo pqInfo) {
			ContentRendererInterface output = null;
			if (strMimeType != null && strMimeType.startsWith("text/")
				&& strUri != null
				&& (strUri.startsWith("content:") || strUri.startsWith("file:")) ) {
				
				output = new TextRenderer();
				
			} else if (strUri != null
					&& strUri.startsWith(CLIPBOARD_URI_PREFIX) ) {
				
				output = new TextRenderer();

			} else if (strUri != null
					&& strUri.startsWith("content:") ) {
				
				output = new TextRenderer();

			} else if ((strMimeType != null && (strMimeType.equals("text/plain") || strMimeType.equals("text/xml") ))
					&& strUri == null && strData != null) {
				
				output = new TextRenderer();
				
			} 
			return output;
		}
	}
}
