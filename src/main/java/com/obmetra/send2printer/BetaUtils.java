/*
 * Beta gate for the app; betaCheck ignores its context and returns true.
 */
package com.obmetra.send2printer;

import android.content.Context;

public class BetaUtils {
    
	/** always passes */
    public static boolean betaCheck(Context context) {
        boolean output = true;
        
        return output;
    }

}
