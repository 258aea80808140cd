/*
 * Fixed switches: the trial never ends and debug mode is always on.
 */
package com.obmetra.send2printer;

public class AppLimits {

	
	public static boolean isTrialOver() {
		return false;
	}
	
	public static boolean isDebugMode() {
		return true;
	}
}
