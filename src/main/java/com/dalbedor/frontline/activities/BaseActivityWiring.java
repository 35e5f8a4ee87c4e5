package com.dalbedor.frontline.activities;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.dalbedor.frontline.AlarmManagerHelper_;
import com.dalbedor.frontline.BackgroundSensorEventListener_;
import com.dalbedor.frontline.FeedbackUploadQueue_;
import com.dalbedor.frontline.FlashlightManager_;
import com.dalbedor.frontline.MessageManager_;
import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SoundManager_;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.VideoRecorderManager_;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.view.HasViews;

/**
 * The injection AA generates for the abstract BaseActivity, written once. Every activity subclass
 * calls init_ from its own init_ and onViewChanged_ from its own onViewChanged. (Activity's
 * findViewById is generic on this SDK, so each activity `_` implementing HasViews overrides it as
 * {@code public View findViewById(int id) { return super.findViewById(id); }}.)
 */
final class BaseActivityWiring {

    private BaseActivityWiring() {
    }

    static void init_(BaseActivity activity) {
        // Static field, so each activity creation reassigns the shared listener.
        BaseActivity.sensorListener = BackgroundSensorEventListener_.getInstance_(activity);
        activity.flashLightManager = FlashlightManager_.getInstance_(activity);
        activity.soundManager = SoundManager_.getInstance_(activity);
        activity.feedbackUploadQueue = FeedbackUploadQueue_.getInstance_(activity);
        activity.videoRecorderManager = VideoRecorderManager_.getInstance_(activity);
        activity.taskManager = TaskManager_.getInstance_(activity);
        activity.userManager = UserManager_.getInstance_(activity);
        activity.apiHelper = WebAPIHelper_.getInstance_(activity);
        activity.messageManager = MessageManager_.getInstance_(activity);
        activity.notifyManager = NotifyManager_.getInstance_(activity);
        activity.alarmManagerHelper = AlarmManagerHelper_.getInstance_(activity);
    }

    static void onViewChanged_(final BaseActivity activity, HasViews hasViews) {
        // Both are optional: layouts without a sidebar leave them null.
        activity.drawerLayout = ((DrawerLayout) hasViews.findViewById(R.id.drawer_layout));
        activity.sidebar = ((ListView) hasViews.findViewById(R.id.sidebar));
        {
            View view = hasViews.findViewById(R.id.btnMenu);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        activity.btnMenuOnClick(view);
                    }

                });
            }
        }
    }

}
