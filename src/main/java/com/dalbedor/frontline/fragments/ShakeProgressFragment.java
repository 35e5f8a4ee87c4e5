/*
 * A dialog that shows a shake progress value on a progress wheel and cannot be cancelled by the
 * user. Each setShakeProgress call stores the value, redraws the wheel once the view is bound, and
 * closes the dialog when the value reaches 0 or 360. Closing depends on the hosting BaseActivity:
 * if its fragments are not active, or the host is not a BaseActivity, the dialog is not dismissed
 * and a flag on BaseActivity is set instead.
 */
package com.dalbedor.frontline.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.activities.BaseActivity;
import com.todddavies.components.progressbar.ProgressWheel;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.shake_fragment)
public class ShakeProgressFragment extends DialogFragment {
	/**
	 * Static, so every instance of this fragment shares the last value stored by setShakeProgress.
	 */
	private static float shakeProgress = 0;

	@ViewById(R.id.progressBar)
	ProgressWheel progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The window feature must be requested before the dialog's content is set, so it is done
		// here before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Drawable colorDrawable = new ColorDrawable(getResources().getColor(
				R.color.semitransparentShake));
		getDialog().getWindow().setBackgroundDrawable(colorDrawable);

		// Cancelling is turned off both on the Dialog and on the fragment, so neither the back key
		// nor a touch outside closes it.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		setCancelable(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void closeDialog() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof BaseActivity) {
			// dismiss runs only while the activity reports its fragments active; otherwise the
			// close is left to BaseActivity through the flag.
			if (((BaseActivity) activity).areFragmentsActive()) {
				this.dismiss();
				BaseActivity.isShakeFragmentCreated = false;
			} else {
				// when dialog can't be deleted yet while activity is not active
				BaseActivity.setShouldDismissShakeFragment(true);
			}
		} else {
			// if activity is not set - we still can't delete it properly, so we use
			// BaseActivity here
			BaseActivity.setShouldDismissShakeFragment(true);
		}
	}

	@UiThread
	public void setShakeProgress(float sProgress) {
		shakeProgress = sProgress;
		if (progressBar != null) {
			// The cast truncates, so 359.9 is drawn as 359 and does not trigger the close below.
			progressBar.setProgress((int) shakeProgress);
			progressBar.invalidate();
		}

		// Both ends close the dialog: -1 and 0 close it through the first branch, 360 and 400
		// through the second, and 180 leaves it open.
		if (shakeProgress <= 0) {
			closeDialog();
		} else if (shakeProgress >= 360) {
			closeDialog();
		}
	}

}
