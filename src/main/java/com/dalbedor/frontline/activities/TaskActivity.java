/*
 * Shows one task passed in as an extra: its name, an HTML description with the address, an
 * optional end time, and buttons chosen by whether the task has route points or a location.
 * Declining goes through a chain of dialogs, first a confirmation and then a choice of video or
 * text evidence. Video opens the close-task screen with the task id; text collects a note and
 * calls rejectTask. rejectTask queues a "close" feedback record, marks the task cancelled, flags
 * the task list for reload and returns home after 100 ms. Two static flags let other screens ask
 * this one to reload its task before a route starts, or to finish on its next resume.
 */
package com.dalbedor.frontline.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.entities.TaskFeedbackObject;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;

import java.text.DateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.task_activity)
public class TaskActivity extends BaseActivity {
	/**
	 * Id given to the EditText built for the text-evidence dialog, so OnTextReasonEnteredListener
	 * can find that field again inside the dialog.
	 */
	private static final int REASON_EDIT_TEXT_ID = 1001;
	private static final String TEXT_REASON_DIALOG_TAG = "text_reason_dialog_tag";
	/**
	 * Static, so it is shared by every instance and can be set from elsewhere through
	 * setShouldReloadTask. It is read and cleared only when Start is pressed.
	 */
	public static boolean shouldReloadTask = false;
	/**
	 * Set through setTaskClosed and checked in onResume, where it is cleared and this screen
	 * finishes.
	 */
	private static boolean taskIsClosed = false;

	public static final String TASK_EXTRA = "task";

	@Extra
	Task task;

	@ViewById
	TextView titleField;

	@ViewById
	TextView dateField;

	@ViewById
	TextView descriptionField;

	@ViewById
	Button btnNavigate;

	@ViewById
	Button btnStart;

	@ViewById
	Button btnDecline;

	@Bean
	NotifyManager notificationManager;

	@Bean
	TaskManager taskManager;

