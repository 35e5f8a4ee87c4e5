/*
 * Dialog for picking a shift length with hour and minute wheels, defaulting to 8 hours 0 minutes;
 * it computes the shift end as the current time plus that length. A label shows the end time,
 * refreshed whenever the wheels build their items, and OK passes the end time in milliseconds to
 * the delegate. setContext is needed before the views load, because without it the wheels get no
 * adapters. The dialog cannot be cancelled by back or outside touch.
 */
package com.dalbedor.frontline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.activities.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.set_shift_duration_dialog)
public class SetShiftTimeDialog extends DialogFragment
{
	public interface OnShiftSetListener
	{
		void onShiftTimeSet(long shiftEndTime);
	}

	private Context context;
	private OnShiftSetListener delegate;

	@ViewById(R.id.hour)
	protected WheelView hours;

	@ViewById(R.id.mins)
	protected WheelView mins;

	@ViewById(R.id.btnOk)
	View btnOk;

	@ViewById(R.id.shiftEndField)
	protected TextView shiftEndField;

	/**
	 * Formats the end time as 24-hour time, short weekday and day of month, with English names
	 * regardless of the device locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE d", Locale.ENGLISH);


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Removes the title bar and blocks cancelling, so OK is the only way to close the dialog.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);

		setCancelable(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@AfterViews
	public void afterViews()
	{
		if (context != null)
		{
			// The hour wheel covers 0 to 23; the minute wheel covers 0 to 59 padded to two digits,
			// and only the minute wheel wraps around.
			hours.setViewAdapter(new ShiftDurationAdapter(context, 0, 23));
			mins.setViewAdapter(new ShiftDurationAdapter(context, 0, 59, "%02d"));
		}

		mins.setCyclic(true);

		hours.setCurrentItem(8);
		mins.setCurrentItem(0);
		btnOk.setOnClickListener(new OnTimeShiftSetListener());
	}

	private class ShiftDurationAdapter extends NumericWheelAdapter
	{
		public ShiftDurationAdapter(Context context, int minValue, int maxValue)
		{
			super(context, minValue, maxValue);

		}

		public ShiftDurationAdapter(Context context, int minValue, int maxValue, String format)
		{
			super(context, minValue, maxValue, format);

		}

		/**
		 * Refreshes the end-time label each time the wheel builds an item view, so the label
		 * follows scrolling.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent)
		{
			View view = super.getItem(index, cachedView, parent);
			updateDialog();
			return view;
		}
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setDelegate(OnShiftSetListener delegate)
	{
		this.delegate = delegate;
	}
	
	public class OnTimeShiftSetListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A zero length (0 hours, 0 minutes) is rejected with an error and the dialog stays
			// open.
			if ((hours.getCurrentItem() == 0) && (mins.getCurrentItem() == 0))
			{
				if (getActivity() != null)
				{
					((BaseActivity) getActivity()).showOneButtonDialog(R.string.error, R.string.timeNotNullError);
				}
				return;
			}
			
			// End time is now plus the chosen length; for example 8 h 30 min adds 28,800,000 +
			// 1,800,000 = 30,600,000 ms.
			long millis = new Date().getTime();
			millis += hours.getCurrentItem() * 60 * 60 * 1000;
			millis += mins.getCurrentItem() * 60 * 1000;
			 
			if (delegate != null)
				delegate.onShiftTimeSet(millis);
	
			dismiss();
		}
	}
	
	private void updateDialog()
	{
		// Guards against being called by the adapters before all three views are injected.
		if ((hours != null) && (mins != null) && (shiftEndField != null))
		{
			long millis = new Date().getTime();

			millis += hours.getCurrentItem() * 60 * 60 * 1000;
			millis += mins.getCurrentItem() * 60 * 1000;

			Date shiftEndDate = new Date(millis);

			if (sdf == null)
				sdf = new SimpleDateFormat("HH:mm EEE d", Locale.ENGLISH);

			String time = String.format(Locale.ENGLISH, "%s %s", getString(R.string.shiftEndEnd), sdf.format(shiftEndDate));
			shiftEndField.setText(time);
		}
	}
}
