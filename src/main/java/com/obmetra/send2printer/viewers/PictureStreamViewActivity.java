/*
 * Shows a serialized android.graphics.Picture. ProviderImpl accepts only the exact picture-stream
 * mime type and passes the uri through as intent data. onCreate opens that uri, rebuilds the
 * Picture with createFromStream, and hands it to a PictureView. A read or decode failure is
 * logged, and the view is given a null picture.
 */
package com.obmetra.send2printer.viewers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.InputStream;

public class PictureStreamViewActivity extends Activity {

	final static String EXTRA_KEY_DELETE_FILE_AFTER_QUEUE = "deleteFileAfterQueue";
	
	public final static String MIME_TYPE = "application/x-android-picture-stream";

	private static final String TAG = PictureStreamViewActivity.class
			.getSimpleName();
	
	PictureView _pictureView;
	Picture _picture;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_stream_view);
        
        InputStream is=null;
        
    	Intent i = getIntent();
    	// The uri comes from the intent data, not from an extra as in the image and contact
    	// viewers, because ProviderImpl sets it with setData.
    	Uri uri = i.getData();

    	try {
    		
    		is = getContentResolver().openInputStream(uri);
    		_picture = Picture.createFromStream(is);
    		
    	}
    	catch (Exception e) {
    		Log.e(TAG,"failed to read/decode picture stream "+uri,e);			
    	
    	}
    	finally {
    		CloseUtils.close(is);
    	}
    	
    	// Runs even after a failure, in which case _picture is still null.
    	_pictureView = (PictureView) findViewById(R.id.picture_view);
    	_pictureView.setPicture(_picture);
    	
	}
	
	static public class ProviderImpl implements MimeViewerFactory.ProviderInterface {

		@Override
		public Intent createViewer(Context context, Intent i, PrintQueueInfo pqInfo) {

			Intent output = null;
			String strType = i.getType();

			// The mime type must match exactly, not by prefix. The intent is built even when the
			// data uri is null.
			if (strType!=null && strType.equals(MIME_TYPE)) {

				Uri dataUri = i.getData();

				output = new Intent(context,PictureStreamViewActivity.class);
				output.setData(dataUri);
				
			}

			return(output);
		}    
	}
}