	/**
	 * Shared formatter for the end time: LONG date and MEDIUM time in the default locale.
	 */
	private static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);	

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	@Click(R.id.btnNavigate)
	protected void onNavigateClicked(View v) {
		if(task != null) {
			// SINGLE_TOP with REORDER_TO_FRONT brings an existing location screen forward rather
			// than stacking a new one; the task still travels as an extra.
			Intent intent = LastLocationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).get();
			intent.putExtra(TASK_EXTRA, task);
			startActivity(intent);
		}
	}

	@Click(R.id.btnStart)
	protected void btnStartOnClick(View v) {
		if(task != null) {
			// Replaces the held task with the manager's current copy once per reload request. If
			// the lookup returns null, nothing is started.
			if(shouldReloadTask) {
				task = taskManager.getTaskById(task.getId());
				shouldReloadTask = false;
			}

			// A route screen starts only for tasks with route points, matching when
			// showOrHideBottomButtons shows Start.
			if(task != null && task.getRoutePoints() != null) {	
				Intent intent = RouteActivity_.intent(this).get();
				intent.putExtra(TASK_EXTRA, task);
				startActivity(intent);
			}
		}
	}

	@Click(R.id.btnDecline)
	protected void btnDeclineOnClick(View v) {
		if(task != null) {
			// The prompt is the localized question followed by the task name in single quotes and
			// a question mark.
			String msg = getString(R.string.areYouSureYouWantToCloseTask) + " '" + task.getName() + "'?";
			showTwoButtonDialog(getString(R.string.confirm), msg, R.string.yes, R.string.no, new OnDeclineConfirmedClickListener(), true);
		}
	}

	@AfterViews
	protected void updateTaskDescription() {
		if(task != null) {
			titleField.setText(task.getName());
			// fromHtml renders the br and strong tags built by getFormattedDescription.
			descriptionField.setText(Html.fromHtml(getFormattedDescription(task)));

			if(task.hasEndTime()) {
				dateField.setText(df.format(task.getEndTimeAsDate()));
			}
			else {
				// Without an end time the date line is removed from the layout instead of being
				// shown empty.
				dateField.setVisibility(View.GONE);
			}
		}
	}

	@AfterViews
	protected void showOrHideBottomButtons() {
		if(task != null) {
			// Start and Decline are exclusive: a task with route points gets Start, any other gets
			// Decline. Navigate depends only on whether a location is set.
			if(task.getRoutePoints() != null) {
				btnStart.setVisibility(View.VISIBLE);
				btnDecline.setVisibility(View.GONE);
			}
			else {
				btnStart.setVisibility(View.GONE);
				btnDecline.setVisibility(View.VISIBLE);
			}

			if(task.getLocation() != null) {
				btnNavigate.setVisibility(View.VISIBLE);
			}
			else {
				btnNavigate.setVisibility(View.GONE);
			}
		}	
	}

	@Override
	public void onIntentReceived(Context context, Intent intent) {
		super.onIntentReceived(context, intent);

		// Reacts only to close-task broadcasts whose taskId extra equals this task's id.
		if("com.dalbedor.frontline.CONTROLLER_CLOSE_TASK".equals(intent.getAction())) {
			String taskId = intent.getStringExtra("taskId");

			if(task.getId() != null && task.getId().equals(taskId)) {
				// While fragments are showing, the notification's OK listener does the navigation.
				// Otherwise the task list is brought back at once, with CLEAR_TOP removing the
				// activities above it.
				if(areFragmentsActive()) {
					//Important: Listener for notification handles activity behavior when closing after receiving notification
					notificationManager.showActivityNotification(this, getString(R.string.taskClosed), getString(R.string.taskClosedMessage), getString(android.R.string.ok), new AlertCancelledClickListener());
				}
				else {
					TasksActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before finishing so that a later instance does not finish as well.
		if(taskIsClosed) {
			taskIsClosed = false;
			finish();
		}
	}

	private String getFormattedDescription(Task task) {
		String formatted = "";
		String line1 = "";
		String line2 = "";

		String address = task.getAddress();

		if(address != null) {
			// Only the first newline splits: "12 Main St\nUnit 4\nTown" gives line1 "12 Main St"
			// and line2 "Unit 4\nTown". A null address leaves both lines empty.
			int index = address.indexOf("\n");

			if(index != -1) {
				line1 = address.substring(0, index);
				line2 = address.substring(index + 1);
			}
			else {
				line1 = address;
				line2 = "";
			}
		}

		// Example: description "Check pump" and address "12 Main St\nTown" give "Check
		// pump<br/><br/><strong>12 Main St</strong><br/>Town".
		formatted = String.format("%s<br/><br/><strong>%s</strong><br/>%s", task.getDescription(), line1, line2);
		return formatted;
	}

	public static void setShouldReloadTask() {
		shouldReloadTask = true;
	}

	public void rejectTask(String comment) {
		if (task != null) {
			// Epoch milliseconds as a plain decimal; Locale.ENGLISH keeps ASCII digits whatever
			// the device locale.
			String timestamp = String.format(Locale.ENGLISH, "%d", System.currentTimeMillis());
			TaskFeedbackObject obj = new TaskFeedbackObject(task.getId(), "close", comment, null, 0, timestamp);
			// The feedback is only queued for upload, while the local state is changed right away.
			// TasksActivity picks up the change the next time it resumes.
			feedbackUploadQueue.addToQueue(obj, null);
			task.setState(Task.STATE_CANCELLED);
			taskManager.setTaskCancelled(task.getId());
			TasksActivity.setShouldReloadList(true);

			// The annotation runs this 100 ms later on the UI thread. It opens home with
			// CLEAR_TOP|SINGLE_TOP, which removes this screen and any others above home.
			finishAfterDelay();
		}
	}

	//Asks whether the evidence for closing the task is given as video or as text.
	private void showVideoEvidenceDialog() {
		showTwoButtonDialog(getString(R.string.select), getString(R.string.howWouldYouLikeToGiveEvidence), R.string.video, R.string.text, new OnReasoningMethodChosenClickListener(), true);
	}

	public void onRadioButtonClicked(View v) {
		// Do nothing, here for onClick method.
	}

	@UiThread(delay=100)
	public void finishAfterDelay() {
		HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public static void setTaskClosed() {
		taskIsClosed = true;
	}

	private class OnTextReasonEnteredListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog df = (AlertDialog)dialog;

			if (df != null) {
				// Found by REASON_EDIT_TEXT_ID. When the field exists, the keyboard is hidden and
				// the task is rejected with the typed text, which may be empty.
				EditText reasonEdittext = (EditText)df.findViewById(REASON_EDIT_TEXT_ID);

				if (reasonEdittext != null) {
					String reason = reasonEdittext.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reasonEdittext.getWindowToken(), 0);


					if (task != null) {
						rejectTask(reason);
					}
				} else {
					dialog.dismiss();
				}
			} else {
				dialog.dismiss();
			}
		}		
	}

	private class OnDeclineConfirmedClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive (Yes) button moves on to the evidence choice; either button
			// dismisses this dialog.
			if(which == AlertDialog.BUTTON_POSITIVE) {
				showVideoEvidenceDialog();
			}
			dialog.dismiss();
		}
	}

	private class AlertCancelledClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Runs when OK is pressed on the task-closed notification and returns to the task list
			// with CLEAR_TOP|SINGLE_TOP.
			TasksActivity_.intent(TaskActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		}		
	}

	private class OnReasoningMethodChosenClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button opens the close screen. The task id is added only while a task
			// is held, so that screen can start without it.
			if(which == DialogInterface.BUTTON_POSITIVE) {				
				Intent intent = CloseTaskActivity_.intent(TaskActivity.this).get();

				if(task != null) {
					intent.putExtra("taskToDeclineIdExtra", task.getId());
				}
				startActivity(intent);
			}
			else {
				if(task != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(TaskActivity.this);
					// The EditText is built in code and given REASON_EDIT_TEXT_ID. Only an OK
					// button is set, and its listener reads the text back.
					EditText input = new EditText(TaskActivity.this);

					LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					input.setLayoutParams(matchParams);
					input.setId(REASON_EDIT_TEXT_ID);
					input.setMinLines(2);
					input.requestFocus();

					alert.setTitle(getString(R.string.evidence));
					alert.setMessage(getString(R.string.writeYourNotesHere));
					alert.setView(input);					
					alert.setPositiveButton(getString(android.R.string.ok), new OnTextReasonEnteredListener());

					AlertDialog dlg = alert.create();
					// The AlertDialog is hosted in a SimpleDialogFragment and shown under
					// TEXT_REASON_DIALOG_TAG through the support fragment manager.
					SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
					dialogFragment.setDialog(dlg);
					dialogFragment.show(TaskActivity.this.getSupportFragmentManager(), TEXT_REASON_DIALOG_TAG);	

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Forces the soft keyboard open so the note can be typed at once.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} 
			}
			// The choice dialog is dismissed on either button, after the next screen or dialog has
			// been started.
			dialog.dismiss();			
		}
	}
}
