/*
 * Subclass of SettingsManager that builds one shared instance on the first call, sets the
 * inherited context field to the application context, then runs afterinject to load the stored
 * settings.
 */
package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsManager_
    extends SettingsManager
{

    private static SettingsManager_ instance_;
    private Context context_;

    private SettingsManager_(Context context) {
        context_ = context;
    }

    public static SettingsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SettingsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        // afterinject reads preferences through context, so it must run after the assignment
        // above.
        afterinject();
    }

}
