/*
 * Shows the final fullscreen inactivity notice with the second-level threshold in minutes. Its
 * main button reports "cancel-inactivity" to the server, removes the fragment and forwards the
 * click to the listener, with no timer involved.
 */
package com.dalbedor.frontline.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.entities.UserData;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.frontline_inactivity_2)
public class InactivityFragment2 extends BaseNotificationFragment {

	@Bean
	UserManager userManager;

	@App
	FrontLineApplication application;

	@ViewById
	TextView minutesField;

	@ViewById
	TextView buttonMain;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// set background color
		View rootView = view.findViewById(R.id.root);
		Drawable background = rootView.getBackground();
		// Same SRC_ATOP tint as the first-level notice, but with a different fixed color.
		background.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP));
	}

	@AfterViews
	void viewLoaded() {

		UserData user = userManager.getPrimaryUser();

		if (user != null) {
			// Integer division drops the remainder, so 600 seconds shows as 10 and 90 seconds as
			// 1. Locale.ENGLISH keeps the digits in Western form whatever the device locale is.
			int minutes = user.getInactivityL2Sec() / 60;
			String strMinutes = String.format(Locale.ENGLISH, "%d %s", minutes, getResources().getString(R.string.minutes));
			minutesField.setText(strMinutes);
		}
	}
	
	@Click(R.id.buttonMain)
	void onMainButtonClick( ) {
		application.sendStatusToServer(getActivity(), "cancel-inactivity", null);
		
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this)
				.commit();
		
		if (clickListener!=null) {
			clickListener.onClick(buttonMain);
		}
	}

	/**
	 * The click handler makes the background consume taps, so they don't reach views behind this
	 * notice.
	 */
	@Click(R.id.layout)
	protected void onBgClicked(View v) {
		// do nothing
	}
}
