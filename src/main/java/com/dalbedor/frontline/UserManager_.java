package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserManager_
    extends UserManager
{

    private static UserManager_ instance_;
    private Context context_;

    private UserManager_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context; later calls return the same
     * instance whatever context is passed.
     */
    public static UserManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
