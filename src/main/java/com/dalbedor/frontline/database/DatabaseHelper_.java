/*
 * Holds one process-wide DatabaseHelper. getInstance_ builds it from the application context on
 * the first call and returns that same object afterwards. While it is built, the current
 * OnViewChangedNotifier is swapped for null and restored afterwards.
 */
package com.dalbedor.frontline.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DatabaseHelper_
    extends DatabaseHelper
{

    private static DatabaseHelper_ instance_;
    private Context context_;

    private DatabaseHelper_(Context context) {
        super(context);
        context_ = context;
    }

    public static DatabaseHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DatabaseHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
