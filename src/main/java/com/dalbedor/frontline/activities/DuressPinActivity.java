package com.dalbedor.frontline.activities;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.fragments.NumberPadFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Shown over the login screen after a duress logout; only the user's PIN closes it.
 */
@EActivity(R.layout.duress_pin_activity)
public class DuressPinActivity extends BaseActivity {

	@Override
	public void onBackPressed() {
	}

	@AfterViews
	protected void afterViews() {
		NumberPadFragment pinNumberPad = (NumberPadFragment) getSupportFragmentManager().findFragmentById(R.id.number_pad);
		pinNumberPad.setPinListener(new NumberPadFragment.PinEnteredListener() {

			@Override
			public void onPinEntered(boolean isDuress) {
				finish();
			}
		});
	}
}
