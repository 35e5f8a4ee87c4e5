/*
 * Supplies the single NotifyManager instance built from the application context, fills its system
 * services and helper beans, and runs removeNewMessageNotification on the main thread after a 500
 * ms delay. getInstance_ creates and initialises the instance once and returns the same object on
 * every later call.
 */
package com.dalbedor.frontline;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotifyManager_
        extends NotifyManager
{

    private Context context_;
    /**
     * Bound to the main looper whatever thread creates the instance, so delayed work always runs
     * on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private NotifyManager_(Context context) {
        context_ = context;
    }

    public static NotifyManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NotifyManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Both system services and both beans have to be set here, because the parent uses them with
     * no null checks.
     */
    private void init_() {
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
        webApiHelper = WebAPIHelper_.getInstance_(context_);
        userManager = UserManager_.getInstance_(context_);
    }

    /**
     * Returns at once; the cancel runs on the main thread about 500 ms later, using the context
     * passed in.
     */
    public void removeNewMessageNotification(final Context context) {
        handler_.postDelayed(new Runnable() {


            public void run() {
                NotifyManager_.super.removeNewMessageNotification(context);

            }

        }
                , 500);
    }

    private static NotifyManager_ instance_;

}
