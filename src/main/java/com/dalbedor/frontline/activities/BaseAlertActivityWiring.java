/*
 * Static helpers fill a BaseAlertActivity's fields. init_ assigns its web API, notification,
 * upload queue and task manager instances. onViewChanged_ binds the progress pie, header and
 * description views and sends reject and accept clicks to the activity. injectExtras_ copies the
 * alert and the scheduled task out of the current intent's extras. Views and extras that are
 * absent leave the matching fields unchanged.
 */
package com.dalbedor.frontline.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalbedor.frontline.FeedbackUploadQueue_;
import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import fm.audioboo.widget.PieProgressView;

import org.androidannotations.api.view.HasViews;

/**
 * The injection AA generates for the abstract BaseAlertActivity, written once. Its four
 * subclasses call these after BaseActivityWiring's, from their init_, onViewChanged and
 * setIntent.
 */
final class BaseAlertActivityWiring {

    /**
     * Not instantiable; every member is static and takes the activity whose fields it fills.
     */
    private BaseAlertActivityWiring() {
    }

    static void init_(BaseAlertActivity activity) {
        activity.webApiHelper = WebAPIHelper_.getInstance_(activity);
        activity.notificationManager = NotifyManager_.getInstance_(activity);
        // BaseAlertActivity redeclares feedbackUploadQueue and taskManager, hiding BaseActivity's fields
        // (set in BaseActivityWiring), so both are injected.
        activity.feedbackUploadQueue = FeedbackUploadQueue_.getInstance_(activity);
        activity.taskManager = TaskManager_.getInstance_(activity);
    }

    /**
     * Each of the three lookups gives null when the layout lacks that id, and a view of another
     * type under that id makes its cast throw.
     */
    static void onViewChanged_(final BaseAlertActivity activity, HasViews hasViews) {
        activity.progressBar = ((PieProgressView) hasViews.findViewById(R.id.progressBar));
        activity.header = ((TextView) hasViews.findViewById(R.id.header));
        activity.descriptionField = ((TextView) hasViews.findViewById(R.id.description));
        {
            View view = hasViews.findViewById(R.id.btnReject);
            // A button missing from the layout gets no listener, so its handler on the activity is
            // never called from here.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnRejectOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnAccept);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnAcceptOnClick(view);
                    }

                });
            }
        }
    }

    /**
     * Reads whatever intent the activity holds at the time of the call, so calling it again after
     * the intent changes picks up the new extras.
     */
    static void injectExtras_(BaseAlertActivity activity) {
        Bundle extras_ = activity.getIntent().getExtras();
        if (extras_ != null) {
            // Each key is checked on its own: a key missing from a later intent keeps the value
            // read earlier, and null extras change nothing.
            if (extras_.containsKey(BaseAlertActivity.ALERT_EXTRA)) {
                activity.alert = extras_.getParcelable(BaseAlertActivity.ALERT_EXTRA);
            }
            // This key is a literal, not a constant on the activity, so the sender must use
            // exactly the same string.
            if (extras_.containsKey("com.dalbedor.frontline.scheduled_task_extra")) {
                activity.scheduledTask = extras_.getParcelable("com.dalbedor.frontline.scheduled_task_extra");
            }
        }
    }
}
