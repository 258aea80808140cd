/*
 * Drives a job's two stages for a queue. renderJob turns the job's data into printer output
 * through a content renderer. sendJob then pushes the job's spool file to the printer over LPR,
 * BJNP or raw transport, chosen by the queue's type. Both return success as a boolean and record
 * failures on the job's status through the queue instead of throwing.
 */
package com.obmetra.send2printer.print_queue;

import android.content.Context;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.transport.BJNP;
import com.obmetra.send2printer.transport.LPR;
import com.obmetra.send2printer.transport.RAW;

import java.io.FileInputStream;

public class PrintQueueUtils
{
	public static final String TAG = PrintQueueUtils.class.getSimpleName();
	
    // -------------------------------------------------------------------------
    // public static final constant(s)
    // -------------------------------------------------------------------------
    public static final String INTENT_EXTRA_KEY_SCALE_FIT_TO_PAGE = "scaleFitToPage";
    public static final String INTENT_EXTRA_KEY_DELETE_AFTER_PRINT	= "deleteAfterPrint";

	public static boolean renderJob(Context context, PrintQueue queue, PrintJob job)
	{
		boolean output = false;
		try
		{
			ContentRendererInterface renderer = ContentRendererFactory.getSingleton().createContentRenderer(context, job.getDataUri(), job.getDataString(), job.getMimeType(), queue.getPrintQueueInfo());
	
            // Both options come from intent extras copied into the job's attributes and default to
            // false when absent.
            boolean bScaleFitToPage = job.getBooleanAttribute(INTENT_EXTRA_KEY_SCALE_FIT_TO_PAGE, false);
            renderer.setScaleToFitPage(bScaleFitToPage);
		
            boolean bDeleteAfterPrint = job.getBooleanAttribute(INTENT_EXTRA_KEY_DELETE_AFTER_PRINT, false);
            renderer.setDeleteAfterPrint(bDeleteAfterPrint);
            
            renderer.renderJob(context, queue, job);
            output = true;
		}
		catch (Exception ex)
		{
			// Any failure from creating or running the renderer marks the job RenderFailed and
			// returns false.
			queue.changeJobStatus(job, PrintJob.STATUS.RenderFailed);
			Log.e(TAG, "failed to render job " + job.getJobName(), ex);
		}
		return(output);
	}
	
	public static boolean sendJob(PrintQueue queue, PrintJob job)
	{
		boolean output = false;
		
		PrintQueueInfo pqInfo = queue.getPrintQueueInfo();
		FileInputStream inputStream = null;
		try
		{		
	        // Status goes to Sending before the spool file is opened, so a missing or null spool
	        // file still ends in the catch below with the job back at Queued.
	        queue.changeJobStatus(job, PrintJob.STATUS.Sending);
	        inputStream = new FileInputStream(job.getSpoolFile());
	        switch (pqInfo.getQueueType())
	        {
		        case LPR:
		        {
		        	LPR lpr = new LPR();
		        	lpr.setHost(pqInfo.getHost());
		        	lpr.setPort(pqInfo.getPort());
		        	// job name sent to the printer is limited to 80 characters
		        	String strJobName = job.getJobName();
		        	// For example, a 100-character name is cut to its first 80 characters, and
		        	// shorter names pass unchanged.
		        	strJobName = strJobName.substring(0, Math.min(80, strJobName.length()));
		            String strJobId = lpr.getNewJobId();
	
		        	if (lpr.print(pqInfo.getQueueName(), strJobName, null, null, inputStream, (int)job.getSpoolFile().length(), 3, strJobId))
		        	{
		        		output = true;
		        	}
		        	break;
		        }
		        case BJNP:
		        {
		        	BJNP bjnp = new BJNP(pqInfo.getHost(), pqInfo.getPort());
		        	output = bjnp.sendJob(inputStream, (int)job.getSpoolFile().length());
		        	break;
		        }
		        case RAW:
		        {
		        	RAW raw = new RAW(pqInfo.getHost(), pqInfo.getPort());
		        	output = raw.sendJob(inputStream);
		        	break;
		        }
        	default:
        		Log.e(TAG, "unknown print queue type " + pqInfo.getQueueType());
        		break;
		    }
		        
	        // A false result from any transport, or an unhandled queue type, returns the job to
	        // Queued rather than marking it failed.
	        if (output)
	        {
	        	queue.changeJobStatus(job, PrintJob.STATUS.Sent);
	        	Log.i(TAG, "job sent " + job.getJobName());
	        }
	        else
	        {
	        	queue.changeJobStatus(job, PrintJob.STATUS.Queued);
	        	Log.i(TAG, "failed to send job " + job.getJobName());
	        }
		}
		catch (Exception ex)
		{
			queue.changeJobStatus(job, PrintJob.STATUS.Queued);
			Log.e(TAG, "failed to send job " + job.getJobName(), ex);
		}
		finally
		{
			// Runs on every path, so the stream opened above is closed whether sending succeeded,
			// failed or threw.
			CloseUtils.close(inputStream);
		}
		
		return(output);
	}
}
