/*
 * Shows the saved printers as a single-choice list where the checked row is the default, and lets
 * the user edit, remove or test a printer from a row's context menu, add one, or export and import
 * all printers as XML. It works on a copy of the list taken from PrinterSettings at creation, and
 * removals go to both the copy and the settings together, so list positions and the adapter stay
 * aligned. The checked row is written back as the default and everything is saved in onPause. A
 * printer test runs on a worker thread and reports back through the handler, which shows the
 * result only while the screen is alive.
 */
package com.obmetra.send2printer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ManagePrintersActivity extends ListActivity
{
	private final static String	TAG										= ManagePrintersActivity.class.getSimpleName() ;
	/**
	 * Message code the worker thread posts when a printer test finishes; the handler ignores any
	 * other code.
	 */
	private final static int			HANDLER_TEST_DONE										= 0xdeadbeef ;
	/**
	 * Default path offered in the export and import dialogs; the user may change it before
	 * confirming.
	 */
	public static final String IMPORT_EXPORT_FILEPATH = Environment.getExternalStorageDirectory() + "/send2printer.xml" ;
	
	/**
	 * Copy of the settings' list shared with the adapter, so removing from it changes what the
	 * list shows.
	 */
	List<PrintQueueInfo> _pqInfos ;
	PrinterSettings _printerSettings ;
	ListView _listView ;
	SimpleListAdapter<PrintQueueInfo> _listAdapter ;
	/**
	 * Progress dialog of the running printer test; it is also handed to the test itself, and is
	 * dismissed by the handler or at destroy.
	 */
	ProgressDialog _pd ;
	/** set at destroy, so a printer test still running leaves this screen's dialogs alone */
	boolean _bDestroyed ;
	
	private Handler m_handler ;

	
    public static Intent getIntent(Context context)
    {
    	Intent i = new Intent(context, ManagePrintersActivity.class) ;
        return i;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  	super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_printers_list);
        
    	_printerSettings = PrinterSettings.loadSharedPreferences(this) ;
    	_pqInfos = _printerSettings.getPrintQueueInfos() ;

    	_listView = getListView() ;
    	_listView.setItemsCanFocus(false);
    	_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	_listAdapter = new SimpleListAdapter<PrintQueueInfo>(this, _pqInfos) {
        	
    		@Override
    		public String getDisplayName(PrintQueueInfo item) {
    			StringBuilder buf = new StringBuilder(item.getName()) ;
    			// Compared by identity, which works because the copied list holds the same
    			// instances the settings hold; getDefaultPrintQueueInfo falls back to the first
    			// printer when none is set, so with printers present one row carries the label.
    			if (item == _printerSettings.getDefaultPrintQueueInfo()) {
    				buf.append(" (Default)") ;
    			}
    			return buf.toString() ;
    		}
    	} ;
		setListAdapter(_listAdapter) ;
        _listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
		        getMenuInflater().inflate(R.menu.manage_printers_row_option, menu);
			}
        }) ;
        // Checks the default row so the single-choice list starts on it, using the same identity
        // test as the display name.
        for (int i=0; i < _pqInfos.size(); ++i) {
        	PrintQueueInfo pqInfo = _pqInfos.get(i) ;
			if (pqInfo == _printerSettings.getDefaultPrintQueueInfo()) {
				_listView.setItemChecked(i, true) ;
			}
        }
    	_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// A tap makes the printer the default at once and redraws so the "(Default)" label
				// moves; the check itself is moved by the list's single-choice mode.
				PrintQueueInfo pqInfo = _pqInfos.get(position) ;
				_printerSettings.setDefaultPrintQueueInfo(pqInfo) ;
				_listAdapter.notifyDataSetChanged() ;
			}
		}) ;

		// Runs on the main thread, where dialogs may be shown; the test result arrives as the
		// message's object.
		m_handler = new Handler() {
	    	public void handleMessage(Message msg) {
	    		// Skipped after destroy, since this screen's window is gone by then.
	    		if (msg.what == HANDLER_TEST_DONE && !_bDestroyed) {
	    			_pd.dismiss() ;
	    			String strResult = (String) msg.obj ;
	    	    	AlertDialog.Builder builder = new AlertDialog.Builder(ManagePrintersActivity.this) ;
	    	    	builder.setMessage(strResult)
	    	    	  	.setPositiveButton(android.R.string.ok, null) ;
	    	    	AlertDialog dlg = builder.create() ;
	    	    	dlg.show() ;
	    		}
	    	}
	    } ;
	}

	@Override
    public void onResume()
	{
  		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
    	
    	// The checked row decides the default saved here; the range test skips -1, which means
    	// nothing is checked.
    	int iSelected = _listView.getCheckedItemPosition() ;
    	if (iSelected >= 0 && iSelected < _pqInfos.size()){
    		PrintQueueInfo selected = _pqInfos.get(iSelected) ;
			_printerSettings.setDefaultPrintQueueInfo(selected) ;
    	}
    	// Saves on every pause, which also covers leaving for the edit, add and main screens,
    	// since each of those paths finishes this one.
    	_printerSettings.saveToSharedPreferences() ;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy() ;
		// Tells the handler callback of a still-running test to show nothing.
		_bDestroyed = true ;
		if (_pd != null)
			_pd.dismiss() ;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo
			= (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.edit_printer:
			{
				// menuInfo.position is the long-pressed row, not the checked one.
				PrintQueueInfo pqInfo = _pqInfos.get(menuInfo.position) ;
				Intent i = PrinterSettingsActivity.getIntent(this, pqInfo) ;
					startActivity(i) ;
					// This screen closes rather than staying behind the editor; its onPause saves
					// the current state first.
					finish() ;
				return true ;
			}
		case R.id.remove_printer:
			{
		    	int iSelected = _listView.getCheckedItemPosition() ;
				// When the checked row is removed, the check moves to the row above. Removing row
				// 0 leaves nothing checked. Removing a row above the checked one moves the check up
				// with its printer.
				if (menuInfo.position == iSelected) {
					if (--iSelected >= 0) {
						_listView.setItemChecked(iSelected, true) ;
					}
				} else if (menuInfo.position < iSelected) {
					// E.g. row 3 checked and row 1 removed: row 2 gets the check, and after the
					// removal row 2 holds the same printer.
					_listView.setItemChecked(iSelected - 1, true) ;
				}
		    	// Removed from the adapter's list and from the settings alike; the settings also
		    	// clear their default if it was this printer.
		    	PrintQueueInfo pqInfo = _pqInfos.get(menuInfo.position) ;
		    	_pqInfos.remove(menuInfo.position) ;
		    	_printerSettings.remove(pqInfo) ;
		    	_listAdapter.notifyDataSetChanged() ;
				return true ;
			}
		case R.id.print_test:
			{
		    	PrintQueueInfo pqInfo = _pqInfos.get(menuInfo.position) ;
		    	// Indeterminate and not cancelable, so the user waits until the handler dismisses
		    	// it.
		    	_pd = ProgressDialog.show(this,
		    		getString(R.string.print_test_title),
		    		getString(R.string.print_test_rendering), true, false);
		    	Thread thread = new Thread(new Runnable() {
					@Override
					public void run()
					{
						// Runs the test off the main thread; the result string goes back through
						// m_handler because dialogs must be shown on the main thread.
						String strResult = PrinterSettingsActivity.testPrinter(ManagePrintersActivity.this, _pd, pqInfo) ;
						Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, strResult) ;
						m_handler.sendMessage(msg) ;
					}
		    		
		    	}) ;
		    	thread.start() ;
				return true ;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
  		super.onCreateOptionsMenu(menu);
  		
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_printers_options, menu);
		return true ;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.help:
			WebHelpActivity.showAboutActivity(this) ;
			break ;
		case R.id.add_printer:
			// A null printer opens the settings screen for a new printer; this screen closes, and
			// onPause saves first.
			startActivity(PrinterSettingsActivity.getIntent(this, null)) ;
			finish() ;
			break ;
		case R.id.export_settings:
			DialogUtils.askSimpleQuestionDialog(this,
					R.string.export_title,
					R.string.export_question,
					IMPORT_EXPORT_FILEPATH,
					new DialogUtils.Stub() {
				@Override
				public void notifyOk(String strAnswer) {
					try {
						// Exports the settings' own list and default, which the remove action
						// keeps in step with this screen; any failure while building or writing
						// shows the failure alert instead.
						String strXml = _printerSettings.exportPrintInfosToXml() ;
						SdCardUtils.writeToFile(strAnswer, strXml) ;
		    	    	AlertDialog.Builder builder = new AlertDialog.Builder(ManagePrintersActivity.this) ;
		    	    	builder.setMessage(R.string.alert_export_succeeded)
 		    	    	  	.setPositiveButton(android.R.string.ok, null) ;
		    	    	AlertDialog dlg = builder.create() ;
		    	    	dlg.show() ;
					}
					catch (Exception e) {
						Log.e(TAG, "failed to export settings", e) ;
		    	    	AlertDialog.Builder builder = new AlertDialog.Builder(ManagePrintersActivity.this) ;
		    	    	builder.setMessage(R.string.alert_export_failed)
		    	    	  	.setPositiveButton(android.R.string.ok, null) ;
		    	    	AlertDialog dlg = builder.create() ;
		    	    	dlg.show() ;
					}
				}
			}) ;
			break ;
		case R.id.import_settings:
			DialogUtils.askSimpleQuestionDialog(this,
					R.string.import_title,
					R.string.export_question,
					IMPORT_EXPORT_FILEPATH,
					new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							try {
				                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				                // refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
				                try {
				                	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) ;
				                }
				                catch (ParserConfigurationException e) {
				                	// feature not supported by this parser
				                }
				                DocumentBuilder db = dbf.newDocumentBuilder();
				        		Document doc = db.parse(new File(strAnswer)) ;
								// Merges into the current settings, skipping printers already
								// present by hash code and keeping the current default, then saves
								// at once.
								_printerSettings.importPrintInfosFromXml(doc) ;
								_printerSettings.saveToSharedPreferences() ;
				    	    	AlertDialog.Builder builder = new AlertDialog.Builder(ManagePrintersActivity.this) ;
				    	    	builder.setMessage(R.string.alert_import_succeeded)
		 		    	    	  	.setPositiveButton(android.R.string.ok, null) ;
				    	    	AlertDialog dlg = builder.create() ;
				    	    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										// Restarting this screen rebuilds its list from the
										// just-saved settings, since _pqInfos is a copy the import
										// did not touch.
										startActivity(getIntent(ManagePrintersActivity.this)) ;
										finish() ;
									}
								}) ;
				    	    	dlg.show() ;
							}
							catch (Exception e) {
								Log.e(TAG, "failed to import settings", e) ;
				    	    	AlertDialog.Builder builder = new AlertDialog.Builder(ManagePrintersActivity.this) ;
				    	    	builder.setMessage(R.string.alert_import_failed)
				    	    	  	.setPositiveButton(android.R.string.ok, null) ;
				    	    	AlertDialog dlg = builder.create() ;
				    	    	dlg.show() ;
							}
						}
			}) ;
			break ;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With printers saved, Back opens the main screen instead; with none, the default Back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && _pqInfos.size() > 0) {
			Intent i = MainActivity.createIntent(this, null) ;
			startActivity(i) ;
			finish() ;
			return true ;
		}
		return super.onKeyDown(keyCode, event) ;
	}

}
