/*
 * Prints a contact: renderJob loads ContactInfo from the job's data URI, then writes a spool file
 * through a printer renderer chosen for the queue's printer type, drawing the photo if there is
 * one and then the contact's text. Each run ends in one status change on the queue: Queued with
 * the spool file attached, or RenderFailed. ProviderImpl claims URIs under the contacts content
 * URI.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.viewers.ContactInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ContactRenderer extends ContentRendererInterface.Stub 
{
	public static final String TAG = ContactRenderer.class.getSimpleName();
	
	public void renderJob(Context context, PrintQueue queue, PrintJob job)
	{
		ContactInfo info = null;
		try
		{
			// get the info about this contact
			Uri uri = Uri.parse(job.getDataUri());
			// Any parse or lookup exception is only logged here; info then stays null and the
			// check below fails the job.
			info = ContactInfo.getContactInfo(context, uri);
		}
		catch(Exception e)
		{
			Log.e(TAG, "could not load contact content " + job.getDataUri(), e);
		}
		
		if(info == null)
		{
			Log.e(TAG, "could not render contact " + job.getDataUri());
			queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);			
			return;
		}
		
		
		// render the contact into a spool file
		File fileSpool = null;
		OutputStream os = null;
		try
		{
			// create the spool file
			PrintQueueInfo pqInfo = queue.getPrintQueueInfo();
			fileSpool = pqInfo.createSpoolFile();
			os = new FileOutputStream(fileSpool);
			
			PrinterRendererInterface renderer =  PrinterRendererFactory.getSingleton().createPrinterRenderer(
					pqInfo.getPrinterType(),
					os);
			
			renderer.startJob();
			
			if(info.getPhoto() != null)
			{
				renderer.addBitmap(info.getPhoto(), -1, -1);
				// Moves down by the photo height plus a 10 gap before the text starts, e.g. a
				// 96-pixel-high photo moves the row down 106.
				renderer.moveRelativeRow(0, 10 + info.getPhoto().getHeight());
			}
			
			
			StringBuilder buf = new StringBuilder();
			info.appendTo(buf);
			
			PrinterRenderUtils.addTextWithWrapping(renderer,
					buf.toString());
			
			renderer.endJob();
			
			// close and send the job
			CloseUtils.close(os);
			// Closing the stream first means the spool file holds every rendered byte before it is
			// attached to the job and the job is queued.
			job.setSpoolFile(fileSpool);
			queue.changeJobStatus(job, PrintJob.STATUS.Queued);
		}
		catch(Exception e)
		{
			CloseUtils.close(os);
			// A partly written spool file is removed so a failed job leaves no spool data behind.
			if(fileSpool != null)
				fileSpool.delete();
			Log.e(TAG, "could not render contact " + job.getDataUri(), e);
			queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
		}			
	}
	
	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface
	{
		@Override
		public ContentRendererInterface createContentRenderer(
				Context context, 
				String strUri,
				String strData, 
				String strMimeType,
				PrintQueueInfo pqInfo)
		{
			ContentRendererInterface output = null;
			
			// check for contact
			if(strUri != null)
			{
				// Matches by string prefix, so any URI that begins with the contacts content URI
				// text gets this renderer; a null URI never matches.
				if(strUri.startsWith(Contacts.CONTENT_URI.toString()))
					output = new ContactRenderer();
			}
			
			
			
			
			return output;
		}
	}
}
