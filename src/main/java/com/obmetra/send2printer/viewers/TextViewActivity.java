/*
 * Shows text in a scrolling view, linked to web URLs, taken either from a string extra or from a
 * content or file Uri. onCreate prefers the Uri, reads it as a stream and, for content Uris that
 * cannot be streamed, lists the first row of a provider query. If loading fails, the view shows a
 * failure message instead. The options menu shares whatever text is shown through an ACTION_SEND
 * intent. ProviderImpl looks at a print job's intent and picks which of the two getIntent
 * overloads to use, or none.
 */
package com.obmetra.send2printer.viewers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.send2printer.R;
import com.obmetra.send2printer.ResourceUtils;
import com.obmetra.send2printer.print_queue.PrintQueueInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class TextViewActivity extends Activity
{
    /**
     * Extra keys for the two inputs; onCreate checks the Uri key first, so an intent carrying both
     * shows the Uri's content.
     */
    static final String EXTRA_KEY_CONTENT = "content";
    static final String EXTRA_KEY_URI = "uri";

    /**
     * Set in onCreate and read again by the share menu action, so what is shared is exactly what
     * was displayed.
     */
    TextView _viewContent;
    
    public static Intent getIntent(Context ctx, String strContent)
    {
        Intent i = new Intent(ctx, TextViewActivity.class);
        i.putExtra(EXTRA_KEY_CONTENT, strContent);
        return i;
    }
    
    public static Intent getIntent(Context ctx, Uri uri)
    {
        Intent i = new Intent(ctx, TextViewActivity.class);
        i.putExtra(EXTRA_KEY_URI, uri);
        return i;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.text_view);
        
        String strContent = null;
        
        String strError = null;
        // The Uri takes precedence over the content extra; a string is only used when no Uri extra
        // is present.
        if (getIntent().getParcelableExtra(EXTRA_KEY_URI) != null)
        {
            Uri uri = getIntent().getParcelableExtra(EXTRA_KEY_URI);
            
            String strScheme = uri.getScheme();
            // Content Uris go through the ContentResolver; schemes other than content and file are
            // not read at all and fall through to the failure text below.
            if (strScheme.startsWith("content"))
            {
                InputStream is = null;
                try
                {
                    is = getContentResolver().openInputStream(uri);
                    strContent = new String(ResourceUtils.readFromInputStream(is, -1));
                }
                catch (Exception e)
                {
                    // Only the last error message is kept, and it is used in the fallback text if
                    // nothing could be loaded.
                    strError = e.getMessage(); 
                }
                finally
                {
                    CloseUtils.close(is);
                }
                
                // If the content can't be opened as a stream, query it and
                // show its columns instead.
                if (strContent == null)
                {
                    try
                    {
                        Cursor c = getContentResolver().query(uri, null, null, null, null);
                        // An empty or null cursor leaves strContent null, so the failure message
                        // below is shown instead.
                        if (c != null && c.getCount() > 0)
                        {
                            // Only the first row is listed, as "name: value" pairs separated by
                            // blank lines.
                            c.moveToFirst();
                            StringBuilder buf = new StringBuilder();
                            for (int i = 0; i < c.getColumnCount(); i++)
                            {
                                try
                                {
                                    String strName  = c.getColumnName(i);
                                    String strValue = getColumnValue(c, i);
                                    
                                    buf.append(strName).append(": ");
                                    buf.append(strValue).append("\n\n");
                                }
                                catch (Exception e) {}
                            }
                            strContent = buf.toString();
                            c.close();
                        }
                        else if (c != null)
                            c.close();
                    }
                    catch (Exception e)
                    {
                        strError = e.getMessage(); 
                    }
                }
            }
            else if (strScheme.startsWith("file"))
            {
                InputStream is = null;
                
                try
                {
                    // The scheme-specific part is used as the file path, e.g. "file:/sdcard/a.txt"
                    // gives "/sdcard/a.txt".
                    File f = new File(uri.getSchemeSpecificPart());
                    is = new FileInputStream(f);
                    strContent = ResourceUtils.readAsStringFromInputStream(is);
                }
                catch (Exception e)
                {
                    strError = e.getMessage();
                }
                finally
                {
                    CloseUtils.close(is);
                }
            }
            
            if (strContent == null)
                strContent = "Failed to load " + uri + " because " + strError;
        }
        else if (getIntent().getStringExtra(EXTRA_KEY_CONTENT) != null)
        {
            strContent = getIntent().getStringExtra(EXTRA_KEY_CONTENT);
        }
        
        _viewContent = (TextView)findViewById(R.id.text_view);
        _viewContent.setText(strContent);
        
        // Linkify scans the text already set, so it has to run after setText.
        Linkify.addLinks(_viewContent, Linkify.WEB_URLS);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.text_view_options, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.send_info_to_developer:
            {
                // Shares the displayed text, which may be a failure message rather than the job's
                // content.
                String strContent = _viewContent.getText().toString();
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Send2Printer Text Job Content");
                sendIntent.putExtra(Intent.EXTRA_TEXT, strContent);

                startActivity(sendIntent);
                
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Columns whose names contain "created", "modified" or "date" are read as a long of
     * milliseconds since the epoch and formatted; e.g. "last_modified" with 1000 becomes a date
     * one second after the epoch. If formatting yields null, or the name does not match, the raw
     * string value is used.
     */
    public static String getColumnValue(Cursor c, int i)
    {
        String strValue = null;
        String strName = c.getColumnName(i);
        
        if (strName.contains("created") ||
            strName.contains("modified") ||
            strName.contains("date"))
        {
            Date d = new Date(c.getLong(i));
            strValue = StringUtils.dateTimeToString(d);
        }
        
        if (strValue == null)
        {
            strValue = c.getString(i);
        }
        
        return strValue;
    }
    
    public static class ProviderImpl implements MimeViewerFactory.ProviderInterface
    {
        public Intent createViewer(Context ctx, Intent jobIntent, PrintQueueInfo jobInfo)
        {
            Intent viewIntent = null;
            
            String dataString = jobIntent.getDataString();
            String strType    = jobIntent.getType();
            
            if (strType != null && 
                strType.startsWith("text/") &&
                dataString != null && 
                (dataString.startsWith("content:") ||
                 dataString.startsWith("file:")))
            {
                viewIntent = TextViewActivity.getIntent(ctx, jobIntent.getData());
            }
            else if (dataString != null &&
                     dataString.startsWith("content:"))
            {
                viewIntent = TextViewActivity.getIntent(ctx, jobIntent.getData());
            }
            else if (strType != null &&
                     (strType.equals("text/plain") || strType.equals("text/xml")))
            {
                String strData = jobIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (strData != null &&
                    !strData.startsWith("http:") &&
                    !strData.startsWith("https:"))
                {
                    viewIntent = TextViewActivity.getIntent(ctx, strData);
                }
            }
            
            return viewIntent;
        }
    }
}
