package com.dalbedor.frontline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalbedor.frontline.activities.CloseTaskActivity;
import com.dalbedor.frontline.activities.CloseTaskActivity_;
import com.dalbedor.frontline.activities.TasksActivity;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;

import java.util.ArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Declines a task from the task list: the user confirms, then picks one of the user's rejection
 * reasons, or video evidence, which opens CloseTaskActivity for the task.
 */
@EBean
public class DeclineTaskHelper {
	private static final String REASON_DIALOG_TAG = "reason_choice_dialog_tag";
	private static final int[] REASON_IDS = { R.id.reason1, R.id.reason2, R.id.reason3, R.id.reason4 };

	@Bean
	UserManager userManager;

	private TasksActivity parent;

	public void setParent(TasksActivity parent) {
		this.parent = parent;
	}

	/**
	 * For the rows' decline buttons; each button's tag is its Task.
	 */
	public View.OnClickListener getOnButtonDeclineClickListener() {
		return new OnButtonDeclineClickListener();
	}

	private void showReasonDialog(final Task task) {
		final View view = LayoutInflater.from(parent).inflate(R.layout.reason_choice_dialog, null);
		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
		UserData user = userManager.getPrimaryUser();
		ArrayList<String> reasons = user != null ? user.getTaskRejectionReasons() : null;
		int count = reasons != null ? reasons.size() : 0;

		// The layout holds four reason buttons; unused ones are hidden, further reasons are added
		// before the video choice.
		for (int i = 0; i < Math.max(count, REASON_IDS.length); i++) {
			RadioButton button;
			if (i < REASON_IDS.length) {
				button = (RadioButton) view.findViewById(REASON_IDS[i]);
			} else {
				button = new RadioButton(parent);
				radioGroup.addView(button, radioGroup.indexOfChild(view.findViewById(R.id.reasonVideo)));
			}
			if (i < count) {
				button.setText(reasons.get(i));
			} else {
				button.setVisibility(View.GONE);
			}
		}

		final AlertDialog dialog = new AlertDialog.Builder(parent).setTitle(R.string.reasonChoiceTitle).setView(view).create();
		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checkedId = radioGroup.getCheckedRadioButtonId();
				if (checkedId == View.NO_ID) {
					return;
				}
				if (checkedId == R.id.reasonVideo) {
					Intent intent = CloseTaskActivity_.intent(parent).get();
					intent.putExtra(CloseTaskActivity.TASK_ID_TO_DECLINE_EXTRA, task.getId());
					parent.startActivity(intent);
				} else {
					RadioButton reason = (RadioButton) radioGroup.findViewById(checkedId);
					parent.rejectTask(task, reason.getText().toString());
				}
				dialog.dismiss();
			}
		});

		SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
		dialogFragment.setDialog(dialog);
		dialogFragment.show(parent.getSupportFragmentManager(), REASON_DIALOG_TAG);
	}

	private class OnButtonDeclineClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Task task = (Task) v.getTag();

			if (task != null) {
				String msg = parent.getString(R.string.areYouSureYouWantToDeclineTask) + " '" + task.getName() + "'?";
				parent.showTwoButtonDialog(parent.getString(R.string.confirm), msg, R.string.yes, R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									showReasonDialog(task);
								}
								dialog.dismiss();
							}
						}, true);
			}
		}
	}
}
