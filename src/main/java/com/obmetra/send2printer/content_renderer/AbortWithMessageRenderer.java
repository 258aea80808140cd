/*
 * Holds a message string in a content renderer; renderJob always throws RuntimeException, so the
 * object only carries the text given to the constructor, read back through getMessage.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;

public class AbortWithMessageRenderer extends ContentRendererInterface.Stub 
{
	String _strMessage;
	
	public AbortWithMessageRenderer(String strMessage)
	{
		_strMessage = strMessage;
	}
	
	public void renderJob(Context context, PrintQueue queue, PrintJob job)
	{		
		throw new RuntimeException("not supported");
	}
	
	public String getMessage()
	{
		return _strMessage;
	}
}
