package com.obmetra.common;

import java.io.IOException;
import java.util.logging.Level;

/** 
 * A version of "exec" that collects standard out and std error while not
 * deadlocking the parent process.
 */
public class GoodExec {
	/**
	 * Stays -1 if the process could not be started or waitFor was interrupted.
	 */
	int m_iExitVal = -1;
	String m_stderr = null;
	String m_stdout = null;
	
	/** nulls out the log for the last execution (and saves memory while we are at it) */
	public void discard() {
		m_iExitVal = -1;
		m_stderr = null;
		m_stdout = null;
	}
	
	/** executes a command, waits for it to exit and collects its stdout and stderr
	 * 
	 * @param cmd the command to run
	 * @return the exit code
	 */
	public int exec(String cmd) {
		StringBuffer stderr = new StringBuffer();
		StringBuffer stdout = new StringBuffer();
		
		discard();
		
		try {
            // on windows, run the command through the command interpreter
            String osName = System.getProperty("os.name");
            LogUtils.getLogger().finest("osName = " + osName);
            
            String systemCmd;
            // Windows 9x uses command.com and later Windows uses cmd.exe; /C runs the command and
            // exits, so shell built-ins and redirection work.
            if ( osName.startsWith("Windows 9") )
                systemCmd = "command.com /C " + cmd;
            else if ( osName.startsWith("Windows") )
                systemCmd = "cmd.exe /C " + cmd;
            else
                systemCmd = cmd;
            LogUtils.getLogger().finest("systemCmd = " + systemCmd);
        
			Runtime rt = Runtime.getRuntime();
			// Runtime.exec(String) splits the command on whitespace and ignores quotes.
			Process proc = rt.exec(systemCmd);
			
            // any error message?
            StreamGobbler errorGobbler = new StreamGobbler("stderr", proc.getErrorStream(), stderr);

            // any output?
            StreamGobbler outputGobbler = new StreamGobbler("stdout", proc.getInputStream(), stdout);
                
            // kick off stderr and stdout readers
            errorGobbler.start();
            outputGobbler.start();
                
            // wait for the exit code and the readers
            try {
				m_iExitVal = proc.waitFor();
			} catch (Exception e) {}
			try { errorGobbler.join(1000); } catch (Exception e) {}
			try { outputGobbler.join(1000); } catch (Exception e) {}
				
            // Each gobbler holds its own lock for all of run(), so this waits for a reader that is
            // still running, even after join timed out.
            synchronized (errorGobbler) {
                LogUtils.getLogger().finest("errorGobbler done");
            }
	            
            synchronized (outputGobbler) {
                LogUtils.getLogger().finest("outputGobbler done");
            }
		} catch (IOException e) {
			LogUtils.getLogger().log(Level.SEVERE, "exec exceptioned", e);
		}
		
		// Whatever was collected is kept, even when exec failed.
		m_stderr = stderr.toString();
		m_stdout = stdout.toString();
		
		return m_iExitVal;
	}
	public int getExitCode() { return m_iExitVal; }
	public String getStderr() { return m_stderr; }
	public String getStdout() { return m_stdout; }
}
