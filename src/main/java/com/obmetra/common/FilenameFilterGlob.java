/*
 * Accepts file names that match any of several glob patterns, where '?' matches one character and
 * '*' matches any run, with optional case-insensitivity; accept tries each pattern in turn through
 * the recursive static match.
 */
package com.obmetra.common;

import java.io.File;
import java.io.FilenameFilter;

/** glob ('*' and '?') filename filter, optionally case insensitive */
public class FilenameFilterGlob implements FilenameFilter {
	protected String[] m_strPattern;
	protected boolean m_bCaseSensitive = true;
	
	public FilenameFilterGlob(String strPattern) { m_strPattern = new String[]{strPattern}; }
	/**
	 * Cloning keeps later changes to the caller's array from altering this filter.
	 */
	public FilenameFilterGlob(String[] strPattern) { m_strPattern = strPattern.clone(); }

	public void setCaseSensitivity(boolean bCaseSensitive) { m_bCaseSensitive = bCaseSensitive; }
	
    public static boolean match(String name, String pattern, boolean bCaseSensitive) {
        int sl=name.length();
        int pl=pattern.length();
        int pos;
        
        if (bCaseSensitive) {
	        // Advances over the longest prefix where each pattern char is '?' or equals the name
	        // char.
	        for (pos=0; pos < sl
	                    && pos < pl
	                    && (pattern.charAt(pos) == '?'
	                        || pattern.charAt(pos) == name.charAt(pos))
	                    ; pos++);
        } else {
	        for (pos=0; pos < sl
	                    && pos < pl
	                    && (pattern.charAt(pos) == '?'
	                        || Character.toUpperCase(pattern.charAt(pos)) == Character.toUpperCase(name.charAt(pos)))
	                    ; pos++);
        }
        
        // If the pattern is used up, the name must be too; otherwise the stop char must be '*',
        // which either matches nothing or eats one name char and retries, e.g. "abc" against "a*c"
        // stops at '*', fails "bc" vs "c", then succeeds via "c" vs "*c".
        return (pos == pl ?
                   (pos == sl) :
                   (pattern.charAt(pos) == '*'
                        && (match(name.substring(pos), pattern.substring(pos+1), bCaseSensitive) ||
                            (pos<sl && match(name.substring(pos+1), pattern.substring(pos), bCaseSensitive)))));
    }
    
	public boolean accept(File dir, String name) {
		for (int i=0; i<m_strPattern.length; i++) {
			if (match(name, m_strPattern[i], m_bCaseSensitive))
				return true;
		}
		
		// An empty pattern array rejects every name.
		return false;
	}
}
