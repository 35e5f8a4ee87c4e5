/*
 * Supplies the single MessageManager instance, wires its helper beans and moves setMessageRead
 * onto a background executor. getInstance_ builds the instance on the first call from the
 * application context, runs init_ to fill the injected fields, and returns the same object on
 * every later call.
 */
package com.dalbedor.frontline;

import android.content.Context;

import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageManager_
        extends MessageManager
{

    private Context context_;

    private MessageManager_(Context context) {
        context_ = context;
    }

    public static MessageManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is swapped out while the bean is built and restored
            // afterwards, so this bean is not registered with a notifier that is in progress.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so that the long-lived singleton does not keep an
            // activity alive.
            instance_ = new MessageManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fills the fields the parent class reads; it has to run before any parent method is used,
     * which getInstance_ ensures.
     */
    private void init_() {
        context = context_;
        webAPIHelper = WebAPIHelper_.getInstance_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
        userManager = UserManager_.getInstance_(context_);
    }

    private static MessageManager_ instance_;

    @Override
    public void setMessageRead(final String id) {
        // The task is queued, so the call returns at once and the work runs off the caller's
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // Runs the parent's body on the worker thread. Any throwable is passed to the
                    // default uncaught-exception handler.
                    MessageManager_.super.setMessageRead(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
