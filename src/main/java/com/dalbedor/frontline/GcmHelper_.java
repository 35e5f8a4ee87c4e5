package com.dalbedor.frontline;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GcmHelper_
    extends GcmHelper
{

    private static GcmHelper_ instance_;
    private Context context_;

    private GcmHelper_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context; later calls return the same
     * instance whatever context is passed.
     */
    public static GcmHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GcmHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void register(final Context context, final GcmRegIdRecivedCallBack callBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    GcmHelper_.super.register(context, callBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
