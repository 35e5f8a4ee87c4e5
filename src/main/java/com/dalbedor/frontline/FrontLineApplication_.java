package com.dalbedor.frontline;

import android.content.Context;

import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * The class the manifest names. Its instance is what @App fields receive.
 */
public final class FrontLineApplication_
    extends FrontLineApplication
{

    private static FrontLineApplication INSTANCE_;

    public static FrontLineApplication getInstance() {
        return INSTANCE_;
    }

    private void init_() {
        apiHelper = WebAPIHelper_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Beans are injected before FrontLineApplication.onCreate runs.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    @Override
    public void sendStatusToServer(final Context context, final String event, final String data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    FrontLineApplication_.super.sendStatusToServer(context, event, data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
