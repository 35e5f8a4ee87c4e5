/*
 * Subclass of GcmIntentService that supplies its bean fields and thread hops. onCreate fills the
 * managers from their shared instances, addTaskToDB is posted to the main looper, and getTaskInBg
 * is queued on the BackgroundExecutor. intent() returns a builder that targets this class.
 */
package com.dalbedor.frontline.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalbedor.frontline.GetGeofencesQueue_;
import com.dalbedor.frontline.MessageManager_;
import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class GcmIntentService_
    extends GcmIntentService
{

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    private void init_() {
        userManager = UserManager_.getInstance_(this);
        webApiHelper = WebAPIHelper_.getInstance_(this);
        messageManager = MessageManager_.getInstance_(this);
        taskManager = TaskManager_.getInstance_(this);
        getGeofencesQueue = GetGeofencesQueue_.getInstance_(this);
        notifyManager = NotifyManager_.getInstance_(this);
    }

    public static GcmIntentService_.IntentBuilder_ intent(Context context) {
        return new GcmIntentService_.IntentBuilder_(context);
    }

    @Override
    public void onCreate() {
        // The fields are filled before super.onCreate, so they are set before any intent reaches
        // onHandleIntent.
        init_();
        super.onCreate();
    }

    @Override
    public void addTaskToDB(final TaskData data) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                GcmIntentService_.super.addTaskToDB(data);
            }
        });
    }

    @Override
    public void getTaskInBg(final String taskId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GcmIntentService_.super.getTaskInBg(taskId);
                } catch (Throwable e) {
                    // Any Throwable from the task goes to the default uncaught-exception handler
                    // instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<GcmIntentService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, GcmIntentService_.class);
        }

    }

}
