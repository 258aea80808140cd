/*
 * Prints one note from a content provider as plain text. ProviderImpl picks this renderer for note
 * URIs. renderJob loads the row through getNote and formats it with Note.appendTo. It then passes
 * the text, wrapped, to a printer renderer that writes into a new spool file from the job's queue.
 * A job only becomes Queued after the stream is closed and the spool file is attached; any failure
 * marks it RenderFailed.
 */
package com.obmetra.send2printer.content_renderer.openintents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.content_renderer.AbortWithMessageRenderer;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class NotepadRenderer extends ContentRendererInterface.Stub {
	public static final String TAG = NotepadRenderer.class.getSimpleName();

	public static class Note {
		/**
		 * Writes title, modified time and tags as labelled lines, then a blank line and the note
		 * body with no trailing newline.
		 */
		public void appendTo(StringBuilder buf) {
		      buf.append("Title: ").append(_title).append("\n");
		      buf.append("Modified: ").append(StringUtils.dateTimeToString(_modified)).append("\n");
		      buf.append("Tags: ").append(_tags).append("\n"); 
		      buf.append("Notes:\n");
		      buf.append("\n");
		      buf.append(_text);
		}
		public long _id;
		public String _title;
		public String _text;
		public Date _modified;
		public String _tags;
	}
	/**
	 * Only the first row of the query is read. If the cursor is null or empty, the Note comes back
	 * with its fields unset rather than as null, so renderJob still renders it.
	 */
	static public Note getNote(Context context, Uri uri) {
		final Note note = new Note();

		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				
				// A missing required column throws here; renderJob catches it, so no spool file is
				// made and the job is marked RenderFailed.
				final int COLUMN_INDEX_ID        = c.getColumnIndexOrThrow("_id");
				final int COLUMN_INDEX_TITLE     = c.getColumnIndexOrThrow("title");
				final int COLUMN_INDEX_NOTE      = c.getColumnIndexOrThrow("note");
				final int COLUMN_INDEX_MODIFIED  = c.getColumnIndexOrThrow("modified");
				// tags column is optional
				final int COLUMN_INDEX_TAGS      = c.getColumnIndex("tags");

				note._id = c.getLong(COLUMN_INDEX_ID);
				note._title = c.getString(COLUMN_INDEX_TITLE);
				note._text = c.getString(COLUMN_INDEX_NOTE);
				// The modified column is taken as milliseconds since the epoch, which is what the
				// Date(long) constructor expects.
				note._modified = new Date(c.getLong(COLUMN_INDEX_MODIFIED));
				// Tags start as an empty string, so a missing column or a null value prints as
				// "Tags: " instead of "Tags: null".
				note._tags = "";
				if (COLUMN_INDEX_TAGS > -1) {
					note._tags = c.getString(COLUMN_INDEX_TAGS);
					if (note._tags == null)
						note._tags = "";
				}
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return note;
	}

	@Override
    public void renderJob(Context context, PrintQueue queue, PrintJob job) {
		Note note = null;
	    // A load failure is logged. The note stays null, so rendering is skipped and the job fails.
	    try {
	    	Uri uri = Uri.parse(job.getDataUri());
	    	note = getNote(context, uri);
		} catch (Exception e) {
			Log.e(TAG, "could not load text content " + job.getDataUri(), e);
		}

	    if (note != null) {
	    	File spoolFile = null;
	    	OutputStream os = null;
	    	try {
	        	PrintQueueInfo pqInfo = queue.getPrintQueueInfo();
	        	spoolFile = pqInfo.createSpoolFile();
	    		os = new FileOutputStream(spoolFile);
	    		PrinterRendererInterface renderer = PrinterRendererFactory.getSingleton().createPrinterRenderer(pqInfo.getPrinterType(), os);
	    		renderer.startJob();
	    		StringBuilder buf = new StringBuilder();
	    		note.appendTo(buf);
	    		PrinterRenderUtils.addTextWithWrapping(renderer, buf.toString());
	    		renderer.endJob();
	    		// The stream is closed before the file is attached and the job queued, so the
	    		// queue never sees a file that is still being written.
	    		CloseUtils.close(os);
	            job.setSpoolFile(spoolFile);
	            queue.changeJobStatus(job, PrintJob.STATUS.Queued);
	    	}
	    	catch(Exception e) {
	    		// The partial spool file is deleted so a failed job leaves no output behind.
	    		CloseUtils.close(os);
	    		if (spoolFile != null)
	    			spoolFile.delete();
	    		Log.e(TAG, "could not render text content " + job.getDataUri(), e);
	            queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
	    	}
	    } else
	    	queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
	}

	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface {
		@Override
		public ContentRendererInterface createContentRenderer(Context context, String strUri, String strData,
				String strMimeType, PrintQueueInfo pqInfo) {
			ContentRendererInterface output = null;

			if (strUri != null) {
				// The exact-match test must come before the prefix test, because the bare notes
				// URI also starts with itself. The bare URI gets an abort message, a URI extending
				// it (such as one with a note id) gets this renderer, and anything else, including
				// a null URI, returns null.
				if (strUri.equals(NotePad.Notes.CONTENT_URI.toString())) {
					output = new AbortWithMessageRenderer("Select a Note to print.");
				}
				else if (strUri.startsWith(NotePad.Notes.CONTENT_URI.toString())) {
					output = new NotepadRenderer();
				}
			}

			return output;
		}
	}

}
