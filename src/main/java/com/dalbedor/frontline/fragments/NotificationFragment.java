/*
 * Shows a message, a title and a button label taken from fragment arguments; pressing the button
 * removes the fragment and then forwards the click to the inherited listener, if one is set.
 */
package com.dalbedor.frontline.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalbedor.frontline.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.notification_activity)
public class NotificationFragment extends BaseNotificationFragment
{

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_BUTTON_NAME = "button_name";
	public static final String EXTRA_TITLE = "title";

	@ViewById
	Button buttonMain;

	@ViewById
	TextView textMessage;

	@ViewById
	TextView title;

	@AfterViews
	void viewLoaded()
	{
		// The arguments must be set before the views load, because the bundle is read with no null
		// check.
		Bundle be = getArguments();

		String messageText = be.getString(EXTRA_MESSAGE);
		String titleString = be.getString(EXTRA_TITLE);
		String btnNameString = be.getString(EXTRA_BUTTON_NAME);

		textMessage.setText(messageText);
		title.setText(titleString);
		buttonMain.setText(btnNameString);
	}

	/**
	 * Registering a click handler on the root consumes taps, so they do not reach views behind the
	 * overlay.
	 */
	@Click(R.id.layoutRoot)
	protected void onBgClicked(View v)
	{
		// Noop
	}

	@Click(R.id.buttonMain)
	void onMainButtonClick()
	{
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if (clickListener != null)
			clickListener.onClick(buttonMain);
	}
}
