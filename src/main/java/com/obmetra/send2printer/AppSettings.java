/*
 * Holds three boolean print options in memory, backed by Android shared preferences. The
 * constructor reads all three at once, the setters change only the in-memory fields, and nothing
 * reaches storage until saveToSharedPreferences writes all three back together. Callers therefore
 * edit through the setters and then save. A static helper reports the installed version name.
 */
package com.obmetra.send2printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Handles loading and saving app settings in shared preferences.
 */
public class AppSettings {

	public static final String SHARED_PREFS_NAME = "SharedPrefs";
    public static final String TAG = AppSettings.class.getSimpleName();
    
    private static final String KEY_SCALE_IMAGES_TO_FIT_PAPER = "scaleImagesToFitPaper";
    private static final String KEY_REMOVE_BACKGROUND_IN_COPIER_MODE = "removeBackgroundInCopierMode";
    private static final String KEY_PREVIEW_BEFORE_PRINTING = "previewBeforePrinting";

    /**
     * Returned by getVersionNumber when the package manager cannot find this package.
     */
    static final String UNKNOWN_VERSION = "?";
	
    /**
     * Source for reloadSettings and target for saveToSharedPreferences; set once in the
     * constructor.
     */
    SharedPreferences _prefs;
    
    boolean _bScaleImagesToFitPaper;
    boolean _bRemoveBackgroundInCopierMode;
    boolean _bPreviewBeforePrinting;
    
    AppSettings(SharedPreferences prefs) {
    	_prefs = prefs;
    	reloadSettings();
    }
    
    public void reloadSettings() {
        _bScaleImagesToFitPaper = _prefs.getBoolean(KEY_SCALE_IMAGES_TO_FIT_PAPER,false);
        // Unlike the other two options, background removal defaults to on when nothing has been
        // stored yet.
        _bRemoveBackgroundInCopierMode = _prefs.getBoolean(KEY_REMOVE_BACKGROUND_IN_COPIER_MODE,true);
        _bPreviewBeforePrinting = _prefs.getBoolean(KEY_PREVIEW_BEFORE_PRINTING,false);
    }
    
    /** grab shared prefs from context */
    static public AppSettings loadSharedPreferences(Context context) {
    	// The preferences file is named after this class's simple name and is private to the app.
    	SharedPreferences prefs = context.getSharedPreferences(AppSettings.class.getSimpleName(), Context.MODE_PRIVATE);
    	AppSettings output = new AppSettings(prefs);
    	
    	return output; 
    }
	
    /** save changes */
    public void saveToSharedPreferences() {
        SharedPreferences.Editor prefsEdit = _prefs.edit();

        prefsEdit.putBoolean(KEY_SCALE_IMAGES_TO_FIT_PAPER, _bScaleImagesToFitPaper);
        prefsEdit.putBoolean(KEY_REMOVE_BACKGROUND_IN_COPIER_MODE, _bRemoveBackgroundInCopierMode);
        prefsEdit.putBoolean(KEY_PREVIEW_BEFORE_PRINTING, _bPreviewBeforePrinting);

        // commit writes synchronously, so the values are stored before this method returns.
        prefsEdit.commit();    	
    }    
    
    public boolean getScaleImagesToFitPaper() {
    	return _bScaleImagesToFitPaper;
    }
    
    public void setScaleImagesToFitPaper(boolean value) {
    	_bScaleImagesToFitPaper = value;
    }

    public boolean getRemoveBackgroundInCopierMode() {
    	return _bRemoveBackgroundInCopierMode;
    }
    
    public void setRemoveBackgroundInCopierMode(boolean value) {
    	_bRemoveBackgroundInCopierMode = value;
    }
    
    public boolean getPreviewBeforePrinting() {
    	return _bPreviewBeforePrinting;
    }

    public void setPreviewBeforePrinting(boolean value) {
    	_bPreviewBeforePrinting = value;
    }

    
    /** Retrieve version number of application. */
	public static String getVersionNumber(Context context){
		String version = UNKNOWN_VERSION;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe){
			Log.e(TAG,"Package name not found",nnfe);
		}
		return version;
	}	
}
