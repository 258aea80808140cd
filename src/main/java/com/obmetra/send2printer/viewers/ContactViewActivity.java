/*
 * Shows one contact as a photo above a text dump. ProviderImpl claims content uris of the legacy
 * contacts authority and builds an intent that carries the uri. onCreate loads the contact through
 * ContactInfo, shows its photo, and renders appendTo's text with web links made clickable.
 */
package com.obmetra.send2printer.viewers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.send2printer.R;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

public class ContactViewActivity extends Activity {

	final static String EXTRA_KEY_URI = "uri";
	
	/**
	 * Puts the uri in an extra rather than in the intent data; onCreate reads it from that extra.
	 */
	static public Intent getIntent(Context context, Uri uri) {
		Intent output = new Intent(context,ContactViewActivity.class);
		output.putExtra(EXTRA_KEY_URI, uri);
		return(output);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_view);
        
        // Without the extra, or without such a contact, the layout is shown with nothing filled in.
        if (getIntent().getParcelableExtra(EXTRA_KEY_URI) != null) {
        	Uri uri = getIntent().getParcelableExtra(EXTRA_KEY_URI);
        	ContactInfo contactInfo = ContactInfo.getContactInfo(this,uri);
        	if (contactInfo == null)
        		return;
        	
            ImageView photoView = (ImageView)findViewById(R.id.photo);
        	photoView.setImageBitmap(contactInfo.photo);

        	StringBuilder buf = new StringBuilder();
        	contactInfo.appendTo(buf);
    		
            TextView viewContent = (TextView)findViewById(R.id.text_view);
            viewContent.setText(buf.toString());
            // Only web URLs become links; phone numbers and emails in the text stay plain.
            Linkify.addLinks(viewContent,Linkify.WEB_URLS);
        }
    }

    static public class ProviderImpl implements MimeViewerFactory.ProviderInterface {

		@Override
		public Intent createViewer(Context context, Intent i, PrintQueueInfo pqInfo) {
			
			Intent output=null;

	        Uri uri = i.getData();
	        // Only the "contacts" authority is accepted. Any other uri gets null, so the factory
	        // moves on to the next provider.
	        if (uri != null &&
	        	"content".equals(uri.getScheme()) && 
	            "contacts".equals(uri.getAuthority())) {

	        	output = ContactViewActivity.getIntent(context, uri);
	        	
	        }

	        return(output);
		}    
    }

}
