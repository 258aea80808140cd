/*
 * Shows one image full screen, decoded from a content, http(s) or file uri passed as an extra.
 * onCreate picks a loader by the uri scheme, then switches to landscape when a wide image meets a
 * portrait screen. Any failure is logged and the view gets a null bitmap. ProviderImpl claims
 * intents with an image mime type, or http(s) uris that end in jpg, png or gif.
 */
package com.obmetra.send2printer.viewers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.QueueJobActivity;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.WebUtils;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.FileInputStream;
import java.io.InputStream;

public class ImageViewActivity extends Activity {

		
	private static final String TAG = 
		ImageViewActivity.class.getSimpleName();    
	
	
	final static String EXTRA_KEY_URI = "uri";

	static public Intent getIntent(Context context, Uri uri) {
		Intent output = new Intent(context,ImageViewActivity.class);
		output.putExtra(EXTRA_KEY_URI, uri);
		return(output);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView; Android throws if a feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.image_view);
        
        Bitmap image=null;
        
        if (getIntent().getParcelableExtra(EXTRA_KEY_URI) != null) {
        	
        	Uri uri = getIntent().getParcelableExtra(EXTRA_KEY_URI);
        	
        	InputStream is=null;
        	try {
        		System.gc();
        		// Schemes are matched by prefix, so "https" takes the http branch. Other schemes
        		// decode nothing and leave image null.
        		if (uri.getScheme().startsWith("content")) {
        			
        			is = getContentResolver().openInputStream(uri);
        			image = BitmapFactory.decodeStream(is);
        			
        		}
        		else if (uri.getScheme().startsWith("http")) {
        			
        			image = WebUtils.getBitmap(uri.toString());
        			
        		}
        		else if (uri.getScheme().startsWith("file")) {
        			String strFile = uri.getSchemeSpecificPart();
        	        is = new FileInputStream(strFile);
        	        
        	        image = BitmapFactory.decodeStream(is);
        		}
        		
				// a wide image on a portrait screen switches the activity to landscape
        		if (image.getWidth()>image.getHeight()) {
        			
					WindowManager wm = (WindowManager)ImageViewActivity.this.getSystemService(Activity.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();

					// The display is measured in its current orientation. For example, a 1000x600
					// image on a 320x480 screen switches to landscape; once in landscape, width
					// exceeds height and no further request is made.
					int screenWidth = display.getWidth();
					int screenHeight = display.getHeight();
					
					if (screenWidth<screenHeight) {
						ImageViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					
        		}
        	}
        	catch (Exception e) {
        		Log.e(TAG,"failed to read/decode bitmap "+uri,e);			
        	
        	}
        	finally {
	    		CloseUtils.close(is);
        	}
			        
        }
        
        // Runs whether or not decoding succeeded, so on failure the view shows no image.
        ImageView viewContent = (ImageView)findViewById(R.id.image_view);
        viewContent.setImageBitmap(image);

    }
    
    static public class ProviderImpl implements MimeViewerFactory.ProviderInterface {

		@Override
		public Intent createViewer(Context context, Intent i, PrintQueueInfo pqInfo) {

			// There are two chances. The first is an image/ mime type with a data uri. The second
			// is an http(s) uri ending in jpg, png or gif, whatever its type.
			Intent output = null;
			String strType = i.getType();

			if (strType!=null && strType.startsWith("image/")) {
				Uri dataUri = QueueJobActivity.getIntentDataUri(i);
				if (dataUri!=null) {
					
					output = ImageViewActivity.getIntent(context, dataUri);
					
				}
			}
			if (output==null) {
				Uri dataUri = QueueJobActivity.getIntentDataUri(i);
				if (dataUri!=null) {
					String strUri = dataUri.toString();
					// The endings are checked case-sensitively and without a dot. For example,
					// "photo.JPG" fails, while "x?fmt=png" passes.
					if (strUri!=null && 
						(strUri.startsWith("http://") || 
								strUri.startsWith("https://")) && 
								(strUri.endsWith("jpg") ||
								 strUri.endsWith("png") || strUri.endsWith("gif"))) {
						
						output = ImageViewActivity.getIntent(context, dataUri);
					
					}
				}
			}
			return(output);
		}    
    }

}
