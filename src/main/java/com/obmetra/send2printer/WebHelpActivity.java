/*
 * Shows the bundled help page or a caller-supplied URL in a WebView screen, with a loading dialog
 * that appears on each page load and is dismissed when the page finishes or fails. Zoom uses
 * WebSettings.setBuiltInZoomControls when reflection finds it; otherwise the view's own zoom
 * controls are added to the zoom layout. A static reference to the newest WebView lets clearCache
 * run on pause without an instance.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Method;

public class WebHelpActivity extends Activity {
	static final int DIALOG_LOADING = 1;
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_URL = "url";

	public static final String TAG = WebHelpActivity.class.getSimpleName();
    
    public static void showAboutActivity(Context context) {
        Intent i = new Intent(context, WebHelpActivity.class);
        context.startActivity(i);
    }

    public static void showUrlActivity(Context context, String strTitle, String strUrl) {
        Intent i = new Intent(context, WebHelpActivity.class);
        i.putExtra(EXTRA_KEY_TITLE, strTitle);
        i.putExtra(EXTRA_KEY_URL, strUrl);
        context.startActivity(i);
    }
    
    /**
     * Static so clearCache can run without an instance. It holds only the most recently created
     * view, until its screen is destroyed.
     */
    static WebView _lastWebView;
	/**
	 * Caches the reflective lookup. The flag is set before the lookup, so a failed lookup is not
	 * retried and the method stays null.
	 */
	static boolean g_checkedSetBuiltInZoomControls;
	static Method g_methodSetBuiltInZoomControls;
    
    /**
     * The first call looks up the method; later calls return the cached result, which is null
     * where the method does not exist.
     */
    static Method getMethodSetBuiltInZoomControls() {
    	if (!g_checkedSetBuiltInZoomControls) {
    		g_checkedSetBuiltInZoomControls = true;
    		try {
    			g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", new Class[]{boolean.class});
    		}
    		catch (Exception e) {
    		}
    	}
    	return g_methodSetBuiltInZoomControls;
    }
    
    public static boolean useBuiltinZoom() {
    	boolean output = false;
    	try {
			Method m = getMethodSetBuiltInZoomControls();
			if (m != null)
				output = true;
			else
				output = false;
    	}
    	catch(Exception e) {
    	}
    	return output;
    }
    
    /**
     * When the method is null, invoke throws; the exception is caught and logged, and the settings
     * are left unchanged.
     */
    public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
    	try {
			Method m = getMethodSetBuiltInZoomControls();
			m.invoke(viewContent.getSettings(), value);
    	}
    	catch (Exception e) {
    		Log.e(TAG, "setBuiltInZoomControls", e);
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window rejects the
		// feature.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main_help);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	    String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
	    if (strTitle != null)
	    	setTitle(strTitle);
	    final WebView viewContent = (WebView) findViewById(R.id.help_content);
	    _lastWebView = viewContent;
	    viewContent.getSettings().setDefaultFontSize(16);
		// The dialog covers the first load; the client below dismisses it in onPageFinished or
		// onReceivedError.
		showDialog(DIALOG_LOADING);
	    viewContent.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            if ( url.startsWith("link://") ) {
	                String s = url.replace("link://","http://");
	                Intent intent = 
	                    new Intent (Intent.ACTION_VIEW, Uri.parse(s));
	                startActivity(intent);
	                return true;
	            }
	            // Any other URL loads in this view, so the loading dialog is shown again.
	            showDialog(DIALOG_LOADING);
	            return false;
	        }
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	try {
	        		// dismissDialog throws when the dialog was never shown, so the call sits
	        		// inside the try block.
	        		dismissDialog(DIALOG_LOADING);
	        		if (useBuiltinZoom()) {
	        	        WebView viewContent = (WebView) findViewById(R.id.help_content);
	        	        viewContent.invokeZoomPicker();
	        		}
	        	}
	        	catch (Exception e) {
	        	}
	        }
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	try {
	        		dismissDialog(DIALOG_LOADING);
	        		if (useBuiltinZoom()) {
	        	        WebView viewContent = (WebView) findViewById(R.id.help_content);
	        	        viewContent.invokeZoomPicker();
	        		}
	        	}
	        	catch (Exception e) {
	        	}
	        }
	    });
	    ViewGroup zoom = (ViewGroup) findViewById(R.id.zoom);
		// The view's own zoom controls are placed in the zoom layout only when the built-in zoom
		// controls cannot be used.
		if (!useBuiltinZoom()) {
			zoom.addView(viewContent.getZoomControls());
		}
	    String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
	    // With no URL extra, the bundled help asset is shown and the version is added to the
	    // title, e.g. "Help" becomes "Help (vX)".
	    if (strUrl == null) {
	        setTitle(getTitle() + " (v" + AppSettings.getVersionNumber(this) + ")");
	        strUrl = "file:///android_asset/main_help.html";
			if (!useBuiltinZoom()) {
				zoom.setVisibility(View.GONE);
			}
	    }
	    else {
	    	// An external page gets built-in zoom and starts at 50 percent scale.
	    	setBuiltInZoomControls(viewContent, true);
	    	viewContent.setInitialScale(50);
	    }
	    viewContent.getSettings().setJavaScriptEnabled(true);
	    viewContent.loadUrl(strUrl);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the cache on every pause, through the static reference to the newest view.
		clearCache();
	}

	@Override
	protected void onDestroy() {
		// The closed screen's view is let go, so it does not keep the screen in memory.
		if (_lastWebView == findViewById(R.id.help_content))
			_lastWebView = null;
		super.onDestroy();
	}
	
	public static void clearCache() {
		if (_lastWebView != null) {
			try {
				// Passing true also removes the cached files on disk, not only the in-memory
				// cache.
				_lastWebView.clearCache(true);
			}
			catch (Exception e) {
				Log.e(TAG, "failed to clear webview cache", e);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("载入中...");
			loadingDialog.setIndeterminate(true);
			// Cancelling the dialog with back dismisses it and opens the zoom picker.
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
        	        WebView viewContent = (WebView) findViewById(R.id.help_content);
        	        viewContent.invokeZoomPicker();
				}
			});
			dialog = loadingDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		try {
			// The dialog is dismissed before state is saved, so it is not restored after a
			// restart; the try block absorbs the error when it is not showing.
			dismissDialog(DIALOG_LOADING);
		}
		catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.web_help_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output;
		switch (item.getItemId()) {
		case R.id.close:
			finish();
			output = true;
			break;
		default:
			output = super.onOptionsItemSelected(item);
		}
		return output;
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView history, turning JavaScript off before each step back. With
	    // no history the screen finishes and the key still goes on to the superclass.
	    if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
	    	WebView viewContent = (WebView) findViewById(R.id.help_content);
	        if (viewContent.canGoBack()) {
	        	Toast t = Toast.makeText(this, "Going back...", Toast.LENGTH_SHORT);
	        	t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
	        	viewContent.getSettings().setJavaScriptEnabled(false);
	        	viewContent.goBack();
	        	return true;
	        }
	        else
	        	finish();
	    }

	    return super.onKeyDown(keyCode, event);
	}
}
