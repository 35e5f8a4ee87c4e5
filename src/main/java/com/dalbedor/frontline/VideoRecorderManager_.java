/*
 * Singleton wiring for VideoRecorderManager: the first getInstance_ call builds it over the
 * application context and injects the settings and upload-queue beans that its recording methods
 * read.
 */
package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoRecorderManager_
    extends VideoRecorderManager
{

    private static VideoRecorderManager_ instance_;
    private Context context_;

    private VideoRecorderManager_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context. Later calls return the same
     * instance whatever context is passed.
     */
    public static VideoRecorderManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The bean is built with no view notifier current, and the previous notifier is
            // restored after init_.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new VideoRecorderManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        settingsManager = SettingsManager_.getInstance_(context_);
        feedbackUploadQueue = FeedbackUploadQueue_.getInstance_(context_);
    }

}
