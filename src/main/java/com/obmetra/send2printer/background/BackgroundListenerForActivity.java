/*
 * Lets the activity learn whether a background send pass succeeded.
 */
package com.obmetra.send2printer.background;

public interface BackgroundListenerForActivity {
	public void serviceSendDone(boolean bOk);
}
