/*
 * Shows how a shared item would be printed and lets the user pick a print queue, or skips the
 * preview and queues the item at once when previewing is turned off. The static helpers pull a URI
 * and a text string out of the incoming intent, with fallbacks across intent data and extras, and
 * printContent uses them to pick a renderer. Depending on that renderer, printContent shows an
 * abort message, launches another activity, or enqueues a PrintJob, saves the queue state and
 * starts the background service. While the activity is resumed it is registered with
 * BackgroundService, which reports finished sends through serviceSendDone.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.background.BackgroundListenerForActivity;
import com.obmetra.send2printer.background.BackgroundService;
import com.obmetra.send2printer.content_renderer.AbortWithMessageRenderer;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.content_renderer.LaunchIntentRenderer;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.PrintQueueUtils;
import com.obmetra.send2printer.viewers.MimeViewerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueueJobActivity extends Activity implements BackgroundListenerForActivity {
	public static final String TAG = QueueJobActivity.class.getSimpleName();

	/**
	 * Raw intent fields, kept so the options menu can report them after onCreate has returned.
	 */
	String _dataString, _strAction, _strScheme, _strType;
	Uri _dataUri;
	Spinner _selectPrinter;
	/**
	 * Starts as the default queue and is replaced whenever the spinner selection changes; the
	 * print, queue and view buttons all read it at click time.
	 */
	PrintQueueInfo _pqInfo;
	private Handler m_handler;
	ProgressDialog _pd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.queue_job);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        if (!BetaUtils.betaCheck(this)) {
        	finish();
        	return;
        }
        
        final Intent intent = getIntent();
        
        
        final PrinterSettings pst = PrinterSettings.loadSharedPreferences(this);
        _pqInfo = pst.getDefaultPrintQueueInfo();
        // With no default queue nothing can be printed, so the user is sent to set up a printer
        // and this screen closes.
        if (_pqInfo == null) {
        	startActivity(ManagePrintersActivity.getIntent(this));
        	finish();
        	return;
        }
        
        final AppSettings settings = AppSettings.loadSharedPreferences(this);
        // With preview turned off, the item is queued to the default queue straight away and the
        // screen is never shown.
        if (!settings.getPreviewBeforePrinting()) {
        	printContent(this, intent, _pqInfo);
        	finish();
        	return;
        }

        _selectPrinter = (Spinner) findViewById(R.id.selectPrinter);
        
        final List<SpinnerUtils.Option<PrintQueueInfo>> selectPrinters = new ArrayList<SpinnerUtils.Option<PrintQueueInfo>>();
        final List<PrintQueueInfo> pqInfos = pst.getPrintQueueInfos();
        // iSelected ends as the index of the entry equal to _pqInfo, which is the default queue at
        // this point, so the spinner opens on the default printer.
        int iSelected = 0, iCounter = 0;
        for (PrintQueueInfo curr : pqInfos) {
        	String strPrinterInfo = curr.getName();
        	if (curr.equals(pst.getDefaultPrintQueueInfo())) {
        		strPrinterInfo += " (Default)";
        	}
        	if (curr.equals(_pqInfo)) {
        		iSelected = iCounter;
        	}
        	selectPrinters.add(new SpinnerUtils.Option<PrintQueueInfo>(strPrinterInfo, curr));
        	++iCounter;
        }
        
        final ArrayAdapter<SpinnerUtils.Option<PrintQueueInfo>> setPrintersAdapter =
        		new ArrayAdapter<SpinnerUtils.Option<PrintQueueInfo>>(this, 
        				android.R.layout.simple_spinner_item, selectPrinters);
        setPrintersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _selectPrinter.setAdapter(setPrintersAdapter);
        _selectPrinter.setSelection(iSelected);
        _selectPrinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner entries were built in the same order as pqInfos, so the position
				// indexes straight into that list.
				_pqInfo = pqInfos.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        _dataUri = getIntentDataUri(intent);
        final EditText editDataUri = (EditText) findViewById(R.id.dataUri);
        editDataUri.setText(_dataUri == null ? "null" : _dataUri.toString());

        _dataString = getIntentDataString(intent);
        String dataStringToDisplay = _dataString;
        // Only the displayed text is shortened: a 100-character string shows its first 75
        // characters followed by "...", while _dataString keeps the full value.
        final int iMaxLen = 75;
        if (dataStringToDisplay != null && dataStringToDisplay.length() > iMaxLen) {
        	dataStringToDisplay = dataStringToDisplay.substring(0, iMaxLen) + "...";
        }
        
        final EditText editDataString = (EditText) findViewById(R.id.dataString);
        editDataString.setText(dataStringToDisplay);
        
        _strAction = intent.getAction();
        final EditText editAction = (EditText) findViewById(R.id.strAction);
        editAction.setText(_strAction);
        
        _strScheme = intent.getScheme();
        final EditText editScheme = (EditText) findViewById(R.id.strScheme);
        editScheme.setText(_strScheme);

        _strType = intent.getType();
        
        final EditText editType = (EditText) findViewById(R.id.strType);
        editType.setText(_strType);

        final Button btnQueue = (Button) findViewById(R.id.btnQueue);
        btnQueue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MainActivity.createIntent(QueueJobActivity.this, _pqInfo));
			}
        });

        final Button btnView = (Button) findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchViewer(intent);
			}
        });
        
        final Button btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QueueJobActivity.printContent(QueueJobActivity.this, intent, _pqInfo);
			}
        });
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
		
		// When set, the shared file is scheduled for removal at VM exit rather than deleted now,
		// since the queued job may still need to read it.
		final boolean bDeleteAfterPrint = intent.getBooleanExtra(PrintQueueUtils.INTENT_EXTRA_KEY_DELETE_AFTER_PRINT, false);
		if (bDeleteAfterPrint) {
			// the data string is assumed to be a file Uri
			String strUri = intent.getDataString();
			if (strUri != null && strUri.startsWith("file://")) {
				strUri = strUri.substring("file://".length());
				final File fLocal = new File(strUri);
				fLocal.deleteOnExit();
			}
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registration lasts only while the activity is in the foreground; onPause clears it
    	// again.
    	BackgroundService.setAppActivity(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	BackgroundService.setAppActivity(null);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.queue_job_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Builds a plain-text report of the intent's action, scheme, type, URI and data string
			// and hands it to any app that accepts ACTION_SEND.
			case R.id.send_info_to_developer: {
				StringBuilder buf = new StringBuilder();
				buf.append("Action: ").append(_strAction).append("\n\n");
				buf.append("Scheme: ").append(_strScheme).append("\n\n");
				buf.append("Type: ").append(_strType).append("\n\n");
				buf.append("Data URI: ").append(_dataUri != null ? _dataUri.toString() : "null").append("\n\n");
				buf.append("Data String: ").append(_dataString).append("\n\n");
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Send2Printer Print Action Info");
				sendIntent.putExtra(Intent.EXTRA_TEXT, buf.toString());
				startActivity(sendIntent);
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
    
    void launchViewer(Intent intent) {
    	// The viewer is chosen from the intent together with the currently selected queue; a null
    	// result means nothing can show this content.
    	Intent viewer = MimeViewerFactory.getSingleton().createViewer(this, intent, _pqInfo);
		if (viewer != null) {
			startActivity(viewer);
		}
		else {
			Toast t = Toast.makeText(QueueJobActivity.this, "Unknown URI: " + intent.getDataString(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
    }
 
	/**
	 * Tries three sources in order: the intent data, then the EXTRA_STREAM extra, then EXTRA_TEXT
	 * if it starts with "http:" or "https:". The result is null when none of these apply.
	 */
	public static Uri getIntentDataUri(Intent intent) {
		Uri dataUri = intent.getData();
		if (dataUri == null) {
			// getExtras returns null when there are no extras; the resulting exception, like a
			// failed cast to Uri, is caught and the next source is tried.
			try {
				final Bundle extras = intent.getExtras();
				dataUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			}
			catch (Exception e) {
				// ignore
			}
		}
		if (dataUri == null) {
			String strContent = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (strContent != null && (strContent.startsWith("http:") || strContent.startsWith("https:"))) {
				try {
					dataUri = Uri.parse(strContent);
				}
				catch (Exception e) {
				}
			}
		}
		return dataUri;
	}

	/**
	 * Falls back to EXTRA_TEXT only when the intent has no data string, and rejects text that
	 * starts with "http:".
	 */
	public static String getIntentDataString(Intent intent) {
		String dataString = intent.getDataString();
		if (dataString == null) {
			String strContent = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (strContent != null && !strContent.startsWith("http:")) {
				dataString = strContent;
			}
		}
		return dataString;
	}

	/**
	 * Returns false when the spool directory is missing, no renderer matches, or an exception
	 * occurs, and true when a message was shown, an activity was launched or a job was queued.
	 */
	public static boolean printContent(Context context, Intent intent, PrintQueueInfo queueInfo) {
		try {
			if (!queueInfo.doesSpoolDirExist()) {
				Toast t = Toast.makeText(context, 
						"Could not create spool directory: " + queueInfo.getSpoolDir().getAbsolutePath(), 
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return false;
			}
			final Uri dataUri = getIntentDataUri(intent);
			final String strUri = dataUri == null ? null : dataUri.toString();
			final String strDataString = getIntentDataString(intent);
			final ContentRendererFactory contentRendererFactory = ContentRendererFactory.getSingleton();
			final ContentRendererInterface renderer = 
				contentRendererFactory.createContentRenderer(
					context, strUri, strDataString, intent.getType(), queueInfo);
			// An abort counts as handled, so true is returned even though nothing was queued.
			if (renderer instanceof AbortWithMessageRenderer) {
				final AbortWithMessageRenderer abort = (AbortWithMessageRenderer) renderer;
				Toast t = Toast.makeText(context, abort.getMessage(), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return true;
			}
			else if (renderer instanceof LaunchIntentRenderer) {
				final LaunchIntentRenderer launch = (LaunchIntentRenderer) renderer;
				context.startActivity(launch.getIntent());
				return true;
			}
			else if (renderer != null) {
				final StringBuilder bufJobName = new StringBuilder();
				// The job name comes from the last two path segments, for example a URI with
				// segments [external, images, 42] gives "images/42". Without a URI it falls back
				// to the MIME type, then to the current date and time.
				if (dataUri != null) {
					final List<String> paths = dataUri.getPathSegments();
					if (paths.size() > 1) {
						bufJobName.append(paths.get(paths.size() - 2) + "/" + 
								paths.get(paths.size() - 1));
					}
					else {
						// a link to a bare host has no path segment, so it is named by the whole link
						bufJobName.append(paths.isEmpty() ? strUri : paths.get(paths.size() - 1));
					}
				}
				else if (intent.getType() != null) {
					bufJobName.append(intent.getType());
				}
				else {
					bufJobName.append(StringUtils.dateTimeToString(new Date()));
				}

				final String strJobName = bufJobName.toString();
				// The job keeps the whole intent, not just the extracted URI, so the background
				// renderer can read the content again.
				final PrintJob job = new PrintJob(strJobName, intent);
				final PrintQueue queue = PrintQueueFactory.getOrCreateRawQueue(queueInfo);
				queue.enqueue(job);
				Toast t = Toast.makeText(context, "Print Job Queued for " + queueInfo.getName() + ": " + strJobName, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();

				// State is saved after enqueue so the stored queue includes the new job before the
				// background service is started to render it.
				queue.serializeState();
				BackgroundService.actionRenderJobs(context);
				return true;
			}
			else {
				Toast t = Toast.makeText(context, "Unknown URI: " + strUri, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return false;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "failed print_content", e);
			Toast t = Toast.makeText(context, "Failed to print content: " + e.getMessage(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return false;
		}
	}

	@Override
	public void serviceSendDone(final boolean bOk) {
		// The callback may arrive on another thread, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				final int iResId = bOk ? R.string.background_send_completed_successfully :
					R.string.background_send_completed_with_errors;
				Toast t = Toast.makeText(QueueJobActivity.this, iResId, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}
}
