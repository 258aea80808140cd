/*
 * Hands web content to a browser view instead of rendering it: the renderer only carries an Intent
 * built by BrowserViewActivity, and renderJob always throws RuntimeException. BrowserProviderImpl
 * builds that Intent from an HTML URI or HTML string, or from any http or https URI.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;
import android.content.Intent;

import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.viewers.BrowserViewActivity;

public class LaunchIntentRenderer extends ContentRendererInterface.Stub 
{
	Intent _intent;
	
	public LaunchIntentRenderer(Intent intent)
	{
		_intent = intent;
	}
	
	public void renderJob(Context context, PrintQueue queue, PrintJob job)
	{		
		throw new RuntimeException("not supported");
	}
	
	public Intent getIntent()
	{
		return _intent;
	}
	
	public static class BrowserProviderImpl implements ContentRendererFactory.ProviderInterface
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
			
			
			// check if we have mime html and a uri
			if(strMimeType != null)
			{
				if(strMimeType.equals("text/html"))
				{
					// A URI takes precedence over inline HTML data; with neither, this branch
					// yields nothing and the URL check below is skipped too, since strUri is null.
					if(strUri != null)
					{
						Intent i = BrowserViewActivity.getIntent(
								context,
								strUri,								
								pqInfo);
						output = new LaunchIntentRenderer(i);
					}
					else if(strData != null)
					{
						Intent i = BrowserViewActivity.getIntentForString(
								context,
								strData,								
								pqInfo);
						output = new LaunchIntentRenderer(i);					
					}
				}
			}
			
			// check if we have a URL to a web page
			if(output == null 
					&& strUri != null)
			{
				// Reached only when no HTML match was made; in the factory, URLs ending in jpg,
				// png or gif are claimed earlier by the image provider.
				if(strUri.startsWith("http://") || strUri.startsWith("https://"))
				{
					output = new LaunchIntentRenderer(BrowserViewActivity.getIntent(
							context,
							strUri,								
							pqInfo));
				}
			}
			
			return output;
		}
	}
}
