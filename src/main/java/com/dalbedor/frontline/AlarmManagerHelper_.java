/*
 * Provides one process-wide AlarmManagerHelper, created on the first request and holding the
 * application context rather than the caller's context.
 */
package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmManagerHelper_
    extends AlarmManagerHelper
{

    private static AlarmManagerHelper_ instance_;
    private Context context_;

    private AlarmManagerHelper_(Context context) {
        context_ = context;
    }

    public static AlarmManagerHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and the caller's
            // notifier is put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AlarmManagerHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
