/*
 * Drains one process stream line by line on its own thread, appending each line plus the platform
 * line separator to a shared StringBuffer and logging lines at FINEST. GoodExec starts one per
 * stream so the child never blocks on a full pipe, then synchronizes on each gobbler, which waits
 * while its run still holds the lock.
 */
package com.obmetra.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

class StreamGobbler extends Thread
{
    public static boolean g_bDebug = false;
    
    String type;
    InputStream is;
    StringBuffer output;
    
    StreamGobbler(String type, InputStream is, StringBuffer output)
    {
        this.type = type;
        this.is = is;
        this.output = output;
    }
    
    public void run()
    {
        // Holding this monitor for all of run lets a caller that synchronizes on the gobbler wait
        // until reading ends.
        synchronized (this) {
            LogUtils.getLogger().finest(type + " starting");
            
            String EOL = System.getProperty("line.separator");
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                while ( (line = br.readLine()) != null) {
                    if (LogUtils.getLogger().isLoggable(Level.FINEST)) {
                        LogUtils.getLogger().finest(type + ">" + line);
                    }
                    
                    // With a null buffer, lines are only logged and then dropped.
                    if (output != null) {
                        output.append(line);
                        output.append(EOL);
                    }
                }
            } catch (IOException ioe)
            {
            	LogUtils.getLogger().log(Level.SEVERE, "exceptioned", ioe);  
            } finally
            {
                // The stream goes to CloseUtils.close whether reading ended normally or failed.
                CloseUtils.close(is);
            }
            
            LogUtils.getLogger().finest(type + " stopping");
        }
    }
}
