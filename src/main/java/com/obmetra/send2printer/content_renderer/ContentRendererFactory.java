/*
 * Picks a content renderer for incoming content by asking an ordered list of providers in turn;
 * the first provider that returns a non-null renderer wins, and null means no provider accepted
 * the content. One shared instance, built when the class loads, holds the list.
 */
package com.obmetra.send2printer.content_renderer;

import android.content.Context;

import com.obmetra.send2printer.content_renderer.htc.HtcMailRenderer;
import com.obmetra.send2printer.content_renderer.openintents.NotepadRenderer;
import com.obmetra.send2printer.content_renderer.openintents.ShoppingRenderer;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.util.ArrayList;

public class ContentRendererFactory
{	
	static final ContentRendererFactory g_singleton = new ContentRendererFactory();
	ArrayList<ProviderInterface> _providers = new ArrayList<ProviderInterface>();
	
	/**
	 * Order settles overlaps: the image provider runs before the browser one, so an http URL
	 * ending in png becomes an image job rather than a web page.
	 */
	ContentRendererFactory()
	{
		_providers.add(new TestPageRenderer.ProviderImpl());
		_providers.add(new ImageRenderer.ProviderImpl());
		_providers.add(new ContactRenderer.ProviderImpl());
		_providers.add(new NotepadRenderer.ProviderImpl());
		_providers.add(new ShoppingRenderer.ProviderImpl());
		_providers.add(new HtcMailRenderer.ProviderImpl());
		_providers.add(new LaunchIntentRenderer.BrowserProviderImpl());
		_providers.add(new TextRenderer.ProviderImpl());
		_providers.add(new PictureStreamRenderer.ProviderImpl());
	}
	
	
	
	
	/**
	 * Added providers go to the end, so they are asked only after every built-in provider has
	 * declined.
	 */
	public void addContentRendererProvider(ProviderInterface provider)
	{
		_providers.add(provider);
	}
	
	public ContentRendererInterface createContentRenderer(
			Context context, 
			String strUri,
			String strData, 
			String strMimeType, 
			PrintQueueInfo pqInfo)
	{
		ContentRendererInterface output = null;
		
		for(ProviderInterface provider : _providers)
		{
			output = provider.createContentRenderer(context, strUri, strData, strMimeType, pqInfo);
			if(output != null)
				break;			
		}
		
		return output;
	}
	
	
	
	
	public static ContentRendererFactory getSingleton()
	{
		return g_singleton;
	}
	
	
	
	
	public static interface ProviderInterface
	{
		ContentRendererInterface createContentRenderer(
				Context context, 
				String strUri,
				String strData, 
				String strMimeType,
				PrintQueueInfo pqInfo);
	}
}
