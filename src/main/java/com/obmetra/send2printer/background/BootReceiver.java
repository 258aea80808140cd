/*
 * Starts a send of all queued print jobs when a connectivity-change broadcast arrives and the
 * network counts as usable.
 */
package com.obmetra.send2printer.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {	
	public static final String TAG = BootReceiver.class.getSimpleName();
	
	/**
	 * Usable means connected Wi-Fi, or a connected mobile network of UMTS subtype that is not
	 * roaming. Any other mobile subtype or network type returns false.
	 */
	public static boolean hasNetwork(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity == null)
	        return false;
	    NetworkInfo info = connectivity.getActiveNetworkInfo();
	    if (info == null)
	        return false;
	    int netType = info.getType();
	    int netSubtype = info.getSubtype();
	    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing telephony service returns false, even when Wi-Fi is connected.
	    if (telephony == null)
	        return false;
	    if (netType == ConnectivityManager.TYPE_WIFI) {
	    	return info.isConnected();
	    }
		if (netType == ConnectivityManager.TYPE_MOBILE
		    && netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
		    && !telephony.isNetworkRoaming())
	    {
			return info.isConnected();
	    }
	    return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        	if (hasNetwork(context)) {
        		BackgroundService.actionSendJobs(context, null);
        	}
        }
        else {
            // Any other broadcast is only logged.
            Log.e(TAG, "Received unexpected intent " + intent.toString());        	
        }
	}
}
