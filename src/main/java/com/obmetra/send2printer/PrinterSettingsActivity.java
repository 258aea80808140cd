/*
 * Edits one printer entry (name, host, port, queue type, queue name and printer type) and stores
 * it in the saved printer list. The entry comes in through the IntentExtraUtils singleton and is
 * copied, so the form changes only that copy until Save writes it back through PrinterSettings.
 * Text watchers and spinner listeners keep a dirty flag, and the Save button is enabled only while
 * that flag and the required fields allow it. Scan and Test each run on their own thread, share
 * one progress dialog in _pd, and post their result string to m_handler, which shows it on the UI
 * thread.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.SpinnerUtils.Option;
import com.obmetra.send2printer.content_renderer.ContentRendererFactory;
import com.obmetra.send2printer.content_renderer.ContentRendererInterface;
import com.obmetra.send2printer.content_renderer.TestPageRenderer;
import com.obmetra.send2printer.print_queue.PrintJob;
import com.obmetra.send2printer.print_queue.PrintQueue;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;
import com.obmetra.send2printer.print_queue.PrintQueueUtils;
import com.obmetra.send2printer.print_queue.impl.PrintQueueTestPageImpl;
import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;
import com.obmetra.send2printer.transport.BJNP;
import com.obmetra.send2printer.transport.LPR;
import com.obmetra.send2printer.transport.RAW;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class PrinterSettingsActivity
	extends Activity
	implements TextWatcher
{
	static private final String TAG = PrinterSettingsActivity.class.getSimpleName();
	
	static final String KEY_PQINFO = "pqInfo";

	/**
	 * Message code for both the scan result and the test result; the handler treats the two the
	 * same way.
	 */
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;

	/**
	 * The entry is handed over through the IntentExtraUtils singleton, not the Intent's extras, so
	 * it must be read back in onCreate under KEY_PQINFO.
	 */
	public static Intent getIntent(Context context, PrintQueueInfo pqInfo)
	{
		Intent i = new Intent(context, PrinterSettingsActivity.class);

		IntentExtraUtils.getSingleton().putExtra(KEY_PQINFO, pqInfo);

		return i;
	}

	private Handler m_handler;

	PrinterSettings _settings;

	PrintQueueInfo _pqInfo;

	/**
	 * True once the user changes anything; together with the required fields it decides whether
	 * Save is enabled.
	 */
	boolean _bDirty;
	/**
	 * True when no entry was passed in and a default one was built, so saving adds the entry
	 * instead of updating one.
	 */
	boolean _bNew;
	/** the spinner position of the queue type the port belongs to; choosing another sets its port */
	int _iQueueTypePosition;

	EditText _editName;
	EditText _editIp;
	Spinner _selectQueueType;
	EditText _editPort;
	ViewGroup _layoutQueueName;
	EditText _editQueueName;
	Spinner _selectPrinterType;
	TextView _printerComments;
	TextView _queueTypeComments;

	Button _btnSave;
	Button _btnTest;
	Button _btnScan;

	/** the scan that reports; one that a later Scan replaced stops and says nothing */
	volatile Thread _threadScan;
	/**
	 * The progress dialog shared by Scan and Test; the handler and onDestroy dismiss whichever one
	 * was shown last.
	 */
	ProgressDialog _pd;
	/**
	 * Set by cancelling the scan dialog; the scan loop reads it before probing each address.
	 */
	boolean _bAbortScan;
	/** set at destroy, so a scan or test still running leaves this screen's dialogs alone */
	boolean _bDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.printer_settings);

		setFeatureDrawableResource(
			Window.FEATURE_LEFT_ICON,
			R.drawable.icon
		);
		
		_settings = PrinterSettings.loadSharedPreferences(this);

		// Null here means a new printer is being created; otherwise the copy made below keeps
		// edits away from the caller's object until Save.
		_pqInfo = (PrintQueueInfo)IntentExtraUtils.getSingleton().getExtra(KEY_PQINFO);
		if ( _pqInfo == null )
		{
			_pqInfo = new PrintQueueInfo(
				"\u6253\u5370\u673a 1",
				"192.168.1.5",
				PrintQueueInfo.TYPE.RAW,
				RAW.DEFAULT_PORT,
				"raw",
				PRINTER_TYPE.GENERIC_BW_LASERJET_PCL5
			);

			_bDirty = true;
			_bNew = true;
		} else
		{
			_pqInfo = new PrintQueueInfo(_pqInfo);
		}

		_editName = (EditText)findViewById(R.id.editName);
		_editIp = (EditText)findViewById(R.id.editIp);
		_selectQueueType = (Spinner)findViewById(R.id.selectQueueType);
		_editPort = (EditText)findViewById(R.id.editPort);
		_layoutQueueName = (ViewGroup)findViewById(R.id.layoutQueueName);
		_editQueueName = (EditText)findViewById(R.id.editQueueName);
		_selectPrinterType = (Spinner)findViewById(R.id.selectPrinterType);
		_printerComments = (TextView)findViewById(R.id.printerComments);
		_queueTypeComments = (TextView)findViewById(R.id.queueTypeComments);

		_btnScan = (Button)findViewById(R.id.btnScan);
		_btnTest = (Button)findViewById(R.id.btnTest);
		_btnSave = (Button)findViewById(R.id.btnSave);

		// Each edit field is watched, so typing sets _bDirty through onTextChanged and re-checks
		// the Save button through afterTextChanged.
		_editName.addTextChangedListener(this);
		_editName.setText(_pqInfo.getName());
		_editName.selectAll();

		_editIp.addTextChangedListener(this);
		_editIp.setText(_pqInfo.getHost());
		_editIp.selectAll();

		// Queue type spinner entries
		{
			List<Option<String>> queueTypes = SpinnerUtils.loadSpinnerOptions(
				this,
				R.array.queue_type_entries,
				R.array.queue_type_values,
				String.class
			);
			ArrayAdapter<Option<String>> queueTypeAdapter = new ArrayAdapter<Option<String>>(
				this,
				android.R.layout.simple_spinner_item,
				queueTypes
			);

			queueTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_selectQueueType.setAdapter(queueTypeAdapter);

			_selectQueueType.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
					setQueueTypeComments();

					String[] ports = getResources().getStringArray(R.array.queue_type_ports);
					// The ports, features and comments arrays are indexed by spinner position and
					// must match the entries array in order and length. Setting the port also
					// marks the form dirty.
					// The spinner also reports the printer's own type once it is laid out; that keeps
					// the printer's port, and leaves the form unchanged.
					if (position != _iQueueTypePosition)
					{
						_bDirty = true;
						_editPort.setText(ports[position]);
						_iQueueTypePosition = position;
					}

					// Only queue types whose features entry contains "queue_name" show the queue
					// name field.
					String[] features = getResources().getStringArray(R.array.queue_type_features);
					boolean bQueueName = features[position].contains("queue_name");
					_layoutQueueName.setVisibility(bQueueName ? View.VISIBLE : View.GONE);

					// Re-checks the Save button, since this callback may have just set _bDirty.
					afterTextChanged(_editIp.getText());
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			String queueType = _pqInfo.getQueueType().toString();
			// Records the starting position so the callback the spinner fires after layout matches
			// it and leaves the stored port alone.
			_iQueueTypePosition = SpinnerUtils.selectSpinnerValue(_selectQueueType, queueType);
			setQueueTypeComments();
		}

		_editPort.addTextChangedListener(this);
		_editPort.setText(Integer.toString(_pqInfo.getPort()));
		_editPort.selectAll();

		_editQueueName.addTextChangedListener(this);
		_editQueueName.setText(_pqInfo.getQueueName());
		_editQueueName.selectAll();

		// Printer type spinner entries
		{
			List<Option<String>> printerTypes = SpinnerUtils.loadSpinnerOptions(
				this,
				R.array.printer_type_entries,
				R.array.printer_type_values,
				String.class
			);
			ArrayAdapter<Option<String>> printerTypeAdapter = new ArrayAdapter<Option<String>>(
				this,
				android.R.layout.simple_spinner_item,
				printerTypes
			);

			printerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_selectPrinterType.setAdapter(printerTypeAdapter);

			String printerType = _pqInfo.getPrinterType().toString();
			SpinnerUtils.selectSpinnerValue(_selectPrinterType, printerType);
			setPrinterComments();

			// Any printer type selection marks the form dirty, including the one the spinner
			// reports after layout.
			_selectPrinterType.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
					setPrinterComments();
					_bDirty = true;

					afterTextChanged(_editIp.getText());
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		// Scanner thread
		{
			_btnScan.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Indeterminate and cancelable; cancelling it aborts the scan through the
					// listener set below.
					_pd = ProgressDialog.show(
						PrinterSettingsActivity.this,
						"\u6b63\u5728\u626b\u63cf...",
						"\u53ef\u7528\u6253\u5370\u673aIP/\u7aef\u53e3...",
						true,
						true
					);

					_threadScan = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							String strResult = scanIpPorts();
							
							// A scan that a later Scan click replaced sends no message, so only
							// the newest scan shows a result.
							if (Thread.currentThread() != _threadScan)
								return;
							Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, strResult);
							m_handler.sendMessage(msg);
						}
					});
					_pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							_bAbortScan = true;
							// The interrupt is in addition to _bAbortScan; the loop still finishes
							// its current probe before checking the flag.
							_threadScan.interrupt();
						}
					});
					
					// Reset before start so a cancel from an earlier scan does not stop this one
					// at once.
					_bAbortScan = false;
					_threadScan.start();
				}
			});
		}

		// Test button
		{
			_btnTest.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Copies the form into _pqInfo before the test thread reads it, so the test
					// uses the values on screen even if they are not saved.
					updateSettings();

					// Not cancelable, so it stays up until the handler receives the test result.
					_pd = ProgressDialog.show(
						PrinterSettingsActivity.this,
						getString(R.string.print_test_title),
						getString(R.string.print_test_rendering),
						true,
						false
					);

					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							String strResult = testPrinter(PrinterSettingsActivity.this, _pd, _pqInfo);
							
							Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, strResult);
							m_handler.sendMessage(msg);
						}
					});
					thread.start();
				}
			});
		}

		// Save and exit
		{
			_btnSave.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					saveAndReturn();
				}
			});
		}

		// Make sure save button is inited properly.
		_bDirty = false;
		afterTextChanged(_editIp.getText());

		// Runs on the UI thread; the _bDestroyed check keeps a scan or test that finishes after
		// the screen is destroyed from touching its dialogs.
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if ( msg.what == HANDLER_TEST_DONE && !_bDestroyed )
				{
					_pd.dismiss();

					String strResult = (String)msg.obj;
				    new AlertDialog.Builder(PrinterSettingsActivity.this)
				    	.setMessage(strResult)
				    	.setPositiveButton(android.R.string.ok, null)
				    	.create()
				    	.show();
				}
			}
		};
	}

	/**
	 * The comments array is indexed by spinner position, so it must match the printer type entries
	 * in order and length.
	 */
	void setPrinterComments()
	{
		int i = _selectPrinterType.getSelectedItemPosition();
		String[] comments = getResources().getStringArray(R.array.printer_type_comments);

		String comment = comments[i];
		_printerComments.setText(comment);
	}

	void setQueueTypeComments()
	{
		int i = _selectQueueType.getSelectedItemPosition();
		String[] comments = getResources().getStringArray(R.array.queue_comments);

		String comment = comments[i];
		_queueTypeComments.setText(comment);
	}

	/**
	 * The spinner values must name constants of PrintQueueInfo.TYPE and PRINTER_TYPE, or valueOf
	 * throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	void updateSettings()
	{
		String value = _editName.getText().toString();
		_pqInfo.setName(value);

		value = _editIp.getText().toString();
		_pqInfo.setHost(value);

		value = _editPort.getText().toString();
		// An empty or non-numeric port is passed to toint with the RAW port, 9100, as the fallback.
		_pqInfo.setPort(StringUtils.toint(value, RAW.DEFAULT_PORT));

		String queueTypeValue = ((SpinnerUtils.Option<String>)_selectQueueType.getSelectedItem()).value;
		_pqInfo.setQueueType(PrintQueueInfo.TYPE.valueOf(queueTypeValue));

		value = _editQueueName.getText().toString();
		_pqInfo.setQueueName(value);

		String printerTypeValue = ((SpinnerUtils.Option<String>)_selectPrinterType.getSelectedItem()).value;
		_pqInfo.setPrinterType(PRINTER_TYPE.valueOf(printerTypeValue));
	}

	/**
	 * Returns true only if a TCP connection opens within timeoutMillis; any failure, refused
	 * connection or timeout returns false, and the socket is closed on both paths.
	 */
	public static boolean testIpPort(String strIp, int iPort, int timeoutMillis)
	{
		boolean output = false;

		Socket s = null;
		try
		{
	        s = new Socket();
	        s.connect(new InetSocketAddress(strIp, iPort), timeoutMillis);
			output = true;

			if ( s != null )
			{
				try { s.close(); } catch ( Exception e ) {}
				s = null;
			}
		} catch ( Exception e )
		{
		} finally
		{
			if ( s != null )
			{
				try { s.close(); } catch ( Exception e ) {}
				s = null;
			}
		}

		return output;
	}

	/**
	 * Kept in static fields so they survive across scans and activity instances: the phone address
	 * is found once, and the octet counter lets the next scan continue where the last one stopped.
	 */
	static String g_strPhoneIp = null;
	static String g_strPhoneIpPrefix = null;
	static int g_lastScanIpOctet = 0; 

	/**
	 * Probes each address prefix.N in turn, starting at g_lastScanIpOctet, and stops at the first
	 * host that answers a reachability check and accepts one of the printer ports. It returns the
	 * message for the result dialog: not found, cancelled or found.
	 */
	String scanIpPorts()
	{
		String output = "\u626b\u63cf\u5b8c\u6210\uff0c\u672a\u53d1\u73b0\u6253\u5370\u673a\u7684IP/ \u7aef\u53e3\u3002";

		// Determine phone IP
		if ( g_strPhoneIp == null )
		{
	    	ArrayList<NetworkInterface> nics = NicUtils.getNonLocalNicList();
			Iterator<NetworkInterface> eNic = nics.iterator();
	        while ( eNic.hasNext() )
	        {
	            NetworkInterface nic = eNic.next();

	            Enumeration<InetAddress> eInet = nic.getInetAddresses();
	            while ( eInet.hasMoreElements() )
	            {
		        	InetAddress ip = eInet.nextElement();
		    		try
		    		{
		    			// Only an address that answers within 500 ms and contains a dot past its
		    			// first character is used; the prefix is the address without its last
		    			// octet.
		    			if ( ip.isReachable(500) )
		    			{
		    				String strPhoneIp = ip.getHostAddress();
		    				int i = strPhoneIp.lastIndexOf('.');
		    				if ( i > 0 )
		    				{
		    					g_strPhoneIp = strPhoneIp;
		    					g_strPhoneIpPrefix = strPhoneIp.substring(0, i);
		    					// This break leaves only the current interface's address loop;
		    					// later interfaces are still checked, and a match there replaces
		    					// the stored address.
		    					break;
		    				}
		    			}
		    		} catch (Exception e) {}
	            }
	        }
		}

		// Start scanning ip octet
	    if (g_strPhoneIp != null )
		{
	    	while (g_lastScanIpOctet < 256)
	    	{
	    		// Check for user abort, or a new scan that replaced this one
	    		if ( _bAbortScan || Thread.currentThread() != _threadScan )
	    		{
	    			// Steps back one so a later scan starts again from the octet before the one
	    			// that was next; for example, cancelling when 40 was next stores 39.
	    			if ( g_lastScanIpOctet > 0 )
	    			{
	    				g_lastScanIpOctet--;
	    			}
	    			output = "\u626b\u63cf\u53d6\u6d88\u3002";
	    			break;
	    		}

	    		final String strIp = new StringBuilder(g_strPhoneIpPrefix).append(".").append(g_lastScanIpOctet).toString();

	    		runOnUiThread(new Runnable()
	    		{
					@Override
					public void run()
					{
						_pd.setTitle("\u6b63\u5728\u626b\u63cf " + g_strPhoneIpPrefix + ".xxx");
						_pd.setMessage("\u6b63\u5728\u626b\u63cf " + strIp);
					}
	    		});

		    	boolean bFound = false;
		    	PrintQueueInfo.TYPE type = null;
		    	int iPort = 0;

		    	// Check if host is alive
	    		try
	    		{
	    			InetAddress inet = InetAddress.getByName(strIp);
	    			if ( inet.isReachable(1000) )
	    			{
	    				// Try to discover printer ports
	    				if ( testIpPort(strIp, RAW.DEFAULT_PORT, 3000) )
	    				{
	    					bFound = true;
	    					type = PrintQueueInfo.TYPE.RAW;
	    					iPort = RAW.DEFAULT_PORT;
	    				}
	    				if ( testIpPort(strIp, LPR.DEFAULT_PORT, 3000) )
	    				{
	    					bFound = true;
	    					type = PrintQueueInfo.TYPE.LPR;
	    					iPort = LPR.DEFAULT_PORT;
	    				}
	    				if ( testIpPort(strIp, BJNP.DEFAULT_PORT, 3000) )
	    				{
	    					bFound = true;
	    					type = PrintQueueInfo.TYPE.BJNP;
	    					iPort = BJNP.DEFAULT_PORT;
	    				}
	    				
	    				if ( bFound )
	    				{
			    			// Fill the form with the discovered printer
	    					final PrintQueueInfo.TYPE t = type;
	    					final int port = iPort;
			    			// Form updates must happen on the UI thread; _bDirty is set here
			    			// because these setText calls run later than this thread's break.
			    			runOnUiThread(new Runnable()
			    			{
								@Override
								public void run()
								{
			    					_editIp.setText(strIp);
			    					_editPort.setText("" + port);
			    					SpinnerUtils.selectSpinnerValue(_selectQueueType, t.toString());
			    					_bDirty = true;
			    					afterTextChanged(_editIp.getText());
								}
			    			});

	    					output = "\u53d1\u73b0\u53ef\u7528\u6253\u5370\u673aIP/\u7aef\u53e3\u3002";
	    					// Moves past the found host and skips the increment below, so the next
	    					// scan starts at the following address.
	    					g_lastScanIpOctet++;
			    			break;
	    				}
	    			}
	    		} catch ( Exception e )
	    		{
	    		}

	    		g_lastScanIpOctet++;
	    	}

	    	// After the whole range has been scanned, the next scan starts again at octet 0.
	    	if (g_lastScanIpOctet == 256 )
	    	{
				g_lastScanIpOctet = 0;
	    	}
		}

		return output;
	}

	/**
	 * Renders a test page for pqInfo, sends it if rendering left the job Queued, and returns one
	 * of three messages: successful, render failed, or send failed. Any exception is logged and
	 * leaves the send-failed message.
	 */
	public static String testPrinter(Activity activity, ProgressDialog pd, PrintQueueInfo pqInfo)
	{
		String output = activity.getString(R.string.print_test_send_failed);

		PrintJob job = null;
		try
		{
			// PrintQueueTestPageImpl is passed to both the renderer and sendJob, so the test goes
			// through the same rendering and sending calls as a normal job.
			PrintQueue queue = new PrintQueueTestPageImpl(pqInfo);

			// Create the test page job
			job = new PrintJob(
				"\u6d4b\u8bd5\u9875",
				"",
				"",
				TestPageRenderer.MIME_TYPE
			);
		
			// Render the test page job
			ContentRendererInterface renderer = ContentRendererFactory.getSingleton().createContentRenderer(
				activity,
				null,
				null,
				job.getMimeType(),
				pqInfo
			);

			// Rendering leaves the job in Queued status when it worked; any other status is
			// reported as a render failure without trying to connect.
			renderer.renderJob(activity, queue, job);

			if ( job.getStatus() == PrintJob.STATUS.Queued )
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						pd.setMessage(activity.getString(R.string.print_test_connecting, pqInfo.getHost()));
					}
				});
			
				boolean bOk = PrintQueueUtils.sendJob(queue, job);
				if ( bOk )
				{
					output = activity.getString(R.string.print_test_successful);
				}
			} else
			{
				output = activity.getString(R.string.print_test_render_failed);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "测试打印机失败", e);
		} finally
		{
			// The spool file is deleted whether sending worked or not, so a test does not leave
			// rendered output behind.
			if ( job != null )
			{
				if ( job.getSpoolFile() != null )
				{
					job.getSpoolFile().delete();
				}
			}
		}

		return output;
	}

	/**
	 * Saves the edited entry unless another saved entry has the same equals value, in which case a
	 * toast names that entry and the screen stays open.
	 */
	void saveAndReturn()
	{
		// Copy the form values into the print queue info
		updateSettings();

		// The lookup key is the hash of the fields that decide equality, so two entries with the
		// same settings are found even under different objects.
		int newHashCode = PrintQueueInfo.calculateEqualsValue(_pqInfo).hashCode();
		PrintQueueInfo pqExisting = _settings.getPrintQueueInfoByHashCode(newHashCode);
		// A match counts as a duplicate for a new entry, or when editing and the match's key
		// differs from this entry's own hashCode; a match that is the edited entry itself is
		// allowed.
		if ( pqExisting != null && (_bNew || newHashCode != _pqInfo.hashCode()) )
		{
			// Existing print queue just like this one exists
			String strMsg = getResources().getString(R.string.printer_already_exists, pqExisting.getName());
			Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else
		{
			if ( _bNew )
			{
				_settings.add(_pqInfo);
			} else
			{
				_settings.update(_pqInfo);
			}

			// Save print queue list
			_settings.sortList();
			_settings.saveToSharedPreferences();

			// Return to view printers activity
			Intent i = ManagePrintersActivity.getIntent(this);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Set after super.onDestroy so any scan or test message that arrives later is ignored by
		// the handler.
		_bDestroyed = true;
		if ( _pd != null )
			_pd.dismiss();
	}

	public static boolean requiredFieldValid(TextView view)
	{
		return ( view.getText() != null && view.getText().length() > 0 );
	}

	public static boolean requiredFieldValid(Editable s)
	{
		return ( s != null && s.length() > 0 );
	}

	/**
	 * The argument is not used; the Save button depends on the three required fields and _bDirty.
	 * The queue name is optional even when its field is visible.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		boolean bEnabled =
				_bDirty
			&&	requiredFieldValid(_editName)
			&&	requiredFieldValid(_editIp)
			&&	requiredFieldValid(_editPort);

		_btnSave.setEnabled(bEnabled);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Any change in a watched field marks the form dirty, including text set by code such as
		// the scan filling in a found printer.
		_bDirty = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back reloads the saved settings and drops unsaved form changes; it opens the printer
		// list only if a default printer exists, and otherwise it falls through to the normal Back
		// behaviour.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Return to ManagePrintersActivity
			_settings = PrinterSettings.loadSharedPreferences(this);
			PrintQueueInfo pqDefault = _settings.getDefaultPrintQueueInfo();
			if ( pqDefault != null )
			{
				Intent i = ManagePrintersActivity.getIntent(this);
				startActivity(i);
				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.printer_settings_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean output = false;

		switch (item.getItemId())
		{
			// The help item opens WebHelpActivity; other items go to the default menu handling.
			case R.id.help:
			{
				WebHelpActivity.showAboutActivity(PrinterSettingsActivity.this);
				output = true;
				break;
			}
			default:
			{
				output = super.onOptionsItemSelected(item);
				break;
			}
		}

		return output;
	}
}
