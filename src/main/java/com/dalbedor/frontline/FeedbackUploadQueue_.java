package com.dalbedor.frontline;

import android.content.Context;

import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedbackUploadQueue_
    extends FeedbackUploadQueue
{

    private static FeedbackUploadQueue_ instance_;
    private Context context_;

    private FeedbackUploadQueue_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context; later calls return the same
     * instance whatever context is passed.
     */
    public static FeedbackUploadQueue_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FeedbackUploadQueue_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        webApiHelper = WebAPIHelper_.getInstance_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
        userManager = UserManager_.getInstance_(context_);
    }

    @Override
    public void uploadQueue() {
        // The serial keeps uploads one after another, so no item is sent twice at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "feedbackUpload") {

            @Override
            public void execute() {
                try {
                    FeedbackUploadQueue_.super.uploadQueue();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
