/*
 * Settings screen for shake activation, shake length, shake strength, recorded video length, video
 * count and a heartbeat flag, all read from and written straight to the injected SettingsManager.
 * Each onResume re-selects the activation radio button and refills the seek bars and labels from
 * the stored values. After that, every seek bar move or checkbox change is written back at once
 * and its label is refreshed, so there is no separate save step. Seek bars start at zero, so the
 * setup code subtracts each setting's minimum from the stored value and the handlers add it back
 * to the progress.
 */
package com.dalbedor.frontline.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager;

import java.util.Locale;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_activation_settings)
public class ActivationSettingsActivity extends BaseActivity {
	@ViewById(R.id.shakeStrengthCurrentValue)
	TextView currentShakeStrengthLabel;
	@ViewById(R.id.shakelengthCurrentValue)
	TextView currentShakeLengthLabel;
	@ViewById(R.id.videoLengthCurrentValue)
	TextView currentVideoLengthLabel;
	@ViewById(R.id.videoCountCurrentValue)
	TextView currentVideoCountLabel;
	@ViewById(R.id.activationRadioGroup)
	RadioGroup activationRadioGroup;

	@Bean
	SettingsManager settingsManager;

	@ViewById(R.id.seekbarShakeLength)
	SeekBar shakeLengthSeekbar;
	@ViewById(R.id.seekbarShakeStrendth)
	SeekBar shakeStrengthSeekbar;
	@ViewById(R.id.seekbarVideoCount)
	SeekBar videoCountSeekbar;
	@ViewById(R.id.seekbarVideoLength)
	SeekBar videoLengthSeekbar;

	@ViewById(R.id.minShakeStrength)
	TextView minShakeStrengthLabel;
	@ViewById(R.id.maxShakeStrength)
	TextView maxShakeStrengthLabel;
	@ViewById(R.id.minShakeLength)
	TextView minShakeLengthLabel;
	@ViewById(R.id.maxShakeLength)
	TextView maxShakeLengthLabel;
	@ViewById(R.id.maxVideoLength)
	TextView maxVideoLengthLabel;
	@ViewById(R.id.minVideoLength)
	TextView minVideoLengthLabel;
	@ViewById(R.id.minVideoCount)
	TextView minVideoCountLabel;
	@ViewById(R.id.maxVideoCount)
	TextView maxVideoCountLabel;

	@ViewById(R.id.checkboxHeartbeat)
	CheckBox heartbeatCheckbox;

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		int activationMethod = settingsManager.getActivationMethod();

		// Both branches select the shake button, so shake-to-activate is shown as checked whatever
		// method is stored.
		switch (activationMethod) {
		case SettingsManager.SHAKE_TO_ACTIVATE:
			activationRadioGroup.check(R.id.btnShakeToActivate);
			break;

		default:
			activationRadioGroup.check(R.id.btnShakeToActivate);
			break;
		}

