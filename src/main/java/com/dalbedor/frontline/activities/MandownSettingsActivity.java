/*
 * Shows the man-down sensitivity and non-movement settings on two seek bars and saves them to the
 * man-down preferences file. Values load in onResume and save in onPause, so leaving the screen
 * keeps whatever is shown. The non-movement bar is zero-based while the stored value is in minutes
 * starting at 1, so a stored 5 sets progress 4, and progress 4 saves 5.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbedor.frontline.Mandown;
import com.dalbedor.frontline.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mandown_settings)
public class MandownSettingsActivity extends BaseActivity {
	
	/**
	 * The editor is created in loadSettings and used in saveSettings; onResume always comes before
	 * onPause, so it exists by the time settings are saved.
	 */
	private SharedPreferences mandownPref;
	private SharedPreferences.Editor editor;
	
	@ViewById(R.id.non_movement_seek_bar)
	SeekBar nonMovementSeekBar;
	
	@ViewById(R.id.shake_strength_text_view)
	TextView sensitivityTextView;
	
	@ViewById(R.id.sensitivity_seek_bar)
	SeekBar sensitivitySeekBar;
	
	@ViewById(R.id.minutes_non_movement_text_view)
	TextView nonMovementTextView;
	
	@SeekBarProgressChange (R.id.sensitivity_seek_bar)
	void onProgress(int progress) {
		sensitivityTextView.setText(String.valueOf(progress));
	}
	
	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}
	
	@SeekBarProgressChange (R.id.non_movement_seek_bar)
	void onNonMovementProgress(int progress) {
		nonMovementTextView.setText(String.valueOf(progress + 1));
	}

	@Click(R.id.btnReset)
	protected void btnResetOnClick(View v) {
		sensitivitySeekBar.setProgress(Mandown.DEFAULT_SENSITIVITY);
		sensitivityTextView.setText(String.valueOf(Mandown.DEFAULT_SENSITIVITY));
		
		nonMovementSeekBar.setProgress(0);
		// This text is set after setProgress, so it replaces the text the progress listener just
		// wrote.
		nonMovementTextView.setText(String.valueOf(Mandown.DEFAULT_NON_MOVEMENT));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		loadSettings();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		saveSettings();
	}	
	
	/**
	 * The editor is kept open here and applied later in saveSettings, which is why the lint
	 * warning is suppressed.
	 */
	@SuppressLint("CommitPrefEdits") 
	private void loadSettings() {
		mandownPref = getSharedPreferences(Mandown.MANDOWN_PREFERENCES_FILE, MODE_PRIVATE);
		editor = mandownPref.edit();
		
		// If nothing is saved yet, the defaults are used.
		final int nonMovement = mandownPref.getInt("minutes", Mandown.DEFAULT_NON_MOVEMENT);
		nonMovementSeekBar.setProgress(nonMovement - 1);
		nonMovementTextView.setText(String.valueOf(nonMovement));
		
		final int sensitivity = mandownPref.getInt("sensitivity", Mandown.DEFAULT_SENSITIVITY);
		sensitivitySeekBar.setProgress(sensitivity);
		sensitivityTextView.setText(String.valueOf(sensitivity));
	}
	
	private void saveSettings() {
		editor.putInt("sensitivity", sensitivitySeekBar.getProgress());
		editor.putInt("minutes", nonMovementSeekBar.getProgress() + 1);
		editor.apply();
	}
	
}
