/*
 * Defines the contract for turning a print job's content into queue updates, plus two option
 * setters; Stub stores those options in fields that subclasses read during renderJob, both false
 * until set.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;

public interface ContentRendererInterface
{
	void renderJob(
			Context context,
			PrintQueue queue, 
			PrintJob job);
	
	void setScaleToFitPage(boolean bScaleToFitPage);

	void setDeleteAfterPrint(boolean bDeleteAfterPrint);
	
	
	
	public static abstract class Stub implements ContentRendererInterface
	{
		boolean _bScaleToFitPage;
		boolean _bDeleteAfterPrint;
		
		public void setScaleToFitPage(boolean bScaleToFitPage)
		{
			_bScaleToFitPage = bScaleToFitPage;
		}

		public void setDeleteAfterPrint(boolean bDeleteAfterPrint)
		{
			_bDeleteAfterPrint = bDeleteAfterPrint;
		}
	}
}
