/*
 * Prints one mail message read from a content provider URI. getMailItem queries the URI and copies
 * named columns of the first row into a MailItem. renderJob formats that item as header lines plus
 * body text and spools it through the printer renderer for the queue's printer type. A missing
 * row, a read exception or a rendering exception marks the job RenderFailed. On success the spool
 * file is attached and the job is queued.
 */
package com.obmetra.send2printer.content_renderer.htc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.viewers.TextViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class HtcMailRenderer extends ContentRendererInterface.Stub {
	public static final String TAG = HtcMailRenderer.class.getSimpleName();
	public static final String CONTENT_URI_PREFIX = "content://mail/messages";

	/**
	 * Holds one message's fields as strings read from the cursor.
	 */
	public static class MailItem {
		public String _date;
		public String _from;
		public String _to;
		public String _cc;
		public String _bcc;
		public String _subject;
		public String _text;
		
		/**
		 * Date, From, To and Subject lines are always written, so a null field prints as "null".
		 * Cc and Bcc lines are dropped when null, and a null body is replaced by a fixed notice. A
		 * trailing blank line separates items.
		 */
		public void appendTo (StringBuilder buf) {
			buf.append("Date: ").append(_date).append("\n");
			buf.append("From: ").append(_from).append("\n");
			buf.append("To: ").append(_to).append("\n");
			if (_cc != null)
			buf.append("Cc: ").append(_cc).append("\n");
			if (_bcc != null)
			buf.append("Bcc: ").append(_bcc).append("\n");
			buf.append("Subject: ").append(_subject).append("\n");
			if (_text != null)
				buf.append("Text: ").append(_text).append("\n");
			else
				buf.append("Text: could not retrieve mail content.\n");
			buf.append("\n");
		}
	}
	
	/**
	 * Returns null when the query yields no cursor or no rows. Exceptions from the query propagate
	 * to the caller, and the cursor is closed in the finally block either way.
	 */
	public static MailItem getMailItem (Context context, Uri uri) {
		MailItem item = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();			
				item = new MailItem();
				// Columns are looked up by name, so getColumnIndex returns -1 for any column the
				// provider does not have.
				item._date = TextViewActivity.getColumnValue(c, c.getColumnIndex("_date"));
				item._from = TextViewActivity.getColumnValue(c, c.getColumnIndex("_from"));
				item._to = TextViewActivity.getColumnValue(c, c.getColumnIndex("_to"));
				item._cc = TextViewActivity.getColumnValue(c, c.getColumnIndex("_cc"));
				item._bcc = TextViewActivity.getColumnValue(c, c.getColumnIndex("_bcc"));
				item._subject = TextViewActivity.getColumnValue(c, c.getColumnIndex("_subject"));
				item._text = TextViewActivity.getColumnValue(c, c.getColumnIndex("_text"));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return item;
	}
	
	@Override
	public void renderJob(Context context, PrintQueue pq, PrintJob job) {
		// get the contents
		MailItem item = null;
		// Any exception while parsing or querying is logged and leaves item null, which sends the
		// job to RenderFailed below.
		try {
			Uri uri = Uri.parse(job.getDataUri());			
			item = getMailItem(context, uri);			
		} catch (Exception ex) {
			Log.e(TAG, "could not read message "+job.getDataUri(), ex);
		}
		
		if (item != null) {
			OutputStream os = null;
			File fOut = null;

			try {
				PrintQueueInfo info = pq.getPrintQueueInfo();
				fOut = info.createSpoolFile();
				os = new FileOutputStream(fOut);
				PrinterRendererInterface renderer = PrinterRendererFactory.getSingleton().createPrinterRenderer(info.getPrinterType(), os);
				
				renderer.startJob();

				StringBuilder buf = new StringBuilder();
				item.appendTo(buf);
				PrinterRenderUtils.addTextWithWrapping(renderer, buf.toString());
				
				renderer.endJob();
				// The stream is closed before setSpoolFile, so the queued file is complete.
				CloseUtils.close(os);
				
				// set the spool file
				job.setSpoolFile(fOut);
				pq.changeJobStatus(job, PrintJob.STATUS.Queued);
			} catch (Exception ex) {
				CloseUtils.close(os);
				if (fOut != null)
					fOut.delete();
				Log.e(TAG, "could not render text content "+ job.getDataUri(), ex);
				// A partial spool file is removed and the job is marked RenderFailed.
				pq.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
			}
		} else
			pq.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
	}
	
	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface {
		@Override
		public ContentRendererInterface createContentRenderer(Context ctx, String strUri, String strData, String strMimeType, PrintQueueInfo pqInfo) {
			ContentRendererInterface output = null;
			// Matching is by URI prefix alone; the MIME type and data string are ignored.
			if (strUri != null
					&& strUri.startsWith(CONTENT_URI_PREFIX) ) {
				
				output = new HtcMailRenderer();
				
			} 
			return output;
		}
	}

}
