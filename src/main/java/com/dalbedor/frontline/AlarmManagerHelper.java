package com.dalbedor.frontline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalbedor.frontline.database.TaskData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class AlarmManagerHelper {
    @RootContext
    Context context;

    private static final String TAG = "AlarmManagerHelper";
    /**
     * Task ids set in this process, kept only in memory and never removed here. Request codes
     * come from the ids themselves, not from this list.
     */
    private ArrayList<String> taskIds = new ArrayList<String>();

    public void setEndShiftAlarm(Context context, long timeInMillis) {
        // Times not in the future are ignored, and any alarm already set is left as it is.
        if (timeInMillis > System.currentTimeMillis()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, EndShiftAlarmReceiver_.class);

            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            // Cancelling first clears any earlier end-shift alarm, so only the new time stands.
            am.cancel(pi);
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        }

        // This also logs when nothing was scheduled; the seconds are then zero or negative.
        Log.e(TAG, "alarm will fire in " + (timeInMillis - System.currentTimeMillis()) / 1000);
    }

    public void cancelEndShiftAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, EndShiftAlarmReceiver_.class);
        // This must match setEndShiftAlarm's intent and request code 0, or the cancel finds
        // nothing.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.cancel(pi);
    }

    public void setAlarm(Context context, String taskId, Date date) {
        if (date != null) {
            setAlarm(context, taskId, date.getTime());
        }
    }

    public void setAlarm(Context context, String taskId, long timeInMillis) {
        if (timeInMillis > System.currentTimeMillis()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, TaskAlarmReceiver_.class);
            i.putExtra("com.dalbedor.frontline.task_id_extra", taskId);

            if (taskIds == null) {
                taskIds = new ArrayList<String>();
            }

            if (!taskIds.contains(taskId)) {
                taskIds.add(taskId);
            }

            // The request code is the task id's hash, so a task gets the same code in every process
            // and whatever order tasks are set in. Extras don't make PendingIntents distinct, so
            // this code is what gives each task its own alarm.
            int number = taskId.hashCode();
            
            PendingIntent pi = PendingIntent.getBroadcast(context, number, i, 0);
            am.cancel(pi);
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        }
    }

    /**
     * A null list is ignored. Null or past due dates are skipped by setAlarm.
     */
    public void setAlarmsForTasks(Context context, List<TaskData> tasks) {
        if (tasks != null) {
            for (TaskData task : tasks) {
                setAlarm(context, task.getTaskId(), task.getDueDate());
            }
        }
    }

    public void cancelAlarm(Context context, String taskId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TaskAlarmReceiver_.class);
        i.putExtra("com.dalbedor.frontline.task_id_extra", taskId);

        if (taskIds == null) {
            taskIds = new ArrayList<String>();
        }

        // This uses the same request code rule as setAlarm so the cancel matches the alarm that
        // was set, also one set before a restart.
        int number = taskId.hashCode();
        
        PendingIntent pi = PendingIntent.getBroadcast(context, number, i, 0);
        am.cancel(pi);
    }
}
