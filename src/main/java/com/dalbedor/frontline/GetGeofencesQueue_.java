/*
 * Singleton wiring for GetGeofencesQueue: the first getInstance_ call builds the instance over the
 * application context and injects the web helper and user manager, and both download methods run
 * as BackgroundExecutor tasks instead of on the caller's thread. A failed download calls
 * retryDownload, which resolves to the override here and waits 30 seconds before calling download
 * again. That call resolves to the override too and queues a fresh task with no delay, so the
 * chain repeats until a download succeeds or no user is logged in.
 */
package com.dalbedor.frontline;

import android.content.Context;

import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GetGeofencesQueue_
    extends GetGeofencesQueue
{

    private static GetGeofencesQueue_ instance_;
    private Context context_;

    private GetGeofencesQueue_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context. Later calls return the same
     * instance whatever context is passed.
     */
    public static GetGeofencesQueue_ getInstance_(Context context) {
        if (instance_ == null) {
            // No notifier is current while the bean is built, so nothing created during init_
            // registers with an activity notifier that happens to be current at that moment; the
            // previous notifier is put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GetGeofencesQueue_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        webApiHelper = WebAPIHelper_.getInstance_(context_);
        userManager = UserManager_.getInstance_(context_);
    }

    @Override
    public void download() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GetGeofencesQueue_.super.download();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void retryDownload() {
        // 30000 ms matches the delay on retryDownload.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 30000, "") {


            @Override
            public void execute() {
                try {
                    GetGeofencesQueue_.super.retryDownload();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
