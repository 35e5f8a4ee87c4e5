package com.dalbedor.frontline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbedor.frontline.activities.ScheduledTaskActivity_;
import com.dalbedor.frontline.entities.Task;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

/** When it is time to popup for a scheduled task, start the activity.
 * 
 * This is our alarm receiver - it's being triggered when the "time to popup" has elapsed
 * on the AlarmManager
 */
@EReceiver
public class TaskAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Will be a {@link Task} object
	 */
    public static final String SCHEDULED_TASK_EXTRA = "com.dalbedor.frontline.scheduled_task_extra";
    public static final String TASK_ID_EXTRA = "com.dalbedor.frontline.task_id_extra";
    
    @Bean
    UserManager userManager;
    @Bean
	TaskManager taskManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetch the task from the taskManager
		String taskId = intent.getStringExtra(TASK_ID_EXTRA);
		// The task is null when it is missing, no longer "new", or the lookup failed. In that case
		// nothing happens.
		Task task = getTaskForPopup(taskId);
		if (task != null) {
			// The popup is shown only while a user is logged in.
			if (userManager.isAnyUserLoggedIn()) {
				
				// NEW_TASK is required to start an activity from a receiver's context. SINGLE_TOP
				// with CLEAR_TOP reuses an existing instance instead of stacking a new one.
				Intent goToIntent = ScheduledTaskActivity_.intent(context).flags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
			        	Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        	Intent.FLAG_ACTIVITY_NEW_TASK).get();
				goToIntent.putExtra(SCHEDULED_TASK_EXTRA, task);
	    		context.startActivity(goToIntent);
	    		
			}
			
		}
	}

	/**
	 * @param taskId - Task id
	 * @return A Task object, for the id. Only if the task still new.
	 */
	private Task getTaskForPopup(String taskId) {
		// Any exception from the lookup is swallowed and reported as no task.
		Task task;
		try {
			task = taskManager.getTaskById(taskId);
			// Only tasks whose state is exactly "new" are popped up.
			if ((task != null) && (!"new".equals(task.getState()))) {
				// If the task is not new, don't return the task
				task = null;
			} 
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}
}
