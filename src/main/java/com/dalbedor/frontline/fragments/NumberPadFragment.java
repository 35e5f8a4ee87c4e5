/*
 * Collects a PIN of up to four digits on a keypad, shows it masked, and checks it on OK against
 * the normal and duress PINs. The pins come from the setters or else from the primary user. A
 * match is reported to the PinEnteredListener, a duress match also notifies the server, and a
 * wrong entry clears the input.
 */
package com.dalbedor.frontline.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.number_pad)
public class NumberPadFragment extends Fragment
{
	/**
	 * When set, overrides the primary user's PIN; the same holds for duressPin below.
	 */
	private String correctPin;
	private String duressPin;

	private PinEnteredListener pinListener;

	/**
	 * Entered digits, kept between zero and four characters by the digit and clear buttons.
	 */
	private String password = "";

	@Bean
	NotifyManager notificationManager;

	@Bean
	UserManager userManager;

	@App
	FrontLineApplication application;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	public interface PinEnteredListener
	{
		/**
		 * Receives result of pin entrance.
		 * 
		 * @param isDuress
		 *            Value true means duress pin was entered (and should be sent with an alarm), false otherwise.
		 */

		void onPinEntered(boolean isDuress);
	}

	public void setPinListener(PinEnteredListener pinListener)
	{
		this.pinListener = pinListener;
	}

	/**
	 * Shows one asterisk per entered digit; the last branch covers length four, the maximum.
	 */
	private void updatePassword()
	{
		int len = password.length();

		TextView pinField = (TextView) getView().findViewById(R.id.pinField);

		if (len == 0)
		{
			pinField.setText("");
		}
		else if (len == 1)
		{
			pinField.setText("*");
		}
		else if (len == 2)
		{
			pinField.setText("**");
		}
		else if (len == 3)
		{
			pinField.setText("***");
		}
		else
		{
			pinField.setText("****");
		}
	}

	/**
	 * Every digit button follows this pattern: a digit is appended only while fewer than four are
	 * entered, and the display is refreshed either way.
	 */
	@Click(R.id.btn0)
	protected void btn0click()
	{
		if (password.length() < 4)
		{
			password += "0";
		}
		updatePassword();
	}

	@Click(R.id.btn1)
	protected void btn1click()
	{
		if (password.length() < 4)
		{
			password += "1";
		}
		updatePassword();
	}

	@Click(R.id.btn2)
	protected void btn2click()
	{
		if (password.length() < 4)
		{
			password += "2";
		}
		updatePassword();
	}

	@Click(R.id.btn3)
	protected void btn3click()
	{
		if (password.length() < 4)
		{
			password += "3";
		}
		updatePassword();
	}

	@Click(R.id.btn4)
	protected void btn4click()
	{
		if (password.length() < 4)
		{
			password += "4";
		}
		updatePassword();
	}

	@Click(R.id.btn5)
	protected void btn5click()
	{
		if (password.length() < 4)
		{
			password += "5";
		}
		updatePassword();
	}

	@Click(R.id.btn6)
	protected void btn6click()
	{
		if (password.length() < 4)
		{
			password += "6";
		}
		updatePassword();
	}

	@Click(R.id.btn7)
	protected void btn7click()
	{
		if (password.length() < 4)
		{
			password += "7";
		}
		updatePassword();
	}

	@Click(R.id.btn8)
	protected void btn8click()
	{
		if (password.length() < 4)
		{
			password += "8";
		}
		updatePassword();
	}

	@Click(R.id.btn9)
	protected void btn9click()
	{
		if (password.length() < 4)
		{
			password += "9";
		}
		updatePassword();
	}

	/**
	 * Back and Cancel both hand control to the activity's back handling.
	 */
	@Click(R.id.btnBack)
	protected void btnBackOnClick()
	{
		if (getActivity() != null)
		{
			getActivity().onBackPressed();
		}
	}

	@Click(R.id.buttonCancel)
	protected void btnCancelOnClick()
	{
		if (getActivity() != null)
		{
			getActivity().onBackPressed();
		}
	}

	@Click(R.id.btnClear)
	protected void btnClearOnClick()
	{
		// Removes only the last digit; with nothing entered the press does nothing.
		if (password.length() > 0)
		{
			password = password.substring(0, password.length() - 1);
			updatePassword();
		}
	}

	/**
	 * Returns silently if either PIN cannot be resolved. Matching uses endsWith: with PIN "1234",
	 * the entry "1234" matches. The normal PIN is tested first, so an entry matching both counts
	 * as not duress.
	 */
	@Click(R.id.btnOK)
	protected void btnOKOnClick(View v)
	{
		BaseActivity parent = (BaseActivity) getActivity();
		UserData primaryUser = userManager.getPrimaryUser();
		
		String pin = correctPin;
		String dpin = duressPin;
		if (pin == null && primaryUser != null)
			pin = primaryUser.getPin();
		
		if (dpin == null && primaryUser != null)
			dpin = primaryUser.getDuressPin();
		
		if(pin == null || dpin == null)
			return;
		
		if (password == null || password.endsWith(pin) || password.endsWith(dpin))
		{
			if (pinListener != null)
			{
				if (password != null)
				{
					if (password.endsWith(pin))
					{
						pinListener.onPinEntered(false);
						return;
					}
				}
				// Duress path: the listener gets true and the server receives a "duress-pin"
				// status while the activity exists.
				pinListener.onPinEntered(true);
				if (getActivity() != null)
				{
					application.sendStatusToServer(getActivity(), "duress-pin", null);
				}
			}
		}
		else
		{
			// On a wrong PIN, shows an error, clears the entry and resets the masked field.
			parent.showOneButtonDialog(getString(R.string.incorrectPin), getString(R.string.errorWrongPin));
			password = "";
			updatePassword();
		}
	}

	public void setCorrectPin(String correctPin)
	{
		this.correctPin = correctPin;
	}

	public void setDuressPin(String duressPin)
	{
		this.duressPin = duressPin;
	}
}
