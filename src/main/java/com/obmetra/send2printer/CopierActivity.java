/*
 * Full-screen camera screen that photographs a page and sends it to print. onCreate takes the
 * target PrintQueueInfo from the process-wide IntentExtraUtils store, or uses the default queue if
 * none is stored. The surface callbacks open, configure and release the camera, and a Handler
 * keeps an autofocus loop running every two seconds. A snapshot click moves _clickSnapshot from 0
 * to 1 and disables the button. The next autofocus callback then posts a take-picture message, and
 * SavePhotoTask writes the JPEG to a temp file, hands it to QueueJobActivity, restarts the preview
 * and enables the button again.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class CopierActivity extends Activity {

	public static final String TAG = CopierActivity.class.getSimpleName();
	static final String KEY_PQINFO = "pqInfo";
	/**
	 * The two values are the Handler message codes: one runs the focus loop and the other takes
	 * the photo.
	 */
	static final int HANDLER_AUTO_FOCUS = 100000;
	static final int HANDLER_TAKE_PICTURE = HANDLER_AUTO_FOCUS + 1;
	public static final String PHOTO_URI_PREFIX = "vnd.android.cursor.item/send2printer/photo"; 

	private ImageButton _btnSnapshot;
	private Handler _handler;
	
	/**
	 * Written by autoFocus and read by the Handler to keep focus requests at least a second apart.
	 */
	volatile long _lastFocusMillis;
	
    PrintQueueInfo _pqInfo;

    public static Intent getIntent(Context context, PrintQueueInfo pqInfo) {
        Intent i = new Intent(context, CopierActivity.class);

        // The queue info goes into the shared in-process store rather than into the Intent, so the
        // returned Intent carries no extras and a later call overwrites the stored value.
        IntentExtraUtils.getSingleton().putExtra(KEY_PQINFO, pqInfo);
        
        return i;
    }
    

	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	
	/**
	 * 0 means idle; 1 means a snapshot was requested and is waiting for the next autofocus result.
	 */
	private AtomicInteger _clickSnapshot;
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				
				// Camera.open returns null when there is no back-facing camera, and the next call
				// then throws into the catch below.
				camera = Camera.open();
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e(TAG,"Failed to open camera or setPreviewDisplay()",t);
				Toast.makeText(CopierActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
				finish();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				
					Size sz = parameters.getPictureSize();
					// Halves both sides until the width is at most 2048, keeping the aspect ratio;
					// for example 3264x2448 becomes 1632x1224, while a width of exactly 2048 is
					// left unchanged.
					while (sz.width > 2048) {
						sz.width /= 2;
						sz.height /= 2;
					}
				parameters.setPictureSize(sz.width, sz.height);
				// A size the camera lacks would make setParameters throw; its own preview size stays then.
				if (parameters.getSupportedPreviewSizes().contains(camera.new Size(width,height)))
					parameters.setPreviewSize(width,height);
				// JPEG output is what photoCallback receives and SavePhotoTask writes to disk.
				parameters.setPictureFormat(PixelFormat.JPEG);
				
				camera.setParameters(parameters);
				camera.startPreview();
				
                // start auto focus for as long we're in this mode
                Message message = _handler.obtainMessage(HANDLER_AUTO_FOCUS);
                // The first focus request comes two seconds after the preview starts.
                _handler.sendMessageDelayed(message, 2000);
			}
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				// Clearing the field makes the Handler and the save task skip this camera once it
				// is released.
				camera = null;
			}
		}
	};
	
	Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Writing the file is done in the background task so the UI thread is not blocked.
			new SavePhotoTask().execute(data);
		}
	
	};
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		
		public void onAutoFocus(boolean success, Camera camera) {
			// An enabled button means no snapshot is pending, so the focus loop is re-armed,
			// unless a message is already queued, which would stack two loops.
			if (_btnSnapshot.isEnabled()) {
				// not in photo mode
				if (!_handler.hasMessages(HANDLER_AUTO_FOCUS)) {
                    // start auto focus for as long we're in this mode
                    Message message = _handler.obtainMessage(HANDLER_AUTO_FOCUS);
                    _handler.sendMessageDelayed(message, 2000);
				}
			} else {
				// in photo mode
				if (_clickSnapshot.compareAndSet(1,0)) {
					// in take photo mode
	                Message message = _handler.obtainMessage(HANDLER_TAKE_PICTURE);
	                _handler.sendMessage(message);
				}
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.copier);
		
        // Null when no caller stored queue info through getIntent in this process.
        _pqInfo = (PrintQueueInfo)IntentExtraUtils.getSingleton().getExtra(KEY_PQINFO); 
        
        if (_pqInfo == null) {
        	// if no pq info, use the default one
        	PrinterSettings printerSettings = PrinterSettings.loadSharedPreferences(this);
			_pqInfo = printerSettings.getDefaultPrintQueueInfo();
        }
		
		preview=(SurfaceView)findViewById(R.id.preview);
		previewHolder=preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		_btnSnapshot = (ImageButton)findViewById(R.id.snapshot);
		
		_btnSnapshot.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Stops a second click, or a camera-key press, from starting another capture while
				// one is in progress.
				if (_clickSnapshot.compareAndSet(0, 1)) {
					_btnSnapshot.setEnabled(false);
					autoFocus(true);
				}
			}
		});
		
		// Created after the listener is attached, which is fine because clicks and surface
		// callbacks are delivered only after onCreate returns.
		_clickSnapshot = new AtomicInteger(0);
		
		try {System.gc();}catch(Exception e1) {}
		
		_handler = new Handler() {
			public void handleMessage(Message msg) { 
				if (msg.what == HANDLER_AUTO_FOCUS) {
					// Inside the one-second window nothing is scheduled here; the callback of the
					// focus already running re-arms the loop.
					if ((System.currentTimeMillis() - _lastFocusMillis) > 1000) {
						// call auto focus after every 1000 milliseconds if not in snapshot mode
						if (camera != null && _clickSnapshot.get()==0) {
							autoFocus(false);
						}
					}
				} else if (msg.what == HANDLER_TAKE_PICTURE) {
					takePicture();
				}
			}
		};
	}
	
    /**
     * When bTakePictureIfFocusFails is true and autofocus throws, the photo is taken at once
     * without focusing.
     */
    void autoFocus(boolean bTakePictureIfFocusFails) {
    	try {
            camera.autoFocus(autoFocusCallback);
            _lastFocusMillis = System.currentTimeMillis();
    	} catch (Exception e) {
    		// if autofocus throws an exception, take picture instead
    		if (bTakePictureIfFocusFails) {
                Message message = _handler.obtainMessage(HANDLER_TAKE_PICTURE);
                _handler.sendMessage(message);
    		}
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean output = false;
		// The camera and search keys act as the shutter only while the button is enabled, but the
		// key is consumed either way.
		if (keyCode==KeyEvent.KEYCODE_CAMERA || keyCode==KeyEvent.KEYCODE_SEARCH) {
			if (_btnSnapshot.isEnabled())  _btnSnapshot.performClick();
			output = true;
		} else if (keyCode==KeyEvent.KEYCODE_FOCUS) {
			autoFocus(false);
			output = true;
		} else if (keyCode==KeyEvent.KEYCODE_BACK && !_btnSnapshot.isEnabled()) {
			// ignore back while a photo is being taken
			output = true;
		}
		if (!output) output = super.onKeyDown(keyCode, event);
		return output;
	}
    
	private void takePicture() {
		// The JPEG arrives in photoCallback as the third callback; taking the picture also stops
		// the preview.
		camera.takePicture(null, null, photoCallback);
	}
	
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		
		@Override
		protected String doInBackground(byte[]... jpeg) {
			
			// A null result means the temp spool directory could not be made; the message shown
			// then names the spool prefix plus "temp".
			File dir = MainActivity.getTempSpoolDir(CopierActivity.this);
			
			if (dir == null) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						String strMsg = getResources().getString(R.string.failed_create_temp,new File(PrintQueueInfo.SPOOL_DIR_PREFIX, "temp").getAbsolutePath());
						Toast t = Toast.makeText(CopierActivity.this, strMsg, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
			
			boolean bSaveSuccess = (dir!=null);
			File photo = null;
			
			if (bSaveSuccess) {
				FileOutputStream fos = null;
				try {
			        // The temp file gets a random name with the suffix ".jpgx" inside the spool
			        // directory.
			        photo = File.createTempFile("photo", ".jpgx",dir);
					fos = new FileOutputStream(photo);
					fos.write(jpeg[0]);
				} catch (IOException e) {
					Log.e(TAG,"failed to save photo",e);
					runOnUiThread(new Runnable() {
						
						public void run() {
							Toast t = Toast.makeText(CopierActivity.this, R.string.failed_save_photo, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
					
					bSaveSuccess = false;
				} finally {
					CloseUtils.close(fos);
					
					// delete file if save fails
					if (!bSaveSuccess && photo != null) photo.delete();
				}
			}
			
			if (bSaveSuccess) {
	    		// The path is added directly after the prefix; for example, a file at
	    		// /s/photo1.jpgx gives "vnd.android.cursor.item/send2printer/photo/s/photo1.jpgx".
	    		String strUri = PHOTO_URI_PREFIX+photo.getAbsolutePath();
	    		Uri uri = Uri.parse(strUri);
	            final Intent i = new Intent(Intent.ACTION_VIEW);
	            
	            i.setDataAndType(uri,"image/jpeg");
	            

	            runOnUiThread(new Runnable() {
	            	
	            	public void run() {
	            		// Started on the UI thread because it opens another activity.
	            		QueueJobActivity.printContent(CopierActivity.this, i, _pqInfo);
	            	}
	            });
	    		
			}
			
			// Runs after both success and failure. takePicture() stops the preview, so it is
			// restarted here, with the focus loop, and the button is re-enabled. A camera released
			// by surfaceDestroyed meanwhile is left alone; surfaceChanged starts it again.
			runOnUiThread(new Runnable() {
				
				public void run() {
					if (camera != null) {
						camera.startPreview();
						if (!_handler.hasMessages(HANDLER_AUTO_FOCUS))
							_handler.sendMessageDelayed(_handler.obtainMessage(HANDLER_AUTO_FOCUS), 2000);
					}
					_btnSnapshot.setEnabled(true);
					try {System.gc();}catch(Exception e){}
				}
			});
			
			// The result is not used; all follow-up work is posted to the UI thread above.
			return(null);
		}
	}
}
