/*
 * Three toggle buttons drive the inherited flashLightManager: on, off or flashing. Each click asks
 * the manager for the new mode and then re-reads its state, so the toggles show what the manager
 * reports rather than what was tapped. The same sync runs once after the views are bound.
 */
package com.dalbedor.frontline.activities;

import android.view.View;
import android.widget.ToggleButton;

import com.dalbedor.frontline.FlashlightManager;
import com.dalbedor.frontline.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.flashlight_activity)
public class FlashlightActivity extends BaseActivity {

	@ViewById
	ToggleButton btnFlashlightOn;

	@ViewById
	ToggleButton btnFlashlightOff;

	@ViewById
	ToggleButton btnFlashlightFlashing;

	@Click(R.id.btynBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	/**
	 * A ToggleButton flips its own checked state when tapped. The sync that follows resets it, so
	 * tapping the already-checked On toggle leaves it checked while the state stays ON.
	 */
	@Click(R.id.btnFlashlightOn)
	protected void btnFlashlightOnClicked() {
		flashLightManager.turnOn();
		onFlashlightStateChanged();
	}

	@Click(R.id.btnFlashlightOff)
	protected void btnFlashlightOfffClicked() {
		flashLightManager.turnOff();
		onFlashlightStateChanged();
	}

	@Click(R.id.btnFlashlightFlashing)
	protected void btnFlashlightFlashingClicked() {
		flashLightManager.turnFlashingOn();
		onFlashlightStateChanged();
	}

	/**
	 * Called from each click handler and once after the views are bound.
	 */
	@AfterViews
	protected void onFlashlightStateChanged() {
		int state = flashLightManager.getState();

		// STATE_OFF checks only Off, STATE_ON only On, STATE_FLASHING only Flashing; any other
		// value leaves the toggles untouched.
		if (state == FlashlightManager.STATE_OFF) {
			btnFlashlightOn.setChecked(false);
			btnFlashlightOff.setChecked(true);
			btnFlashlightFlashing.setChecked(false);

		} else if (state == FlashlightManager.STATE_ON) {
			btnFlashlightOn.setChecked(true);
			btnFlashlightOff.setChecked(false);
			btnFlashlightFlashing.setChecked(false);

		} else if (state == FlashlightManager.STATE_FLASHING) {
			btnFlashlightOn.setChecked(false);
			btnFlashlightOff.setChecked(false);
			btnFlashlightFlashing.setChecked(true);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
