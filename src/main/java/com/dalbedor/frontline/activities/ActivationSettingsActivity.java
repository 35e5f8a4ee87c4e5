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

		// 0 = shake to activate
		switch (activationMethod) {
		case 0:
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

	public void onRadioButtonClicked(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.btnShakeToActivate:
				settingsManager.setActivationMethod(0);
				addOrRemoveShakeListener(0);
				break;

			default:
				break;
			}
		}
	}

	private void setupSpinnerMinMaxValues() {
		int currentShakeLength = settingsManager.getShakeLength();

		float currentShakeStrength = settingsManager.getShakeStrength();

		int currentVideoLength = settingsManager.getVideoLength();

		int currentVideoCount = settingsManager.getVideoCount();

		minShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				1));
		maxShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				10));

		minShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				0));
		maxShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				100));

		minVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				5));
		maxVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%d",
				30));

		minVideoCountLabel.setText(String.format(Locale.ENGLISH, "%d",
				1));
		maxVideoCountLabel.setText(String.format(Locale.ENGLISH, "%d",
				10));

		// seek bars start at zero, so their range is max - min
		shakeLengthSeekbar.setMax(10 - 1);
		shakeStrengthSeekbar.setMax(100);
		videoLengthSeekbar.setMax(30 - 5);
		videoCountSeekbar.setMax(10 - 1);

		currentShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeLength), settingsManager.getShakeLength()));

		currentShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeStrength), Math.round(settingsManager.getShakeStrength() * 100)));

		currentVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoLength), settingsManager.getVideoLength()));

		currentVideoCountLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoCount), settingsManager.getVideoCount()));

		shakeLengthSeekbar.setProgress(currentShakeLength - 1);
		shakeStrengthSeekbar.setProgress(Math.round((currentShakeStrength - 0.0f) * 100));
		videoLengthSeekbar.setProgress(currentVideoLength - 5);
		videoCountSeekbar.setProgress(currentVideoCount - 1);

		heartbeatCheckbox.setChecked(settingsManager.getHeartbeat());
	}

	@SuppressWarnings("UnusedDeclaration")
	@SeekBarProgressChange(R.id.seekbarShakeStrendth)
	protected void onShakeStrengthProgress(int progress) {
		settingsManager.setShakeStrength(((float) (0.0f + progress)) * .01f);
		currentShakeStrengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeStrength), Math.round(100 * settingsManager.getShakeStrength())));
	}

	@SeekBarProgressChange(R.id.seekbarShakeLength)
	void onShakeLengthhProgress(int progress) {
		settingsManager.setShakeLength(1 + progress);
		currentShakeLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.shakeLength), settingsManager.getShakeLength()));
	}

	@SeekBarProgressChange(R.id.seekbarVideoLength)
	void onVideoLengthProgress(int progress) {
		settingsManager.setVideoLength(5 + progress);
		currentVideoLengthLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoLength), settingsManager.getVideoLength()));
	}

	@SeekBarProgressChange(R.id.seekbarVideoCount)
	void onVideoCountProgress(int progress) {
		settingsManager.setVideoCount(1 + progress);
		currentVideoCountLabel.setText(String.format(Locale.ENGLISH, "%s: %d",
				getString(R.string.videoCount), settingsManager.getVideoCount()));
	}

	@CheckedChange(R.id.checkboxHeartbeat)
	void onHeartbeatChanged(CompoundButton button, Boolean newState) {
		settingsManager.setHeartbeat(newState);
	}
}
