/*
 * Shows a web page or an HTML string in a WebView and, once it has loaded, draws the rendered page
 * into a PNG file that is queued for printing. The static factory methods build the launching
 * Intent. They hand the PrintQueueInfo over through the IntentExtraUtils singleton rather than the
 * Intent, and onCreate reads it back or falls back to the default queue. The WebViewClient keeps
 * the Print button disabled while a page loads and enables it when loading finishes. printContent
 * captures a Picture, and QueuePicture then scales it, writes a temp file and, back on the UI
 * thread, passes it to QueueJobActivity before finishing. ProviderImpl decides from an incoming
 * Intent's type, data and text whether this viewer applies and which extra it gets.
 */
package com.obmetra.send2printer.viewers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.IntentExtraUtils;
import com.obmetra.send2printer.MainActivity;
import com.obmetra.send2printer.PrinterSettings;
import com.obmetra.send2printer.QueueJobActivity;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class BrowserViewActivity extends Activity {
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_CONTENT = "content";
	
	/**
	 * Key for the PrintQueueInfo held in the IntentExtraUtils singleton between a factory method
	 * and onCreate, since the queue info is not put into the Intent itself.
	 */
	static final String KEY_PQINFO = "pqInfo";
	/**
	 * Written in onCreate, cleared in onDestroy only while it still points at that activity's
	 * WebView, and read by the static clearCache.
	 */
	static WebView _lastWebView;
	PrintQueueInfo _pqInfo;

	ImageButton _btnPrint;
    /**
     * QueuePicture appends an absolute file path straight after this prefix with no separator,
     * relying on the path's leading slash.
     */
    public static final String BROWSER_URI_PREFIX = "vnd.android.cursor.item/send2printer/browser";
	public static final String TAG = BrowserViewActivity.class.getSimpleName();
	
	/**
	 * The HTML travels as the content extra, which onCreate loads with loadData only when no url
	 * extra is present.
	 */
	public static Intent getIntentForString(final Context context, final String strContent, final PrintQueueInfo pqInfo) {
		final Intent i = new Intent(context, BrowserViewActivity.class);
		i.putExtra(EXTRA_KEY_CONTENT, strContent);
		IntentExtraUtils.getSingleton().putExtra(KEY_PQINFO, pqInfo);
		return i;
	}
	
	public static Intent getIntent(final Context context, final String strUrl, final PrintQueueInfo pqInfo) {
		final Intent i = new Intent(context, BrowserViewActivity.class);
		i.putExtra(EXTRA_KEY_URL, strUrl);
		IntentExtraUtils.getSingleton().putExtra(KEY_PQINFO, pqInfo);
		return i;
	}
	
	//looked up by reflection once, as WebSettings may not have this method
	static Method g_methodSetBuiltInZoomControls;
	static boolean g_checkedSetBuiltInZoomControls;
	static Method getMethodSetBuiltInZoomControls() {
		// The flag is set before the lookup, so a failed lookup is never retried and every later
		// call returns null.
		if (!g_checkedSetBuiltInZoomControls) {
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.
					getMethod("setBuiltInZoomControls",boolean.class);
			} catch(final Exception ignored) {
				//setBuiltInZoomControls not available
			}
		}
		return g_methodSetBuiltInZoomControls;
	}
	
	/** @return true if the device version supports WebSettings.setBuiltInZoomControls() */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			// The result is true exactly when the reflective lookup found the method; the method
			// itself is not called here.
			Method m = getMethodSetBuiltInZoomControls();
			if (m != null) {
				//yes
				output = true;
			} else {
				//no
				output = false;
			}
		} catch(final Exception ignored) {
		}
		return output;
	}
	
    /** uses reflection to call a boolean WebSettings setter that may not exist on this device version */
    private static void setWebSettingsFlag(final WebSettings settings, final String strMethod, final boolean value) {
    	try {
    		// The lookup is repeated on every call; a missing setter or a failing invoke is
    		// silently ignored, leaving that setting at its default.
    		final Method m = WebSettings.class.getMethod(strMethod, boolean.class);
    		m.invoke(settings, value);
    	} catch(final Exception ignored) {
    		//setter not available
    	}
    }

    /** uses reflection to call WebSettings.setBuiltInZoomControls */
    public static void setBuiltInZoomControls(
			final WebView viewContent, final boolean value) {
    	try {
    		// A null method makes invoke throw, which is only logged, so callers check
    		// useBuiltinZoom first as onCreate does.
    		Method m = getMethodSetBuiltInZoomControls();
    		m.invoke(viewContent.getSettings(), value);
    	} catch(final Exception e) {
    		Log.e(TAG, "setBuiltInZoomControls", e);
    	}
    }

	WebView _webView;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.browser_view);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
		// When the singleton holds no queue info, the default queue from the saved printer
		// settings is used.
		_pqInfo = (PrintQueueInfo)IntentExtraUtils.getSingleton().getExtra(KEY_PQINFO);
		if (_pqInfo == null) {
			final PrinterSettings printerSettings = PrinterSettings.loadSharedPreferences(this);
			_pqInfo = printerSettings.getDefaultPrintQueueInfo();
		}
		
		_webView = (WebView)findViewById(R.id.webview);
		_btnPrint = (ImageButton)findViewById(R.id.print);
		
		// Static so that the static clearCache() can reach the most recently created WebView, until
		// onDestroy.
		_lastWebView = _webView;
		
		// Shown before loading starts; onPageFinished or onReceivedError dismisses it, and
		// cancelling it finishes the activity.
		showDialog(DIALOG_LOADING);
		
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Every link navigation disables printing and shows the loading dialog again;
				// returning false lets the WebView load the url itself.
				_btnPrint.setEnabled(false);
				showDialog(DIALOG_LOADING);
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					dismissDialog(DIALOG_LOADING);
					final Toast t = Toast.makeText(BrowserViewActivity.this, 
							R.string.failed_to_load_content, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					// A load error closes the viewer; exceptions here, such as dismissing a dialog
					// that is not showing, are ignored.
					finish();
				} catch(final Exception ignored) {
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					dismissDialog(DIALOG_LOADING);
					setTitle(_webView.getTitle());
					// Printing becomes possible only after a page has fully loaded.
					_btnPrint.setEnabled(true);
					
					final Toast t = Toast.makeText(BrowserViewActivity.this, 
							R.string.load_complete_press_print, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					
					if (useBuiltinZoom()) {
						_webView.invokeZoomPicker();
					}
				} catch(final Exception ignored) {
				}
			}
		});
		final ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
		// Without built-in zoom, the WebView's own zoom controls view is placed in the zoom
		// container instead.
		if (!useBuiltinZoom()) {
			zoom.addView(_webView.getZoomControls());
		} else {
			setBuiltInZoomControls(_webView, true);
		}
		
		//disable popups
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		
		_webView.getSettings().setJavaScriptEnabled(true);
		//scripts in file: pages may not read other files
		setWebSettingsFlag(_webView.getSettings(), "setAllowFileAccessFromFileURLs", false);
		setWebSettingsFlag(_webView.getSettings(), "setAllowUniversalAccessFromFileURLs", false);
		final String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
		// A url extra wins over a content extra; with neither, loadData receives null content.
		if (strUrl != null) {
			setTitle(strUrl);
			_webView.loadUrl(strUrl);	
		} else {
			final String strContent = getIntent().getStringExtra(EXTRA_KEY_CONTENT);
			setTitle("HTML Content");
			_webView.loadData(strContent, "text/html","utf-8");
		}
		
		_btnPrint.setEnabled(false);
		
		_btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				printContent();
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each pause clears the cache of the most recent WebView, disk files included, through the
		// static helper.
		clearCache();
	}

	@Override
	protected void onDestroy() {
		// The closed screen's view is let go, so it does not keep the screen in memory.
		if (_lastWebView == _webView)
			_lastWebView = null;
		super.onDestroy();
	}
	
	void printContent() {
		_btnPrint.setEnabled(false);
		// The whole page is recorded here on the UI thread; drawing it into a bitmap happens later
		// on the worker thread.
		final Picture pic = _webView.capturePicture();
		
		if (pic == null) {
			final Toast t = Toast.makeText(BrowserViewActivity.this, "Failed to capture content", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {
			// The capturing dialog cannot be cancelled, so it stays until QueuePicture dismisses
			// it or the activity finishes.
			showDialog(DIALOG_CAPTURING);
			final Thread thread = new Thread(new QueuePicture(pic));
			thread.start();
		}
	}
	
	public static void clearCache() {
		if (_lastWebView != null) {
			try {
				_lastWebView.clearCache(true);
			} catch(final Exception e) {
				Log.e(TAG, "failed to clear webview cache", e);
			}
		}
	}
	
	static final int DIALOG_LOADING = 1;
	static final int DIALOG_CAPTURING = 2;
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			// The loading dialog is cancelable, and cancelling it closes the viewer through the
			// listener below.
			progressDialog.setMessage("载入中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new  DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			});
			dialog = progressDialog;
			break;
		case DIALOG_CAPTURING:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Capturing...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		try {
			// The loading dialog is dismissed before state is saved; the exception thrown when it
			// is not showing is ignored.
			dismissDialog(DIALOG_LOADING);
		}catch(final Exception e) {}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on its own thread so that rendering, PNG compression and file writing stay off the UI
	 * thread; every UI change goes through runOnUiThread.
	 */
	class QueuePicture implements Runnable {
		Picture pic;
		QueuePicture(final Picture pic) {
			this.pic = pic;
		}

		@Override
		public void run() {
			try {
				System.gc();
			} catch(final Exception ignored) {}

			// The width limit is applied first, then the height limit, keeping the aspect ratio
			// with integer division: 3000x4000 becomes 2400x3200, then 2250x3000.
			int iWidth = pic.getWidth();
			int iHeight = pic.getHeight();
			//resize downsample if too large
			if (iWidth > 2400) {
				iHeight = iHeight * 2400 / iWidth;
				iWidth = 2400;
			}
			if (iHeight > 3000) {
				iWidth = iWidth * 3000 / iHeight;
				iHeight = 3000;
			}

			// RGB_565 uses two bytes per pixel, so the largest 2400x3000 bitmap needs about 14.4
			// MB.
			final Bitmap b = Bitmap.createBitmap( iWidth, iHeight, Bitmap.Config.RGB_565 );
			final Canvas c = new Canvas( b );
			pic.draw( c );
			File photo = null;
			final File dir = MainActivity.getTempSpoolDir(BrowserViewActivity.this);

			// With no spool directory, the bitmap is freed and nothing is queued; the capturing
			// dialog goes, and Print can be pressed again.
			if (dir == null) {
				b.recycle();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_CAPTURING);
						_btnPrint.setEnabled(true);
					}
				});
			} else {
				// Always true here, since the null case was handled by the branch above.
				if (dir != null) {
					FileOutputStream fos = null;
					try {
						// The temp file is named with a canvas prefix and a .pngx suffix inside
						// the spool directory; the quality argument has no effect for lossless
						// PNG.
						photo = File.createTempFile("canvas", ".pngx", dir);
						fos = new FileOutputStream(photo);
						b.compress( Bitmap.CompressFormat.PNG, 100, fos );
						b.recycle();
					} catch (IOException e) {
						Log.e(TAG, "failed to save photo", e);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final Toast t = Toast.makeText(BrowserViewActivity.this,
										R.string.failed_save_photo, Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
								dismissDialog(DIALOG_CAPTURING);
								_btnPrint.setEnabled(true);
							}
						});
						CloseUtils.close(fos);
						if (photo != null) {
							photo.delete();
						}
						b.recycle();
						// On a write failure the partial temp file is deleted, the bitmap is freed
						// and no print job is queued.
						return;
					} finally {
						// Runs on both the success path and the early return, so the stream is
						// closed in either case.
						CloseUtils.close(fos);
					}
				}
				if (photo != null) {
					// For example, a file at /spool/canvas1.pngx gives the prefix followed
					// directly by /spool/canvas1.pngx as the URI string.
					final String strUri = BrowserViewActivity.BROWSER_URI_PREFIX + photo.getAbsolutePath();
					final Uri uri = Uri.parse(strUri);

					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(uri, "image/png");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Queueing and finish run on the UI thread, after the file has been
							// fully written and closed.
							QueueJobActivity.printContent(BrowserViewActivity.this, i, _pqInfo);
							finish();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.print_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			// The menu item calls printContent directly, whatever the enabled state of the Print
			// button.
			case R.id.print:
				printContent();
				handled = true;
				break;
			case R.id.close:
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Going back disables JavaScript first and consumes the key; with no history the
			// activity finishes and the key still goes to the superclass.
			if (_webView.canGoBack()) {
				final Toast t = Toast.makeText(BrowserViewActivity.this, "Going back...", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				_webView.getSettings().setJavaScriptEnabled(false);
				_webView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public static class ProviderImpl implements MimeViewerFactory.ProviderInterface {
		public Intent createViewer(final Context context, final Intent i, final PrintQueueInfo pqInfo) {
			// Returns null when nothing matches, meaning this viewer does not handle the Intent.
			Intent output = null;
			
			final String strType = i.getType();
			if (strType != null) {
				if (strType.equals("text/html")) {
					// For text/html, a data URI is preferred; only without one is EXTRA_TEXT used.
					final String strUrl = i.getDataString();
					if (strUrl != null) {
						output = getIntent(context, strUrl, pqInfo);
					} else {
						final String strContent = i.getStringExtra(Intent.EXTRA_TEXT);
						if (strContent != null) {
							// Text starting with http:, https: or content: is loaded as a URL; any
							// other text is shown as an HTML string.
							if (strContent.startsWith("http:") || strContent.startsWith("https:") || strContent.startsWith("content:")) {
								output = getIntent(context, strContent, pqInfo);
							} else {
								output = getIntentForString(context, strContent, pqInfo);
							}
						}
					}
				} else if (strType.equals("text/plain")) {
					final String strUrl = i.getStringExtra(Intent.EXTRA_TEXT);
					if (strUrl != null && (strUrl.startsWith("http:") || strUrl.startsWith("https:"))) {
						output = getIntent(context, strUrl, pqInfo);
					}
				}
			}
			
			if (output == null) {
				final String strUrl = i.getDataString();
				if (strUrl != null) {
					if (strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
						output = getIntent(context, strUrl, pqInfo);
					}
				}
			}
			
			return output;
		}
		
	}
}