		setupSpinnerMinMaxValues();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only the shake button is handled, and a null view or any other id changes nothing. The
	 * method is stored in settings before addOrRemoveShakeListener is called with it.
	 */
	public void onRadioButtonClicked(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.btnShakeToActivate:
				settingsManager.setActivationMethod(SettingsManager.SHAKE_TO_ACTIVATE);
				addOrRemoveShakeListener(SettingsManager.SHAKE_TO_ACTIVATE);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Fills the min and max labels from SettingsManager constants, except shake strength, which is
	 * labelled with a fixed 0 to 100. It then sets each bar's max before its progress, because
	 * setProgress clamps to the current max and would cut off a stored value above the bar's old
	 * range.
	 */
	private void setupSpinnerMinMaxValues() {
		int currentShakeLength = settingsManager.getShakeLength();

		float currentShakeStrength = settingsManager.getShakeStrength();

		int currentVideoLength = settingsManager.getVideoLength();

		int currentVideoCount = settingsManager.getVideoCount();

		minShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MIN_SHAKE_LENGTH));
		maxShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MAX_SHAKE_LENGTH));

		minShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				0));
		maxShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				100));

		minVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MIN_VIDEO_LENGTH));
		maxVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MAX_VIDEO_LENGTH));

		minVideoCountLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MIN_VIDEO_COUNT));
		maxVideoCountLabel.setText(String.format(Locale.ENGLISH, "%d",
				SettingsManager.MAX_VIDEO_COUNT));

		// seek bars start at zero, so their range is max - min
		shakeLengthSeekbar.setMax(SettingsManager.MAX_SHAKE_LENGTH - SettingsManager.MIN_SHAKE_LENGTH);
		// Shake strength is a float that the labels show multiplied by 100 and rounded, so a
		// stored 0.35 shows as 35 on a bar running to 100.
		shakeStrengthSeekbar.setMax(100);
		videoLengthSeekbar.setMax(SettingsManager.MAX_VIDEO_LENGTH - SettingsManager.MIN_VIDEO_LENGTH);
		videoCountSeekbar.setMax(SettingsManager.MAX_VIDEO_COUNT - SettingsManager.MIN_VIDEO_COUNT);

		currentShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeLength), settingsManager.getShakeLength()));

		currentShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeStrength), Math.round(settingsManager.getShakeStrength() * 100)));

		currentVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoLength), settingsManager.getVideoLength()));

		currentVideoCountLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoCount), settingsManager.getVideoCount()));

		// When the value changes, setProgress can fire the @SeekBarProgressChange handlers below,
		// which write the mapped value back into settingsManager and rewrite the current-value
		// labels.
		shakeLengthSeekbar.setProgress(currentShakeLength - SettingsManager.MIN_SHAKE_LENGTH);
		shakeStrengthSeekbar.setProgress(Math.round((currentShakeStrength - SettingsManager.MIN_SHAKE_STRENGTH) * 100));
		videoLengthSeekbar.setProgress(currentVideoLength - SettingsManager.MIN_VIDEO_LENGTH);
		videoCountSeekbar.setProgress(currentVideoCount - SettingsManager.MIN_VIDEO_COUNT);

		// setChecked can fire onHeartbeatChanged, which stores the same state back.
		heartbeatCheckbox.setChecked(settingsManager.getHeartbeat());
	}

	@SuppressWarnings("UnusedDeclaration")
	@SeekBarProgressChange(R.id.seekbarShakeStrendth)
	protected void onShakeStrengthProgress(int progress) {
		// The progress is offset by MIN_SHAKE_STRENGTH and scaled by 0.01. The label then shows
		// the stored strength times 100, rounded back to a whole number.
		settingsManager.setShakeStrength((SettingsManager.MIN_SHAKE_STRENGTH + progress) * .01f);
		currentShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeStrength), Math.round(100 * settingsManager.getShakeStrength())));
	}

	@SeekBarProgressChange(R.id.seekbarShakeLength)
	void onShakeLengthhProgress(int progress) {
		// If MIN_SHAKE_LENGTH were 2 and MAX_SHAKE_LENGTH 10, the bar would run from 0 to 8, and
		// progress 3 would store 5. The label shows the value read back from settingsManager, not
		// the raw progress.
		settingsManager.setShakeLength(SettingsManager.MIN_SHAKE_LENGTH + progress);
		currentShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeLength), settingsManager.getShakeLength()));
	}

	@SeekBarProgressChange(R.id.seekbarVideoLength)
	void onVideoLengthProgress(int progress) {
		// The same offset mapping as shake length: the stored length is MIN_VIDEO_LENGTH plus the
		// bar position.
		settingsManager.setVideoLength(SettingsManager.MIN_VIDEO_LENGTH + progress);
		currentVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoLength), settingsManager.getVideoLength()));
	}

	@SeekBarProgressChange(R.id.seekbarVideoCount)
	void onVideoCountProgress(int progress) {
		// The stored count is MIN_VIDEO_COUNT plus the bar position, so progress 0 always means
		// the minimum count.
		settingsManager.setVideoCount(SettingsManager.MIN_VIDEO_COUNT + progress);
		currentVideoCountLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoCount), settingsManager.getVideoCount()));
	}

	@CheckedChange(R.id.checkboxHeartbeat)
	void onHeartbeatChanged(CompoundButton button, Boolean newState) {
		settingsManager.setHeartbeat(newState);
	}
}
