/*
 * Lists tasks from the task manager, filterable by a search field, with each row's countdown
 * redrawn every second while the screen is resumed. Two lists are kept: tasks holds everything
 * from the manager, and filteredTasks holds what the adapter shows. The filter reads the first
 * list and replaces the second. Reloads come from resuming after the static reload flag is set,
 * from task-changed and close-task broadcasts, and from rejections. Tapping a row opens the task
 * screen, and each row's decline button uses one listener from DeclineTaskHelper.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.DeclineTaskHelper;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.entities.TaskFeedbackObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.droidparts.widget.ClearableEditText;

@EActivity(R.layout.tasks_activity)
public class TasksActivity extends BaseActivity {
	/**
	 * Static so other screens can request a refresh through setShouldReloadList; the request is
	 * consumed in onResume.
	 */
	private static boolean shouldReloadList = false;

	private ArrayList<Task> tasks;
	private ArrayList<Task> filteredTasks;
	/**
	 * Reference time for every row's countdown, renewed on each timer tick.
	 */
	private Date now = new Date();
	private Timer timer;
	private TaskListAdapter adapter;	
	private Task currentTask;
	private OnTaskClickListener onTaskClickListener = new OnTaskClickListener();
	private View.OnClickListener onButtonDeclineClickListener;
	private SearchTextWatcher textWatcher;

	@ViewById
	ListView list;

	@ViewById
	View progressView;

	@ViewById
	ClearableEditText searchField;

	@ViewById(R.id.noTasksLabel)
	View noTasksLabel;

	@Bean
	DeclineTaskHelper declineTaskHelper;

	@Bean
	TaskManager taskManager;

	@Click(R.id.btnBack)
	protected void btnBackOnClick() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}	

	@AfterViews
	public void populateList() {
		// Each guard lets this run more than once without reloading tasks, replacing the adapter
		// or adding a second text watcher.
		if(tasks == null) {
			tasks = getTasks(true);
			filteredTasks = tasks;
		}

		if(adapter == null) {
			adapter = new TaskListAdapter(this, R.layout.task_item);
			list.setTextFilterEnabled(true);
			list.setAdapter(adapter);	
		}

		if(textWatcher == null) {
			textWatcher = new SearchTextWatcher();
			searchField.addTextChangedListener(textWatcher);
		}

		// Applies any text already in the search field, so the shown list matches it.
		adapter.getFilter().filter(searchField.getText());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		declineTaskHelper.setParent(this);
		// One listener is fetched here and attached to every row's decline button in getView.
		onButtonDeclineClickListener = declineTaskHelper.getOnButtonDeclineClickListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A background load starts only when none has finished or is running, so repeated resumes
		// do not start duplicate loads.
		if(! taskManager.loadedTasks() && ! taskManager.isLoadingTasks()) {
			taskManager.loadTasksInBackground();
		}

		if(shouldReloadList) {
			shouldReloadList = false;
			reloadTasks();
		}

		startTimer();
		updateListViewVisibility();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopTimer();
	}

	private ArrayList<Task> getTasks(boolean updateOnServer) {
		return taskManager.getTasks(updateOnServer);
	}

	private ArrayList<Task> getTasks() {
		return taskManager.getTasks();
	}

	@Override
	public void onIntentReceived(Context context, Intent intent) {
		// On a tasks-changed broadcast the list is rebuilt if tasks are loaded; otherwise only the
		// progress or list visibility is refreshed. Either way a pending reload request is
		// dropped.
		if(intent.getAction().equals("com.dalbedor.frontline.ACTION_TASKS_CHANEGED")) {
			if(taskManager.loadedTasks()) {
				reloadTasks();
			}
			else {
				updateListViewVisibility();
			}

			if(shouldReloadList) {
				shouldReloadList = false;
			}
		}
		else if("com.dalbedor.frontline.CONTROLLER_CLOSE_TASK".equals(intent.getAction())) {
			reloadTasks();
		}
	}

	private void reloadTasks() {
		tasks = getTasks();
		// Re-filtering against the new tasks replaces filteredTasks when the results publish.
		// notifyDataSetChanged redraws at once from the current filteredTasks.
		adapter.getFilter().filter(searchField.getText());
		adapter.notifyDataSetChanged();
		updateListViewVisibility();
	}

	private void updateListViewVisibility() {
		// The progress view shows until the manager reports tasks loaded. INVISIBLE keeps the
		// list's space in the layout.
		if(taskManager.loadedTasks()) {
			progressView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);				
		}
		else {
			progressView.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	}

	public static void setShouldReloadList(boolean reload) {
		shouldReloadList = reload;
	}	

	private void startTimer() {
		if(timer == null) {
			timer = new Timer();
			// The first tick runs at once, then every 1000 ms on the timer's own thread. Each tick
			// passes to the UI thread through countdownTimerDoUIThread.
			timer.scheduleAtFixedRate(new CoutdownTimerTask(), 0, 1000);
		}
	}

	@UiThread
	void countdownTimerDoUIThread() {
		now = new Date();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void stopTimer() {
		if(timer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
			// builds a new one on the next resume.
			timer.cancel();
			timer = null;
		}
	}

	public void rejectTask(String comment) {
		if(currentTask != null) {		
			rejectTask(currentTask, comment);
		}
	}

	public void rejectTask(Task task, String comment) {
		if (task != null) {
			String timestamp = String.format(Locale.ENGLISH, "%d", System.currentTimeMillis());
			// Sends "reject", where TaskActivity sends "close" when it cancels a task.
			TaskFeedbackObject obj = new TaskFeedbackObject(task.getId(), "reject", comment, null, 0, timestamp);
			feedbackUploadQueue.addToQueue(obj,  null);
			task.setState(Task.STATE_CANCELLED);
			taskManager.setTaskCancelled(task.getId());

			// tasks is refreshed here, but the rows redraw from filteredTasks, which is replaced
			// only when the filter next runs.
			tasks = getTasks();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onRadioButtonClicked(View v) {
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every text change re-runs the filter; the results arrive asynchronously in
			// publishResults.
			adapter.getFilter().filter(s);
		}		
	}

	private class OnTaskClickListener implements View.OnClickListener  {
		@Override
		public void onClick(View v) {		
			// Each row view carries its Task as a tag, set in getView.
			Task task = (Task)v.getTag();

			if(task != null) {
				Intent intent = TaskActivity_.intent(TasksActivity.this).get();
				intent.putExtra(TaskActivity.TASK_EXTRA, task);
				startActivity(intent);
			}
		}		
	}	

	private class CoutdownTimerTask extends TimerTask {
		@Override
		public synchronized void run() {
			countdownTimerDoUIThread();			
		}		
	}

	private class TaskListAdapter extends ArrayAdapter<Task> implements Filterable {
		private Context context;
		private int resource;
		private Filter filter;

		public TaskListAdapter(Context context, int resource) {
			super(context, resource);		
			this.context = context;
			this.resource = resource;
		}

		@Override
		public int getCount() {
			// Each count check also shows or hides the empty label, so the label follows the
			// filtered list, including a search that matches nothing.
			int count = filteredTasks.size();
			if(count > 0) {
				noTasksLabel.setVisibility(View.GONE);
			}
			else {
				noTasksLabel.setVisibility(View.VISIBLE);
			}
			return count;
		}

		@Override
		public Task getItem(int position) {
			return filteredTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if(v == null) {
				LayoutInflater li = LayoutInflater.from(context);
				v = li.inflate(resource, parent, false);
			}

			Task task = getItem(position);

			TextView name = (TextView)v.findViewById(R.id.nameField);
			// Numbering is the 1-based position in the filtered list: position 0 with the name
			// "Pump check" shows "1. Pump check".
			name.setText(String.format("%d. %s", position + 1, task.getName()));

			TextView countdown = (TextView)v.findViewById(R.id.timerField);
			countdown.setText(task.getCountdownString(now));

			Button btn = (Button)v.findViewById(R.id.btnDecline);

			if(btn != null) {
				// Tagging the button with its task lets the shared decline listener tell which row
				// was tapped.
				btn.setTag(task);
				btn.setOnClickListener(onButtonDeclineClickListener);
			}

			v.setTag(task);
			v.setOnClickListener(onTaskClickListener);	

			return v;
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new TaskFilter();
			}

			return filter;
		}

		private class TaskFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matches a case-insensitive substring, in the default locale, on the name or the
				// description. A trimmed empty constraint matches every task. Example: "pump"
				// matches "Water Pump".
				String filterString = constraint.toString().toLowerCase(Locale.getDefault()).trim();
				FilterResults results = new FilterResults();

				ArrayList<Task> filteredArray = new ArrayList<Task>();

				for (Task t : tasks) {
					if (t.getName().toLowerCase(Locale.getDefault()).contains(filterString) ||
							t.getDescription().toLowerCase(Locale.getDefault()).contains(filterString)) {
						filteredArray.add(t);
					}
				}

				results.count = filteredArray.size();
				results.values = filteredArray;

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the shown list and redraws it; Filter delivers publishResults on the UI
				// thread.
				filteredTasks = (ArrayList<Task>) results.values;
				notifyDataSetChanged();
			}
		}
	}
}
