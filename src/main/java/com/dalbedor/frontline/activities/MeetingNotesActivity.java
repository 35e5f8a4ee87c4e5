/*
 * Collects the meeting note, creates the meeting on the server and hands it to the active-meeting
 * screen. The meeting arrives as a parcel built by MeetingTimerActivity, and submitting stores the
 * note on it. createMeeting then sends the note and duration from a background thread. On success
 * the server's id is set on the meeting, and onMeetingCreated, on the UI thread, sets
 * MeetingActiveActivity's countdown flag, decides on shake listening, publishes the meeting to
 * AlertManager and starts that screen.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.frame_meeting_note)
public class MeetingNotesActivity extends BaseActivity {
    private static final String TAG = "MeetingNotesActivity";

    @Extra
    Meeting meeting;

    @ViewById(R.id.meeting_note)
    EditText meetingNoteField;

    @Bean
    SettingsManager settingsManager;

    @AfterViews
    protected void initMeeting() {
        // Replaces whatever @Extra injected with the parcel stored under MeetingTimerActivity's
        // key, which is the key that screen writes.
        meeting = (Meeting) getIntent().getParcelableExtra(MeetingTimerActivity.MEETING_EXTRA);
    }

    @Click(R.id.btnBack)
    protected void btynBackOnClick() {
        onBackPressed();
    }

    @Click(R.id.btnSubmit)
    protected void btnSubmitOnClick(View view) {
        String note = meetingNoteField.getText().toString();
        // An empty note is refused with a notice, and nothing is sent.
        if (note == null || note.length() == 0) {
            showOneButtonDialog(R.string.notice, R.string.youMustEnterNotes);
        } else {
            meeting.setMessage(note);
            createMeeting();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSoftKeyboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    /**
     * Posted to the UI thread 100 ms after onResume rather than run inside it.
     */
    @UiThread(delay = 100)
    protected void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(meetingNoteField, 0);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(meetingNoteField.getWindowToken(), 0);
    }

    @Background
    protected void createMeeting() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            try {
                showIndeterminateProgress(getString(R.string.creatingMeeting));
                // The returned id replaces the one the meeting was built with, so the later update
                // and cancel calls in MeetingActiveActivity use the server's id.
                String meetingId = apiHelper.createMeeting(meeting.getMessage(),
                        meeting.getDuration());
                meeting.setId(meetingId);
                onMeetingCreated();
            } catch (WebAPIException e) {
                showOneButtonDialog(getString(R.string.genericError),
                        e.preferServerMessage());
                Log.w(TAG, e);
            } catch (Throwable e) {
                showOneButtonDialog(getString(R.string.genericError),
                        e.getLocalizedMessage());
                CrashLogUtil.logException(e);
            } finally {
                dissmissIndeterminateProgress();
            }
        } else {
            showOneButtonDialog(getString(R.string.genericError),
                    getString(R.string.noDataConnection));
        }
    }

    @UiThread
    protected void onMeetingCreated() {
        // Must be set before the start below so that the new screen's onServiceConnected starts
        // the countdown.
        MeetingActiveActivity.setShouldStartCountdown(true);

        if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE ||
                meeting.isManDown()) {
            // Listen for shakes with shake-to-activate or when man-down was selected
            isListeningShake = true;
        }

        // Done before the meeting is published, so the screen that reads it from AlertManager sees
        // the reset value.
        meeting.resetManDownTimeLeft();

        AlertManager.getInstance().setMeeting(meeting);
        MeetingActiveActivity_.intent(this).start();
    }
}
