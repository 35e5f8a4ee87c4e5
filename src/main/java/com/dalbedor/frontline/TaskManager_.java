/*
 * Singleton wiring for TaskManager with its work split across threads: loadTasksInBackground runs
 * as a BackgroundExecutor task, while updateTasks and writeAndGetTasksFromDatabase are posted to
 * the main thread. Each of these returns before its work is done, so callers can't rely on its
 * effects when the call returns. The beans come from the application context on the first
 * getInstance_ call.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskManager_
    extends TaskManager
{

    private static TaskManager_ instance_;
    private Context context_;
    /**
     * Bound to the main looper, so posted calls run on the UI thread whatever thread posts them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private TaskManager_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context; later calls return the same
     * instance whatever context is passed.
     */
    public static TaskManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TaskManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        webApiHelper = WebAPIHelper_.getInstance_(context_);
        alarmManagerHelper = AlarmManagerHelper_.getInstance_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
    }

    @Override
    public void loadTasksInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // Errors thrown while loading go to the default uncaught-exception handler
                    // rather than being dropped by the executor.
                    TaskManager_.super.loadTasksInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateTasks(final ArrayList<Task> taskList) {
        // Posting even from the main thread defers the update until the current message finishes;
        // posts made from one thread run in call order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskManager_.super.updateTasks(taskList);
            }
        });
    }

    @Override
    public void writeAndGetTasksFromDatabase(final List<TaskData> taskToWriteToDatabase) {
        // The list reference is captured, not copied, so any change made to it before this
        // runnable runs is what gets written.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                TaskManager_.super.writeAndGetTasksFromDatabase(taskToWriteToDatabase);
            }
        });
    }

}
