/*
 * Picks a viewer intent for an incoming intent by asking each registered provider in turn. The
 * first non-null answer wins, and null means no provider handled it. The shared singleton starts
 * with the image, contact, browser, text and picture-stream providers in that order. Providers
 * added later only see intents that every earlier one declined.
 */
package com.obmetra.send2printer.viewers;

import android.content.Context;
import android.content.Intent;

import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.util.ArrayList;

public class MimeViewerFactory {
	
	static public interface ProviderInterface {

		public Intent createViewer(Context context, Intent i, PrintQueueInfo pqInfo);
		
	}
	
	
	static final MimeViewerFactory g_singleton = new MimeViewerFactory();
	
	
	ArrayList<ProviderInterface> _providers = new ArrayList<ProviderInterface>();
	
	MimeViewerFactory() {
		
		_providers.add(new ImageViewActivity.ProviderImpl());
		_providers.add(new ContactViewActivity.ProviderImpl());
		_providers.add(new BrowserViewActivity.ProviderImpl());
		_providers.add(new TextViewActivity.ProviderImpl());
		_providers.add(new PictureStreamViewActivity.ProviderImpl());

	}

	public void addMimeViewerProvider(ProviderInterface provider) {
		_providers.add(provider);
	}
	
	public Intent createViewer(Context context, Intent i, PrintQueueInfo pqInfo) {
		
		Intent output = null;
		
		for (ProviderInterface provider : _providers) {
			// Stops at the first provider that returns an intent, so the order in the list decides
			// which viewer is used when several could match.
			if ((output=provider.createViewer(context,i,pqInfo))!=null) 
				break;
		}
		
		return(output);
	}
	
	static public MimeViewerFactory getSingleton() {
		return(g_singleton);
	}

}
