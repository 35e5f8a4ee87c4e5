/*
 * Collects a text comment and hands it, with a media Uri, to the host activity. Callers set the
 * Uri and the video and decline flags before the user submits. On submit the fragment removes
 * itself, hides the keyboard and calls the matching method on TasksActivity, VideoRecorderActivity
 * or RouteActivity. The host is cast to BaseActivity, so it must be one.
 */
package com.dalbedor.frontline.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.activities.RouteActivity;
import com.dalbedor.frontline.activities.TasksActivity;
import com.dalbedor.frontline.activities.VideoRecorderActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.add_comment_dialog)
public class CommentFragment extends Fragment{
	
	@ViewById
	EditText commentField;
	
    private boolean isVideo  = false;
    private Uri mUri;
    /**
     * When true and the host is TasksActivity, submitting rejects the task with the comment
     * instead of sending evidence.
     */
    private boolean isDeclineTaskMode =  false;

    public void setUri(Uri uri) { mUri = uri; };
   
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Opens the keyboard for the comment field, with no flags, each time the fragment comes
    	// back to the foreground.
    	showSoftKeyboard();
    }
    
	@Click(R.id.submitComment) 
	
	protected void btnSubmitOnClick(View v) {
		String comment = commentField.getText().toString();
		BaseActivity activity = (BaseActivity)getActivity();
		// An empty comment shows a dialog and returns early, so the fragment and keyboard stay in
		// place for the user to type.
		if(comment==null || comment.length() == 0) {
			activity.showOneButtonDialog(R.string.comment, R.string.pleaseLeaveComment);
            return;
		}
		
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(this).commit();
        hideSoftKeyboard();
        
        String commentText = commentField.getText().toString();
        // Only the first matching branch runs, and a TasksActivity host outside decline mode gets
        // nothing. mUri is passed as set, so it is null if setUri was never called.
        if (activity instanceof TasksActivity && isDeclineTaskMode) {
        	((TasksActivity)getActivity()).rejectTask(commentText);
        }
        else if (activity instanceof VideoRecorderActivity) {
            if (isVideo) {
                ((VideoRecorderActivity)getActivity()).sendVideo(mUri, commentText );
            }
            else {
                ((VideoRecorderActivity)getActivity()).sendPhoto(mUri, commentText );
            }
        } else  if (activity instanceof RouteActivity) {
        	((RouteActivity)getActivity()).sendPhoto(mUri, commentField.getText().toString());
        }
	}

	/**
	 * This is not a fragment callback, so it runs only when the host activity calls it.
	 */
	public void onBackPressed() {
		BaseActivity activity  = (BaseActivity)getActivity();
		activity.showTwoButtonDialog( 
				R.string.warning, 
				R.string.cancelSendingEvidence, 
				R.string.yes, 
				R.string.no, 
				new CancelSendingDialogListener());
	}
	
    private class CancelSendingDialogListener implements DialogInterface.OnClickListener {
    	
        public CancelSendingDialogListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
			// Only the positive button removes the fragment. Either button hides the keyboard and
			// closes the dialog, so choosing no leaves the comment screen open without the
			// keyboard.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				BaseActivity activity = (BaseActivity)getActivity();
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		        ft.remove(CommentFragment.this).commit();
			}
			hideSoftKeyboard();
			dialog.dismiss();
        }
    }
    
	private void showSoftKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		keyboard.showSoftInput(commentField, 0);
	};
	
	private void hideSoftKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		keyboard.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
	};
	
	public void setIsDeclineTaskMode(boolean isDecline) {
		this.isDeclineTaskMode = isDecline;
	}
	
}
