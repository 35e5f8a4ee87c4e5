package com.dalbedor.frontline;

import android.content.Context;

import com.dalbedor.frontline.util.CrashLogUtil;

/**
 * Records that the app crashed (crash_pref / crash_occured, read by the screens on their next
 * start), logs the crash and hands it on to the handler that was installed before.
 */
public class FrontlineUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public FrontlineUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context.getApplicationContext();
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // commit, not apply: the process is about to end.
            context.getSharedPreferences("crash_pref", Context.MODE_PRIVATE).edit().putBoolean("crash_occured", true).commit();
            CrashLogUtil.logException(ex);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }
}
