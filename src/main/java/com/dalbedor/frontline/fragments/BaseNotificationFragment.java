package com.dalbedor.frontline.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base class for notification views to be displayed to user as fullscreen.
 * Used to remove fragment from view by clicking on it
 */
public abstract class BaseNotificationFragment extends Fragment{
	/**
	 * Null until the host sets it; subclasses check for null before calling it.
	 */
	protected View.OnClickListener clickListener;
	
	/**
	 * Subclasses call this after removing themselves, so the host can react.
	 */
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
