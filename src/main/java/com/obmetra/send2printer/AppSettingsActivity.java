/*
 * Settings screen that shows the three AppSettings options as checkboxes. onCreate loads the
 * settings and fills each box from them, and each checkbox listener writes its new state only to
 * the in-memory AppSettings. onPause saves those values. The options menu opens help, and the flag
 * set there tells the next onPause to keep this screen instead of returning to MainActivity.
 */
package com.obmetra.send2printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

public class AppSettingsActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = AppSettingsActivity.class.getSimpleName();
	
	
	AppSettings _settings;
	CheckBox _chkScaleImageToFitPaper;
	CheckBox _chkRemoveBackgroundInCopierMode;
	CheckBox _chkPreviewBeforePrinting;
	/** set when help is chosen, so the pause that follows keeps this screen */
	boolean _bHelpShown;
	
    public static Intent getIntent(Context context) {
        Intent i = new Intent(context, AppSettingsActivity.class);
        return i;
    }
   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.app_settings);

		// Works only after the feature was requested and the content view set.
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		// Changes made here reach storage only through saveToSharedPreferences in onPause.
		_settings = AppSettings.loadSharedPreferences(this);

		_chkScaleImageToFitPaper = (CheckBox)findViewById(R.id.scale_image_to_fit_paper);
		_chkRemoveBackgroundInCopierMode = (CheckBox)findViewById(R.id.remove_background_in_copier_mode);
		_chkPreviewBeforePrinting = (CheckBox)findViewById(R.id.preview_before_printing);
		
		// Each box is filled before its listener is attached, so setting the start state does not
		// call a setter.
		_chkScaleImageToFitPaper.setChecked(_settings.getScaleImagesToFitPaper());
		_chkScaleImageToFitPaper.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_settings.setScaleImagesToFitPaper(_chkScaleImageToFitPaper.isChecked());
			}
		});
		
		_chkRemoveBackgroundInCopierMode.setChecked(_settings.getRemoveBackgroundInCopierMode());
		_chkRemoveBackgroundInCopierMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_settings.setRemoveBackgroundInCopierMode(_chkRemoveBackgroundInCopierMode.isChecked());
			}
		});
		
		_chkPreviewBeforePrinting.setChecked(_settings.getPreviewBeforePrinting());
		_chkPreviewBeforePrinting.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_settings.setPreviewBeforePrinting(_chkPreviewBeforePrinting.isChecked());
			}
		});

	}

	
	/**
	 * onPause is the only save point, so edits persist however the screen is left. The screen then
	 * goes back to MainActivity and closes itself, so it never stays on the back stack, except
	 * under the help screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_settings.saveToSharedPreferences();
		// The help screen opens on top of this one, which stays to come back to.
		if (_bHelpShown) {
			_bHelpShown = false;
			return;
		}
		
        // Passing null as the second argument to MainActivity's intent factory.
        Intent i = MainActivity.createIntent(this, null);
        startActivity(i);

		finish();
		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_settings_options, menu);
        
        // Returning true makes the menu appear.
        return true;
    }

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.help:
            	// Must be set before the help screen starts, since starting it triggers this
            	// screen's onPause.
            	_bHelpShown = true;
            	WebHelpActivity.showAboutActivity(this);
            	return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
