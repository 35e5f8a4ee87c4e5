/*
 * Configures a login dialog so the soft keyboard is visible when it opens and the password field
 * masks its input.
 */
package com.dalbedor.frontline.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalbedor.frontline.R;

import org.androidannotations.annotations.EFragment;

@EFragment
public class LoginDialogFragment extends SimpleDialogFragment  {

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The dialog layout must contain passwordField. This runs on every resume, so the masking
		// is reapplied each time the dialog returns.
		EditText passwordField = (EditText)getDialog().findViewById(R.id.passwordField);
		setupPasswordField(passwordField);
	}
	
	/**
	 * Sets the default typeface and then masks typed characters with PasswordTransformationMethod.
	 */
	public void setupPasswordField(EditText passwordField) {
		passwordField.setTypeface(Typeface.DEFAULT);
    	passwordField.setTransformationMethod(new PasswordTransformationMethod());
	}
}
