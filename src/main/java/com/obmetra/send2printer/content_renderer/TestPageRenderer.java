/*
 * Renders a diagnostic test page and spools it for printing. The page has a few text lines (app
 * name and version, current time, this renderer, the printer type and the queue's network
 * endpoint) followed by a bundled printer image. Output goes through a printer renderer chosen by
 * the queue's printer type into a new spool file. That file is attached to the job before the job
 * is marked Queued. ProviderImpl hands out this renderer only for the "test/page" MIME type.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.AppSettings;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * renders a test page with printer information and a sample image
 * 
 * mimetype "test/page"
 *
 */
public class TestPageRenderer extends ContentRendererInterface.Stub {

	public static final String MIME_TYPE = "test/page";
	
	public static final String TAG = TestPageRenderer.class.getSimpleName();
	
	@Override
	public void renderJob(Context context, PrintQueue pq, PrintJob job) {
		String strAppPkg = context.getResources().getString(R.string.app_name);
		// Builds the app label plus version; for example, an app name "X" and version "1.2" give
		// "X v(1.2)".
		String strAppName = new StringBuilder(strAppPkg)
				.append(" v(").append(AppSettings.getVersionNumber(context)).append(")")
				.toString();
		
		String strNetworkProtocol = pq.getPrintQueueInfo().getQueueType()+"://"+pq.getPrintQueueInfo().getHost()+":"+pq.getPrintQueueInfo().getPort();
		
		OutputStream os = null;
		File fOut = null;

		try {
			PrintQueueInfo info = pq.getPrintQueueInfo();
			fOut = info.createSpoolFile();
			os = new FileOutputStream(fOut);
			PrinterRendererInterface renderer = PrinterRendererFactory.getSingleton().createPrinterRenderer(info.getPrinterType(), os);
			
			renderer.startJob();
			
			// Text and image are drawn in separate try blocks, so a failure in either is only
			// logged, and the other part and endJob still run.
			try {
				renderer.println("*** Test Page from Android***");
				renderer.println("*** Sent via \""+strAppName+"\" ***");
				renderer.println();
				renderer.println("Date: "+StringUtils.dateTimeToString(new Date()));
				renderer.println("Content Renderer: " + this.getClass().getSimpleName());
				renderer.println("Printer Type: " + info.getPrinterType());
				renderer.println("Network Protocol: " + strNetworkProtocol);
			} catch (Exception ex) {
				Log.w(TAG, "failed to write test text", ex);
			}
			try {
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.printer);
				renderer.addBitmap(bm, -1, -1);
			} catch (Exception ex) {
				Log.w(TAG, "failed to write test image", ex);
			}
			renderer.endJob();
			// The stream is closed before the spool file is handed to the job, so the queued file
			// holds the complete output.
			CloseUtils.close(os);
			
			// set the spool file
			job.setSpoolFile(fOut);
			pq.changeJobStatus(job, PrintJob.STATUS.Queued);
		} catch (Exception ex) {
			// On failure the stream is closed, any partly written spool file is removed and the
			// job is marked RenderFailed.
			CloseUtils.close(os);
			if (fOut != null)
				fOut.delete();
			Log.e(TAG, "could not render test page", ex);
			pq.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
		}
	}

	public static class ProviderImpl implements ContentRendererFactory.ProviderInterface {
		@Override
		public ContentRendererInterface createContentRenderer(Context ctx, String strUri, String strData, String strMimeType, PrintQueueInfo pqInfo) {
			ContentRendererInterface output = null;
			// Any other MIME type, including null, yields null, which declines the job.
			if (MIME_TYPE.equals(strMimeType)) {
				output = new TestPageRenderer();
			}
			return output;
		}
	}

}
