/*
 * Subclass of SoundManager that builds one shared instance on the first call and sets its
 * inherited context field to the application context; init_ runs no further setup step.
 */
package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SoundManager_
    extends SoundManager
{

    private static SoundManager_ instance_;
    private Context context_;

    private SoundManager_(Context context) {
        context_ = context;
    }

    public static SoundManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Later calls return this same object whatever context they pass.
            instance_ = new SoundManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
