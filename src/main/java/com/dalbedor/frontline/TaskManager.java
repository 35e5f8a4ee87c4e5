/*
 * Keeps an in-memory list of active tasks in step with the server and a local ORMLite database.
 * loadTasksInBackground fetches tasks over the network using the shift end and client values from
 * login preferences, writes them with their scan tasks through writeAndGetTasksFromDatabase,
 * reloads only status "1" rows sorted by scheduled date, and hands the task list to the alarm
 * helper. updateTasks, run on the UI thread, swaps in the new list, sets gotTasks and broadcasts
 * ACTION_TASKS_CHANGED. The other public methods mark, add, close or clear tasks, changing
 * database rows first and then the cached list, alarms or broadcasts.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalbedor.frontline.activities.TasksActivity;
import com.dalbedor.frontline.database.DatabaseHelper;
import com.dalbedor.frontline.database.ScanTaskData;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.RoutePoint;
import com.dalbedor.frontline.entities.ServerError;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/** Holds and manages tasks
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class TaskManager {

    public static final String ACTION_CONTROLLER_CLOSE_TASK = "com.dalbedor.frontline.CONTROLLER_CLOSE_TASK";
	/**
	 * Extra key carrying the task id in ACTION_CONTROLLER_CLOSE_TASK broadcasts sent by
	 * handleTaskClosed.
	 */
	public static final String TASK_ID_EXTRA = "taskId";
	public static final String ACTION_TASKS_CHANGED = "com.dalbedor.frontline.ACTION_TASKS_CHANEGED";
	private static final String TAG = "TaskManager";
	/**
	 * Server error name meaning the user has no tasks; loadTasksInBackground treats it as an empty
	 * result instead of an error.
	 */
	private static final String SERVER_ERROR_NO_TASKS = "TaskNotFoundException";
	
	/**
	 * Set by updateTasks and reset by clearTasks; while false, getTasks starts a server load on
	 * each call.
	 */
	private boolean gotTasks = false;
	/**
	 * Set only inside the network branch of loadTasksInBackground and cleared by its finally
	 * block, so it stays false when no network is available.
	 */
	private boolean isLoadingTasks = false;

	@RootContext
	Context context;
	@Bean
	WebAPIHelper webApiHelper;
	@Bean
	AlarmManagerHelper alarmManagerHelper;
	@Bean
	DatabaseHelper dbHelper;

    /**
     * updateTasks replaces this list wholesale, so a caller holding a list returned earlier keeps
     * the old one; the done, close and clear methods edit the current list in place.
     */
    ArrayList<Task> tasks = new ArrayList<Task>();

    /**
     * Runs on a background thread; without a network it does nothing, so gotTasks stays false and
     * the next getTasks call tries again.
     */
    @Background
    public void loadTasksInBackground() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
            	isLoadingTasks = true;
            	SharedPreferences loginSharedPrefs = context.getSharedPreferences("login_prefs",
        	            Context.MODE_PRIVATE); 
            	// Either value is null when its key was never stored, and it is passed on
            	// unchanged.
            	String dueDate = loginSharedPrefs.getString("login_end_shift",null);
            	String clients = loginSharedPrefs.getString("login_clients", null);
            	
                List<TaskData> serverTasks = webApiHelper.getTasks(dueDate, clients);

                // A null response skips the database write, but setAlarmsForTasks below is still
                // called and receives null.
                if (serverTasks != null) {
                    writeAndGetTasksFromDatabase(serverTasks);
                }
                // Set next alarms (even if the server returned empty set of tasks)
                alarmManagerHelper.setAlarmsForTasks(context, serverTasks);
            } catch (WebAPIException e) {
                ServerError error = e.getServerError();
                String errorString = "";
                if (error != null) {
                	errorString = error.getError();
                }
                // The error name must match exactly; any other failure, including a missing
                // ServerError where errorString stays empty, is only logged and the stored tasks
                // are left untouched.
                if (SERVER_ERROR_NO_TASKS.equals(errorString)) {
                	// No tasks on the server is not an error, so store an empty list
                	this.writeAndGetTasksFromDatabase(new ArrayList<TaskData>());
                } else {
                	 Log.e(TAG,  e.preferServerMessage());
                }
            } catch(Exception e) {
            	e.printStackTrace();
            } finally {
            	isLoadingTasks = false;
            }
        }
    }

    /**
     * Get tasks
     * @return Tasks
     */
    public ArrayList<Task> getTasks() {
    	// The current list is returned at once; when a load starts here, the refreshed list
    	// arrives later through updateTasks and ACTION_TASKS_CHANGED.
    	if (this.gotTasks == false) {
    		// if we have not gotten the tasks yet, go and get them from the server (if there is connection)
    		this.loadTasksInBackground();
    	}
    	return this.tasks;
    }
    
    public ArrayList<Task> getTasks(boolean refresh) {
    	// With refresh true a server load starts even after tasks were loaded; with false this
    	// behaves like getTasks().
    	if (refresh) {
    		this.loadTasksInBackground();
    	} else if (this.gotTasks == false) {
    		// if we have not gotten the tasks yet, go and get them from the server (if there is connection)
    		this.loadTasksInBackground();
    	}
    	return this.tasks;
    }

    /** Get tasks from database. This will also set the tasks on the taskManager
     *
     */
    protected void getTasksFromDatabase() {
        try {

            Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            Dao<ScanTaskData, Integer> scanTaskDao = this.dbHelper.getScanTaskDao();

            QueryBuilder<TaskData, Integer> qb = taskDao.queryBuilder();
            Where<TaskData, Integer> w = qb.where();
            // Only rows whose status column equals "1" are read, so the cached list holds only
            // those tasks.
            w.eq("status","1");
            // Ascending order puts the earliest scheduled task first.
            qb.orderBy("scheduledDate", true);
            List<TaskData> tasksData = qb.query();
            
            ArrayList<Task> taskList = new ArrayList<Task>();
            Task task;
            for (TaskData taskData : tasksData) {
            	task = taskData.toTask();
            	
            	// Scan tasks are linked through the frontline_task_id column; setRoutePoints is
            	// skipped for a task that has none.
            	List<ScanTaskData> scanTasks = scanTaskDao.queryForEq("frontline_task_id", taskData.getTaskId());
            	if ((scanTasks != null) && (scanTasks.size() > 0)) {
            		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
            		for (ScanTaskData scanTask : scanTasks) {
                		routePoints.add(scanTask.toRoutePoint());
                	}
                	task.setRoutePoints(routePoints);
            	}
            	taskList.add(task);
            	
            }
            // updateTasks is posted to the UI thread, so when this runs on another thread the list
            // swap happens later, not before this method returns.
            this.updateTasks(taskList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @UiThread
    protected void updateTasks(ArrayList<Task> taskList) {
    	// Setting gotTasks here means any database reload counts as loaded, including those
    	// started by addTask or setTaskCancelled.
    	this.gotTasks = true;
    	this.tasks = taskList;
    	Intent intent = new Intent(ACTION_TASKS_CHANGED);
        context.sendBroadcast(intent); 
        TasksActivity.setShouldReloadList(true);
    }

    @UiThread
    protected void writeAndGetTasksFromDatabase(List<TaskData> taskToWriteToDatabase) {
        // Because of the annotation above, both the write and the reload run on the UI thread,
        // even when requested from loadTasksInBackground.
        writeTasksToDatabase(taskToWriteToDatabase);
        this.getTasksFromDatabase();
    }


    /**
     * Write all the given tasks, with their scan tasks, into the database.
     *
     */
    protected void writeTasksToDatabase(List<TaskData> taskToWriteToDatabase) {
        TaskData taskData;
        // Starting at 1 makes the first undated task due five minutes from now rather than now.
        int numOfFakeTasks = 1;
        try {
            Date currentTime = new Date();
            // ZZZ writes a numeric zone offset, and Locale.ENGLISH keeps the output independent of
            // the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss ZZZ",
                    Locale.ENGLISH);

            Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            Dao<ScanTaskData, Integer> scanDao = this.dbHelper.getScanTaskDao();
            
            for (int i = 0; i < taskToWriteToDatabase.size(); i++) {

                taskData = taskToWriteToDatabase.get(i);

                // Tasks without a due date get one, five minutes apart from now
                if (taskData.getDueDateString() == null) {

                    // Example: the third undated task gets currentTime plus 5 * 60 * 1000 * 3 =
                    // 900000 ms, fifteen minutes later.
                    Date fakeDate = new Date(currentTime.getTime() + 5 * 60 * 1000 * numOfFakeTasks);
                    String fakeDateString = sdf.format(fakeDate);
                    taskData.setDueDateString(fakeDateString);

                    numOfFakeTasks++;
                }

                // Update (or create) the task from the server
                taskDao.createOrUpdate(taskData);
                if (taskData.getScanTasks() != null) {
	                for (ScanTaskData scanTaskData : taskData.getScanTasks()) {
	                	// Each scan task is saved in its own try, so one failing row is logged and
	                	// the rest are still written, while a failure saving the task itself ends
	                	// the whole loop.
	                	try {
	                		scanTaskData.setTaskId(taskData.getTaskId());
	                		scanTaskData.setDatabaseId();
							scanDao.createOrUpdate(scanTaskData);
						} catch (SQLException e) {
							e.printStackTrace();
						}
	                }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get task by task Id.
     * @param taskId
     * @return The task (if it exists in database)
     */
    public Task getTaskById(String taskId) {
    	Task task;
    	try {
	    	Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            Dao<ScanTaskData, Integer> scanTaskDao = this.dbHelper.getScanTaskDao();

	    	// When several rows share this taskId, only the first one is used.
	    	List<TaskData> tasksData = taskDao.queryForEq("taskId", taskId);
	    	if (tasksData.size() > 0) {
		    	task = tasksData.get(0).toTask();
		    	
		    	// The lookup key comes from the converted Task's getId, whereas
		    	// getTasksFromDatabase uses taskData.getTaskId for the same column.
		    	List<ScanTaskData> scanTasks = scanTaskDao.queryForEq("frontline_task_id", task.getId());
            	if ((scanTasks != null) && (scanTasks.size() > 0)) {
            		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
            		for (ScanTaskData scanTask : scanTasks) {
                		routePoints.add(scanTask.toRoutePoint());
                	}
                	task.setRoutePoints(routePoints);
            	}
	    	} else {
	    		task = null;
	    	}
    	} catch (Exception e) {
    		// Any exception is logged and turned into null, so callers such as the alarm receiver
    		// just see no task.
    		e.printStackTrace();
    		task = null;
    	}
    	return task;
    }


    /**
     * Get task by task Id.
     *
     * @param taskDao
     * @param taskId
     * @return The task (if it exists in database)
     */
    protected TaskData getTaskById(Dao<TaskData, Integer> taskDao, String taskId) {
        // Null is returned both when no row matches and when the query throws.
        TaskData task = null;
        try {
            List<TaskData> taskDataList = taskDao.queryForEq("taskId", taskId);
            if (taskDataList.size() > 0) {
                task = taskDataList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Get scanTask by scanTask Id.
     * @param scanTaskDao
     * @param scanTaskId
     * @return the task (if it exists in database)
     */
    protected ScanTaskData getScanTaskById(Dao<ScanTaskData, Integer> scanTaskDao, String scanTaskId) {
        ScanTaskData scanTask = null;
        try {
            // Matches the _id column; null when nothing matches or the query throws.
            List<ScanTaskData> scanTasks = scanTaskDao.queryForEq("_id", scanTaskId);
            if (scanTasks.size() > 0) {
            	scanTask = scanTasks.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scanTask;
    }
    
    
    
    public void setScanTaskDone(String taskId, String scanTaskId) {
    	// The database key joins both ids, so task "42" and scan task "7" give "42_7".
    	String databaseScanTaskId = String.format("%s_%s", taskId, scanTaskId);
    	Dao<ScanTaskData, Integer> scanDao; 
		try {
			scanDao = this.dbHelper.getScanTaskDao();
			UpdateBuilder<ScanTaskData, Integer> scanUb = scanDao.updateBuilder();
			scanUb.where().eq("_id", databaseScanTaskId);
			scanUb.updateColumnValue("status", ScanTaskData.STATUS_DONE);
			scanUb.update();
			
			// The cached route point is checked in place without a reload or broadcast, so
			// listeners are not notified.
			if (this.tasks != null) {
				for (Task task : this.tasks) {
					if (taskId.equals(task.getId())) {
						// Found the task
						if (task.getRoutePoints() != null) {
							for (RoutePoint scanTask : task.getRoutePoints()) {
								if (scanTaskId.equals(scanTask.getId())) {
									scanTask.setChecked(true);
								}
							}
						}
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

    /** Set task done
     * @param taskId
     */
    public void setTaskDone(String taskId) {

        try {
            Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            UpdateBuilder<TaskData, Integer> updateBuilder = taskDao.updateBuilder();
            updateBuilder.where().eq("taskId", taskId);
            // The row stays in the database with a new status; only the cached copy is removed
            // below.
            updateBuilder.updateColumnValue("status", TaskData.STATE_COMPLETED);
            updateBuilder.update();

            if (this.tasks != null) {
                Task taskToDelete = null;
                for (Task task : this.tasks) {
                    if (taskId.equals(task.getId())) {
                        // Found the task
                        taskToDelete = task;
                        // Only the first matching task is removed, whereas handleTaskClosed
                        // removes every match.
                        break;
                    }
                }
                if (taskToDelete != null) {
                    this.tasks.remove(taskToDelete);
                }
            }
            // The alarm is cancelled only if the database update did not throw.
            alarmManagerHelper.cancelAlarm(context, taskId);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Set task cancelled
     * @param taskId The scheduled task id
     */
    public void setTaskCancelled(String taskId) {
        try {
            Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            UpdateBuilder<TaskData, Integer> updateBuilder = taskDao.updateBuilder();
            updateBuilder.where().eq("taskId", taskId);
            updateBuilder.updateColumnValue("status", TaskData.STATE_CANCELLED);
            updateBuilder.update();
            // The reload replaces the cached list through updateTasks and broadcasts
            // ACTION_TASKS_CHANGED, unlike setTaskDone, which edits the list in place without a
            // broadcast.
            getTasksFromDatabase();  //reload the tasks, leaving out the cancelled one
            alarmManagerHelper.cancelAlarm(context, taskId);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear all tasks (remove from database). Needed, for example, when we log out.
     */
    public void clearTasks() {
    	// The list is cleared in place, so any caller holding it sees it empty at once.
    	this.tasks.clear();
    	// Only task rows are deleted here; scan task rows stay in their table.
    	this.clearTasksFromDatabase();
    	Intent intent = new Intent(ACTION_TASKS_CHANGED);
        context.sendBroadcast(intent);
        TasksActivity.setShouldReloadList(true);
        // Resetting gotTasks makes the next getTasks call start a fresh server load.
        this.gotTasks = false;
    }

	public boolean loadedTasks() {
		return this.gotTasks;
	}

	public boolean isLoadingTasks() {
		return isLoadingTasks;
	}

    /**
     * The task is written, its alarm is set from the due date, and then the list is reloaded, so
     * the new task appears only if its stored status is "1".
     */
    public void addTask(TaskData taskData) {
        //add task data to the database
        addTaskToDatabase(taskData);
        //ask the alarmManagerHelper to set an alarm
        alarmManagerHelper.setAlarm(context, taskData.getTaskId(), taskData.getDueDate());
        //update the tasks from database
        getTasksFromDatabase();
    }

    /**
     * this function add the task to the database.
     * @param taskData
     */
    protected void addTaskToDatabase(TaskData taskData) {
        try {

            //first save to database task
            Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
            Dao<ScanTaskData, Integer> scanTaskDao = this.dbHelper.getScanTaskDao();
            getTaskById(taskDao, taskData.getTaskId());
            taskDao.createOrUpdate(taskData);
            //now save the scantask that related to this task
            if (taskData.getScanTasks() != null) {
                for (ScanTaskData scanTaskData : taskData.getScanTasks()) {
                    try {
                        scanTaskData.setTaskId(taskData.getTaskId());
                        scanTaskData.setDatabaseId();
                        getScanTaskById(scanTaskDao, scanTaskData.getId());
                        scanTaskDao.createOrUpdate(scanTaskData);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


	/**
	 * A null id does nothing; otherwise both the task rows and its scan task rows are deleted
	 * before the cached list is touched.
	 */
	public void handleTaskClosed(String taskId) {
		if (taskId != null) {
			try {
				Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
				Dao<ScanTaskData, Integer> scanTaskDao = this.dbHelper.getScanTaskDao();
				DeleteBuilder<TaskData, Integer> db = taskDao.deleteBuilder();
	        	db.where().eq("taskId", taskId);
	        	int numberOfTasksDeleted = db.delete();
	
				DeleteBuilder<ScanTaskData, Integer> scanDb = scanTaskDao.deleteBuilder();
				scanDb.where().eq("frontline_task_id", taskId);
				scanDb.delete();
				
				
	        	TasksActivity.setShouldReloadList(true);
	    		// Zero means no local row matched, so no close broadcast is sent, though the
	    		// reload flag above is set either way.
	    		if (numberOfTasksDeleted > 0) {
	    			Intent intent = new Intent(ACTION_CONTROLLER_CLOSE_TASK);
	    			intent.putExtra(TASK_ID_EXTRA, taskId);
	    			context.sendBroadcast(intent); 
	    		}
	    		
	    		// Remove task from this.tasks if it is there
	        	if (this.tasks != null) {
	        		// The Iterator lets every matching entry be removed during the walk without a
	        		// ConcurrentModificationException.
	        		Iterator<Task> iterator = this.tasks.iterator();
	        		Task task;
	        		while (iterator.hasNext()) {
	        			task = iterator.next();
	        			if (taskId.equals(task.getId())) {
	        				iterator.remove();
	        			}
	        		}
	        	}
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
		}
	}


	private void clearTasksFromDatabase() {
		try {
           Dao<TaskData, Integer> taskDao = this.dbHelper.getTaskDao();
           // With no where clause the delete removes every row of the task table.
           DeleteBuilder<TaskData, Integer> db = taskDao.deleteBuilder();
        	db.delete();
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}
}
