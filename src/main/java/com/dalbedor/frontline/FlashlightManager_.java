package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FlashlightManager_
    extends FlashlightManager
{

    private static FlashlightManager_ instance_;
    private Context context_;

    private FlashlightManager_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context. Later calls return the same
     * instance whatever context is passed.
     */
    public static FlashlightManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FlashlightManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
