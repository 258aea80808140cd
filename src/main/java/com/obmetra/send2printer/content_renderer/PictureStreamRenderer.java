/*
 * Prints a saved Picture stream: renderJob replays the picture from a file URI into a bitmap of
 * the same size, deletes the file, and writes that bitmap to a spool file through the queue's
 * printer renderer, ending in Queued or RenderFailed. Scaling follows the renderer's scale-to-fit
 * flag. ProviderImpl claims only the exact PictureStreamViewActivity MIME type.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.viewers.PictureStreamViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureStreamRenderer extends ContentRendererInterface.Stub 
{
	public static final String TAG = PictureStreamRenderer.class.getSimpleName();
	
	public void renderJob(Context context, PrintQueue queue, PrintJob job)
	{		
		Bitmap image = null;

		InputStream is = null;
		boolean bScaleImagesToFitPaper = _bScaleToFitPage;
		try
		{
			String strUri = job.getDataUri();
			// Only file URIs are read; any other URI leaves image null and the job fails below.
			if(strUri.startsWith("file"))
			{
				strUri = Uri.parse(strUri).getPath();
				is = new FileInputStream(strUri);

				Picture p = Picture.createFromStream(is);
				// RGB_565 uses two bytes per pixel with no alpha, so a 1000 by 1500 picture needs
				// about 3 MB; a picture with zero width or height makes createBitmap throw, which
				// the catch turns into a failed job.
				image = Bitmap.createBitmap(
						p.getWidth(), 
						p.getHeight(),
						Bitmap.Config.RGB_565);
				Canvas c = new Canvas(image);
				p.draw(c);
				
				// close the file stream
				CloseUtils.close(is);
				is = null;
					
				// the picture stream file is no longer needed
				File file = new File(strUri);
				// The stream is closed and cleared first so the finally block does not close it
				// again; the file is deleted only after drawing succeeds, so after an exception it
				// is kept.
				if(!file.delete()) 
					file.deleteOnExit();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "could not load/decode picture stream " + job.getDataUri(), e);
		}
		finally
		{
			CloseUtils.close(is);
		}
		
		if(image == null)
		{
			Log.e(TAG, "could not render picture stream " + job.getDataUri());
			queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
		}
		else
		{
			// render the picture into a spool file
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
				
				// render the image
				// very wide images are always scaled to the page
				if(image.getWidth() > 2400)
					bScaleImagesToFitPaper = true;
				
				if(bScaleImagesToFitPaper)
					renderer.addBitmapFullPage(image);
				else
					renderer.addBitmap(image, 0, 0);
				
				renderer.endJob();
				
				// close and send the job
				CloseUtils.close(os);
				// The stream is closed before the spool file is attached and queued so the file
				// holds all rendered output.
				job.setSpoolFile(fileSpool);
				queue.changeJobStatus(job, PrintJob.STATUS.Queued);
			}
			catch(Exception e)
			{
				CloseUtils.close(os);
				if(fileSpool != null)
					fileSpool.delete();
				Log.e(TAG, "could not render picture stream " + job.getDataUri(), e);
				queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
			}				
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
			
			// check for the picture stream mime type
			if(strMimeType != null)
			{
				// Requires an exact, case-sensitive match, so a MIME type with parameters or other
				// casing is not claimed.
				if(strMimeType.equals(PictureStreamViewActivity.MIME_TYPE))
					output = new PictureStreamRenderer();
			}
			
			return output;
		}
	}
}
