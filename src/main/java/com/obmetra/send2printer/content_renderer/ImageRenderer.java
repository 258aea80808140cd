/*
 * Prints a single image: renderJob picks a way to decode a Bitmap from the job's data URI by its
 * prefix and settles whether to scale it to the page or use copier mode, then writes a spool file
 * through the queue's printer renderer and ends with one status change, Queued or RenderFailed.
 * Temporary files from the copier and browser paths are deleted once decoded. ProviderImpl claims
 * image MIME types, media-store image URIs and http or https URLs ending in jpg, png or gif.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.AppSettings;
import com.obmetra.send2printer.CopierActivity;
import com.obmetra.send2printer.WebUtils;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.viewers.BrowserViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageRenderer extends ContentRendererInterface.Stub 
{
	public static final String TAG = ImageRenderer.class.getSimpleName();
	
	public void renderJob(Context context, PrintQueue queue, PrintJob job)
	{		
		Bitmap image = null;

		InputStream is = null;
		boolean bScaleImagesToFitPaper = false;
		boolean bCopierMode = false;		
		// Prefixes are tested in order and the first match wins; a URI matching none leaves image
		// null, which fails the job below.
		try
		{
			AppSettings settings = AppSettings.loadSharedPreferences(context);
			
			String strUri = job.getDataUri();
			if(strUri.startsWith(CopierActivity.PHOTO_URI_PREFIX))
			{
				// Copier photos are always scaled to the page; whether the background is removed
				// comes from the saved settings.
				bScaleImagesToFitPaper = true;
				bCopierMode = settings.getRemoveBackgroundInCopierMode();
				strUri = strUri.substring(CopierActivity.PHOTO_URI_PREFIX.length());
				is = new FileInputStream(strUri);
				image = BitmapFactory.decodeStream(is);
				
				// close the file stream
				CloseUtils.close(is);
				is = null;
				
				// the temporary photo file is no longer needed
				File file = new File(strUri);
				// Setting is to null above keeps the finally block from closing the stream again;
				// if delete fails, the file is marked for deletion when the VM exits.
				if(!file.delete()) 
					file.deleteOnExit();
			}
			else if(strUri.startsWith(BrowserViewActivity.BROWSER_URI_PREFIX))
			{
				bScaleImagesToFitPaper = settings.getScaleImagesToFitPaper();
				strUri = strUri.substring(BrowserViewActivity.BROWSER_URI_PREFIX.length());
				is = new FileInputStream(strUri);				
				image = BitmapFactory.decodeStream(is);
				
				// close the file stream
				CloseUtils.close(is);
				is = null;
				
				// the temporary page image is no longer needed
				File file = new File(strUri);
				if(!file.delete()) 
					file.deleteOnExit();
			}
			else if(strUri.startsWith("content://"))
			{
				bScaleImagesToFitPaper = settings.getScaleImagesToFitPaper();
				
				Uri uri = Uri.parse(strUri);
				is = context.getContentResolver().openInputStream(uri);
				// This stream stays open here and is closed by the finally block.
				image = BitmapFactory.decodeStream(is);
			}
			else if(strUri.startsWith("http"))
			{
				// Web images keep the default of no scaling unless the width check below forces
				// it.
				image = WebUtils.getBitmap(strUri);
			}
			else if(strUri.startsWith("file"))
			{
				// File URIs follow this renderer's own scale-to-fit flag rather than the saved
				// settings.
				bScaleImagesToFitPaper = _bScaleToFitPage;
				strUri = Uri.parse(strUri).getPath();
				is = new FileInputStream(strUri);
				
				// When the file is kept, the finally block closes the stream; when it is to be
				// deleted, the stream is closed first and then the file removed.
				if(_bDeleteAfterPrint == false)
				{
					// decode while file is open
					image = BitmapFactory.decodeStream(is);
				}
				else
				{
					image = BitmapFactory.decodeStream(is);
					
					// close the file stream
					CloseUtils.close(is);
					is = null;
					
					// cleanup
					File file = new File(strUri);
					if(!file.delete()) 
						file.deleteOnExit();
				}
			}
		}
		catch(Exception e)
		{
			// Load and decode exceptions are only logged; such a failure, or data BitmapFactory
			// cannot decode, leaves image null.
			Log.e(TAG, "could not load/decode image " + job.getDataUri(), e);
		}
		finally
		{
			CloseUtils.close(is);
		}
		
		if(image == null)
		{
			Log.e(TAG, "could not render image content " + job.getDataUri());
			queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
		}
		else
		{
			// render the image into a spool file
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
				
				// Copier mode takes priority over scaling, so with the background setting on a
				// copier photo always takes the copier full-page path.
				if(bCopierMode)
					renderer.addCopierBitmapFullPage(image);
				else if(bScaleImagesToFitPaper)
					renderer.addBitmapFullPage(image);
				else
					renderer.addBitmap(image, 0, 0);
				
				renderer.endJob();
				
				// close and send the job
				CloseUtils.close(os);
				// The stream is closed before the spool file is attached and queued so the file is
				// fully written.
				job.setSpoolFile(fileSpool);
				queue.changeJobStatus(job, PrintJob.STATUS.Queued);
			}
			catch(Exception e)
			{
				CloseUtils.close(os);
				// A partly written spool file is deleted so a failed job leaves no spool data.
				if(fileSpool != null)
					fileSpool.delete();
				Log.e(TAG, "could not render image content " + job.getDataUri(), e);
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
			
			// check for image mime types
			if(strMimeType != null)
			{
				if(strMimeType.startsWith("image/"))
					output = new ImageRenderer();
			}
			
			// check for media store images
			if(output == null 
					&& strUri != null)
			{
				if(strUri.startsWith("content://media/external/images/media/"))
					output = new ImageRenderer();				
			}			
			
			// check we have an intent with a URL to a web page or image
			if(output == null 
					&& strUri != null)
			{
				// Matches on the last letters without a dot, so a URL ending in jpeg is not
				// claimed, while any URL ending in the letters png is.
				if((strUri.startsWith("http://") || strUri.startsWith("https://"))
						&& (strUri.endsWith("jpg") || strUri.endsWith("png") || strUri.endsWith("gif"))				)
				{
					output = new ImageRenderer();									
				}
			}			
			
			
			return output;
		}
	}
}
