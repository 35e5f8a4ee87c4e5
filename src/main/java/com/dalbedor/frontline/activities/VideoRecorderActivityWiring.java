/*
 * Copies each view the recorder screen uses into the activity's package-private fields by id and
 * attaches click listeners that forward to its four button handlers; it holds no state of its own.
 */
package com.dalbedor.frontline.activities;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalbedor.frontline.R;

import org.androidannotations.api.view.HasViews;

/**
 * The view injection AA generates for the abstract VideoRecorderActivity, written once. Its
 * subclasses call onViewChanged_ from their onViewChanged, after BaseActivityWiring's, and then
 * its @AfterViews initPreview.
 */
final class VideoRecorderActivityWiring {

    private VideoRecorderActivityWiring() {
    }

    /**
     * activity is final because the anonymous listeners capture it. A lookup returns null for an
     * id the layout lacks, so btnPicture ends null outside the evidence layout, a case
     * updateBottomButtonState allows for.
     */
    static void onViewChanged_(final VideoRecorderActivity activity, HasViews hasViews) {
        activity.previewView = ((SurfaceView) hasViews.findViewById(R.id.preview_view));
        activity.btnPicture = ((ImageButton) hasViews.findViewById(R.id.btnPicture));
        activity.btnVideo = ((ImageButton) hasViews.findViewById(R.id.btnVideo));
        activity.btnStartStop = ((ImageButton) hasViews.findViewById(R.id.btnStartStop));
        activity.captureField = ((TextView) hasViews.findViewById(R.id.captureField));
        activity.progressViewContainer = hasViews.findViewById(R.id.progressViewContainer);
        activity.progressView = hasViews.findViewById(R.id.progressView);
        activity.redCircle = hasViews.findViewById(R.id.redCircle);
        activity.preparingCameraField = hasViews.findViewById(R.id.preparingCameraField);
        {
            // A listener is attached only when the view exists, so a layout without btnPicture
            // gets none and throws nothing.
            View view = hasViews.findViewById(R.id.btnPicture);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnPictureOnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnVideo);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnVideoOnClick();
                    }

                });
            }
        }
        {
            // btnChangeCamera has no field; it gets only its listener, which asks the activity to
            // switch cameras.
            View view = hasViews.findViewById(R.id.btnChangeCamera);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnChangeCameraOnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnStartStop);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnStartStopOnClick();
                    }

                });
            }
        }
    }

}
