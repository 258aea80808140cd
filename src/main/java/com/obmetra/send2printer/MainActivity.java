/*
 * Main screen for one print queue. It takes the queue info stored by createIntent, else the saved
 * default; if neither exists, it opens printer management and finishes. It builds a printer
 * spinner whose selection restarts this screen for the chosen queue, a job list backed by
 * JobListAdapter, and buttons for copier mode, deleting every job and starting a background send.
 * onResume and onPause attach and detach the adapter's queue listener and register this screen
 * with BackgroundService for send-completion callbacks. A printer test runs on a worker thread and
 * reports back through a Handler.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.send2printer.SpinnerUtils.Option;
import com.obmetra.send2printer.background.BackgroundListenerForActivity;
import com.obmetra.send2printer.background.BackgroundService;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueFactory;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity implements BackgroundListenerForActivity {
	/**
	 * Key under which createIntent stores the selected queue info in the IntentExtraUtils
	 * singleton rather than in the Intent's own extras; onCreate reads it back with the same key.
	 */
	static final String KEY_PQINFO  = "pqInfo";
	private final static String TAG = MainActivity.class.getSimpleName();
	
	Spinner _selectPrinter;
	ListView _listView;
	Button _btnCopierMode, _btnDeleteAll, _btnSendNow;
	JobListAdapter _listAdapter;
	PrintQueue _queue;
	ProgressDialog _pd;
	/** set at destroy, so a printer test still running leaves this screen's dialogs alone */
	boolean _bDestroyed;
	
	/**
	 * Created only on the branch of onCreate that sets up the full screen; the printer test posts
	 * its result here.
	 */
	private Handler m_handler;

	/**
	 * The returned Intent only names this class; the queue info travels through the shared
	 * singleton, so whatever reads KEY_PQINFO next receives it.
	 */
	public static Intent createIntent(Context context, PrintQueueInfo selectedPqInfo)
	{
		Intent i = new Intent(context, MainActivity.class);
		IntentExtraUtils.getSingleton().putExtra(KEY_PQINFO, selectedPqInfo);
		
		return i;
	}
	
	PrintQueueInfo _pqInfo;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        if (!BetaUtils.betaCheck(this))
        {
        	// When the screen finishes here, no views, queue or adapter are set up, which is why
        	// onPause checks _listAdapter and _queue for null.
        	finish();
        }
        else
        {
	        PrinterSettings s = PrinterSettings.loadSharedPreferences(this);
	        
	        _pqInfo = (PrintQueueInfo)IntentExtraUtils.getSingleton().getExtra(KEY_PQINFO);
	        
	        // Fallback order: queue passed through createIntent, then the saved default; with
	        // neither, the user is sent to printer management.
	        if (_pqInfo == null)
	        	_pqInfo = s.getDefaultPrintQueueInfo();
	        
	        if (_pqInfo == null)
	        {
	        	startActivity(ManagePrintersActivity.getIntent(this));
	
	        	finish();	        	
	        }
	        else
	        {
	        	_queue = PrintQueueFactory.getOrCreateRawQueue(_pqInfo);
	        	
		        _selectPrinter = (Spinner)findViewById(R.id.selectPrinter);
		        _listView = getListView();
		        _btnCopierMode = (Button)findViewById(R.id.btnCopierMode);
		        _btnDeleteAll = (Button)findViewById(R.id.btnDeleteAll);
		        _btnSendNow = (Button)findViewById(R.id.btnSendNow);
		        
		        List<Option<PrintQueueInfo>> selectPrinters = new ArrayList<Option<PrintQueueInfo>>();
		        // iSelected stays 0 when no saved queue equals _pqInfo, so the first printer is
		        // shown as selected.
		        int i = 0, iSelected = 0;
		        final List<PrintQueueInfo> pqInfos = s.getPrintQueueInfos();
		        for (PrintQueueInfo curr : pqInfos)
		        {
		        	String strPrinterInfo = curr.getName();
		        	
		        	// A suffix is added to the label of the saved default printer so it stands out
		        	// in the spinner.
		        	if (curr.equals(s.getDefaultPrintQueueInfo()))
		        		strPrinterInfo += " （默认）";
		        	
		        	if (curr.equals(_pqInfo))
		        		iSelected = i;
		        	
		        	Option<PrintQueueInfo> o = new Option<PrintQueueInfo>(strPrinterInfo, curr);
		        	
		        	selectPrinters.add(o);

		        	i++;
		        }
		        
		        ArrayAdapter<Option<PrintQueueInfo>> adapter = new ArrayAdapter<Option<PrintQueueInfo>>(this, android.R.layout.simple_spinner_item, 
		        		selectPrinters);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        _selectPrinter.setAdapter(adapter);
		        _selectPrinter.setSelection(iSelected);
		        
		        _selectPrinter.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// The position indexes pqInfos directly because exactly one option was
						// added per entry, in the same order.
						final PrintQueueInfo selectedPqInfo = pqInfos.get(position);
						
						// Choosing the queue already shown does nothing; choosing another one
						// starts a fresh MainActivity for it and finishes this one.
						if (selectedPqInfo.equals(_pqInfo) == false)
						{
							final Intent i = MainActivity.createIntent(MainActivity.this, selectedPqInfo);
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startActivity(i); 
									finish();
								}
							});
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
		        	
		        });
		        
		        // Rows cannot take focus, so presses and long presses reach the list itself, which
		        // opens the job context menu.
		        _listView.setItemsCanFocus(false);
		        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		        _listAdapter = new JobListAdapter(this, _queue);
				
				setListAdapter(_listAdapter);			
				_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View v, ContextMenuInfo menuInfo) {
						getMenuInflater().inflate(R.menu.job_row_option, menu);
					}
					
				});
				
				_btnCopierMode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						copierMode();
					}
				});
				
				_btnDeleteAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteAll();
					}
				});
				
				_btnSendNow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendNow();
					}
				});	
				
				m_handler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						// msg.obj holds the result text from testPrinter; after destroy the
						// message is dropped, because the dialog would have no live window.
						if (msg.what == HANDLER_TEST_DONE && !_bDestroyed)
						{
							_pd.dismiss();
							
							String strResult = (String)msg.obj;
							
							new AlertDialog.Builder(MainActivity.this).setMessage(strResult).setPositiveButton(android.R.string.ok, null).create().show();
						}
					}
					
				};
	        }
        }        
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// The adapter reloads its snapshot and listens to the queue again, and this screen becomes
		// the BackgroundService target for serviceSendDone.
		_listAdapter.onResume();
		BackgroundService.setAppActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleared first so send-completion callbacks stop reaching this screen while it is paused;
		// the queue state is then saved through serializeState.
		BackgroundService.setAppActivity(null);
		
		if (_listAdapter != null)
			_listAdapter.onPause();
		
		if (_queue != null)
			_queue.serializeState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_bDestroyed = true;
		if (_pd != null)
			_pd.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.main_options, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean f;
		
		switch (item.getItemId())
		{
		case R.id.help:
			WebHelpActivity.showAboutActivity(this);
			f = true;
			break;
			
		// Settings and printer management both finish this screen, while help leaves it on the
		// back stack.
		case R.id.app_settings:
			startActivity(AppSettingsActivity.getIntent(this));
			finish();
			f = true;
			break;
			
		case R.id.manage_printers:
			startActivity(ManagePrintersActivity.getIntent(this));
			finish();
			f = true;
			break;
			
		case R.id.print_test:				
			// Indeterminate and not cancelable, so the dialog stays up until the Handler dismisses
			// it or the screen is destroyed.
			_pd = ProgressDialog.show(this, 
					getString(R.string.print_test_title),
					getString(R.string.print_test_rendering), true, false);
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String strResult = PrinterSettingsActivity.testPrinter(MainActivity.this,
							_pd, _pqInfo);
					
					// Posted to m_handler, which was created on the UI thread in onCreate, so
					// dismissing the dialog and showing the result happen there rather than on the
					// worker thread.
					Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, strResult);
				    m_handler.sendMessage(msg);
				}
			});
			
			t.start();
			f = true;
			break;
			
		case R.id.print_clipboard:
			ClipboardManager mgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			
			// Only a null clipboard counts as empty; an empty string is still queued as a text
			// job.
			String strText = mgr.getText() == null ? null : mgr.getText().toString();
			
			if (strText == null)
			{
				Toast t2 = Toast.makeText(this, "Clipboard is empty.", Toast.LENGTH_LONG);
				t2.setGravity(Gravity.CENTER, 0, 0);
				t2.show();
			}
			else
			{
				queueTextJob(strText);
			}
			
			f = true;
			break;
			
		default:
			f = super.onOptionsItemSelected(item);
			break;
		}					
		
		return f;
	}
	
	/**
	 * Returns the "temp" folder under the spool prefix, creating it if needed, or null if mkdirs
	 * fails. The failure toast goes through runOnUiThread, so callers need not be on the UI
	 * thread.
	 */
	public static File getTempSpoolDir(final Activity context)
	{
		File f = null;
		final File dir = new File(PrintQueueInfo.SPOOL_DIR_PREFIX, "temp");
		
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String strErr = context.getString(R.string.failed_create_temp, dir.getAbsolutePath());
						Toast t = Toast.makeText(context, strErr, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
			else
			{
				f = dir;
			}
		}
		else
		{
			f = dir;
		}
		return f;
	}
	
	/**
	 * Writes the text with the platform default charset to a new ".txtx" temp file. It builds a
	 * URI from CURSOR_ITEM_BASE_TYPE, "/send2printer/text" and the file's absolute path, whose
	 * leading slash supplies the last separator, e.g.
	 * "vnd.android.cursor.item/send2printer/text/…/temp/text123.txtx". The URI goes to
	 * QueueJobActivity as a text/plain VIEW intent. Nothing is queued when the temp folder is
	 * unavailable.
	 */
	public void queueTextJob(final String strText)
	{
		File dir = getTempSpoolDir(this);
		
		if (dir != null)
		{
			FileOutputStream fos = null;
			
			try
			{
				File f = File.createTempFile("text", ".txtx", dir);
				fos = new FileOutputStream(f);
				fos.write(strText.getBytes());
				
				// Closed before the URI is handed on so the file is complete; fos is cleared so
				// the finally block has nothing left to close.
				CloseUtils.close(fos);
				fos = null;
				
				StringBuilder sb = new StringBuilder();
				sb.append(ContentResolver.CURSOR_ITEM_BASE_TYPE);
				sb.append("/");
				sb.append("send2printer");
				sb.append("/");
				sb.append("text");
				sb.append(f.getAbsolutePath());
				String strUri = sb.toString();
				Uri uri = Uri.parse(strUri);
				
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(uri, "text/plain");
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						QueueJobActivity.printContent(MainActivity.this, i, _pqInfo);
					}
				});
				
			}
			catch (IOException e)
			{
				Log.e(TAG, "failed to save clipboard", e);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String strErr = getString(R.string.failed_save_clipboard);
						Toast t = Toast.makeText(MainActivity.this, strErr, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
			finally
			{
				CloseUtils.close(fos);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed, an index into the adapter's snapshot.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        boolean fHandled;
        
		switch (item.getItemId()) 
		{
		case R.id.resend_job:
			try
			{
				// Resend ignores the chosen row and starts the same background send for the whole
				// queue as the Send Now button.
				sendNow();
			}
			catch (Exception e)
			{
				Log.e(TAG, "failed to resend job at position " + info.position, e);
			}
			fHandled = true;
			break;
				
		case R.id.remove_job:
			try
			{
				// A position past the snapshot makes getItem throw; the catch only logs it and
				// still reports the item as handled.
				PrintJob job = (PrintJob)_listAdapter.getItem(info.position);
				
				_queue.remove(job);
				BackgroundService.jobCancelled(job);
			}
			catch (Exception e)
			{
				Log.e(TAG, "failed to remove job at position " + info.position, e);
			}
			fHandled = true;
			break;
			
		default:
			fHandled = super.onContextItemSelected(item);
			break;
		}
		
		return fHandled;
	}

	void copierMode() {
		Intent i = CopierActivity.getIntent(this, _pqInfo);
		startActivity(i);
	}
	
	void deleteAll() {
		// Iterates a snapshot array, so removals during the loop do not disturb it; a failed
		// removal is logged and the loop moves on.
		PrintJob[] jobs = _queue.getOldestToNewestJobs();
		
		for (PrintJob j : jobs)
		{
			try
			{
				_queue.remove(j);	
				BackgroundService.jobCancelled(j);
			}
			catch (Exception e)
			{
				Log.e(TAG, "failed to remove job " + j.getJobName(), e);
			}			
		}
	}

	void sendNow() {
		Toast t = Toast.makeText(this, "Background send triggered...", Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
		
		// The outcome arrives later through serviceSendDone, but only if this screen is still
		// registered with BackgroundService.
		BackgroundService.actionRenderJobs(this);
	}

	@Override
	public void serviceSendDone(final boolean fSuccess) {
		// The callback may come from a non-UI thread, so the toast is posted through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int iMsg = fSuccess ? R.string.background_send_completed_successfully :
					R.string.background_send_completed_with_errors;
				
				Toast t = Toast.makeText(MainActivity.this, iMsg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

	/**
	 * Used only to tag the printer-test result message between the worker thread and m_handler.
	 */
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;
}
