/*
 * Shows an image from a byte array with OK and Cancel buttons. getInstance stores the bytes and an
 * OK callback, afterViews loads the bytes into the image view with Glide, and either button
 * removes the fragment.
 */
package com.dalbedor.frontline.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalbedor.frontline.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.evidence_preview_fragment)
public class EvidencePreviewFragment extends Fragment {

	byte[] mByteArray;
	View.OnClickListener mOnOkListener;
	
	@ViewById(R.id.image_view) 
	ImageView mPreviewImageView;
	
	@Click(R.id.btn_ok)
	void onOk() {
		if(mOnOkListener != null) {
			// The listener receives null instead of a View, so it must not use its argument. The
			// fragment is removed in both cases.
			mOnOkListener.onClick(null);
		}
		onCancel();
	}
	
	@Click(R.id.btn_cancel)
	void onCancel() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.remove(this).commit();
	}
	
	/**
	 * The fields are set directly on the instance, not through an arguments Bundle.
	 */
	public static EvidencePreviewFragment_ getInstance(byte[] byteArray , View.OnClickListener onOkListener) {
		EvidencePreviewFragment_ fragment = new EvidencePreviewFragment_();
		fragment.mByteArray = byteArray;
		fragment.mOnOkListener = onOkListener;
		return fragment;
	}
	
	@AfterViews 
	void afterViews() {
		Glide.with(this)
		     .load(mByteArray)
		     .into(mPreviewImageView);
	}
}
