/*
 * PIN-entry screen. It passes the expected PIN and the duress PIN from its extras to the
 * number-pad fragment, then finishes with a result code that says which one was entered. When the
 * shouldHideBackButton extra is present, the back press is swallowed and both on-screen buttons
 * are hidden.
 */
package com.dalbedor.frontline.activities;

import android.view.View;
import android.widget.Button;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.fragments.NumberPadFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.cancel_alert_activity)
public class CancelAlertActivity extends BaseActivity {

	public static final String CORRECT_PIN_EXTRA = "pin";
	public static final String DURESS_PIN_EXTRA = "duress_pin";
	public static final String SHOULD_HIDE_BACK_BUTTON = "shouldHideBackButton";
	
	/**
	 * Two separate codes let the caller tell a duress entry from a correct one. Neither code
	 * equals RESULT_OK.
	 */
	public static final int RESULT_CODE_CORRECT_PIN = 11129101;
	public static final int RESULT_CODE_DURESS_PIN = 11129102;
	
	private boolean shouldHideBackButton = false;
	
	@Extra(CORRECT_PIN_EXTRA)
	String correctPin;
	@Extra(DURESS_PIN_EXTRA)
	String duressPin;
	
	@ViewById
	Button btnBack;
	
	@ViewById
	Button buttonCancel;

	@Override
	public void onBackPressed() {
		if(!shouldHideBackButton)
			super.onBackPressed();
	}
	

	@AfterViews
	protected void hideBackButtonIfNecessary(){
		
		// Only the presence of the extra matters, not its value.
		shouldHideBackButton = getIntent().hasExtra(SHOULD_HIDE_BACK_BUTTON);
		
		if(shouldHideBackButton){
			btnBack.setVisibility(View.GONE);
			// The cancel button is made invisible, not gone, so its space stays in the layout.
			buttonCancel.setVisibility(View.INVISIBLE);
		}else{
			btnBack.setVisibility(View.VISIBLE);
			buttonCancel.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	@AfterViews
	protected void afterViews(){
		NumberPadFragment pinNumberPad = (NumberPadFragment)this.getSupportFragmentManager().findFragmentById(R.id.number_pad);
		
		// The PINs are passed only when both extras are present. Otherwise the fragment is given
		// neither.
		if(correctPin != null && duressPin != null){
			pinNumberPad.setCorrectPin(correctPin);
			pinNumberPad.setDuressPin(duressPin);
		}
		
		pinNumberPad.setPinListener(new PinListener());
		
	}
	
	private class PinListener implements NumberPadFragment.PinEnteredListener{

		@Override
		public void onPinEntered(boolean isDuress) {
			if(isDuress) 
				CancelAlertActivity.this.setResult(RESULT_CODE_DURESS_PIN);
			else
				CancelAlertActivity.this.setResult(RESULT_CODE_CORRECT_PIN);
			
			CancelAlertActivity.this.finish();
		}
		
		
		
	}

}
