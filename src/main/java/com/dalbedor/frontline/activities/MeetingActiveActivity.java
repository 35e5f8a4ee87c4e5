/*
 * Shows the running meeting's countdown and lets the user extend or cancel it. The meeting itself
 * lives in the AlertManager singleton, and every handler re-reads it from there and does nothing
 * once it is null. Countdown ticks arrive as broadcasts and are drawn by updateUI. The countdown
 * is started once, in onServiceConnected, and only when the static flag was set beforehand.
 * Extending and cancelling each call the web API on a background thread and change local state
 * only after the call returns, on the UI thread; cancelling first needs a PIN result, and a duress
 * PIN also logs the user out.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.service.AlertService_;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;

import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.frame_meeting_timer)
public class MeetingActiveActivity extends BaseActivity {

    private static final String TAG = "MeetingActiveActivity";
    /**
     * Ties the PIN screen launched in btnCancelMeetingOnClick to the onPinEnterResult handler.
     */
    private static final int REQ_CODE_CANCEL_MEETING = 177;
    /**
     * Static so it can be set before this activity exists; onServiceConnected reads and clears it,
     * so each setting starts the countdown at most once.
     */
    private static boolean shouldStartCountdown = false;

    @ViewById(R.id.timer)
    TextView timerField;
    @ViewById(R.id.meeting_note)
    EditText meetingNoteField;
    @Bean
    UserManager userManager;

    @Click(R.id.btnBack)
    protected void btnBackOnClick() {
        btnHomeOnClick(null);
    }

    @Override
    public void onBackPressed() {
        btnHomeOnClick(null);
    }

    @Click(R.id.btnMeetingHome)
    protected void btnMeetingHomeOnClick() {
        btnHomeOnClick(null);
    }

    @Click(R.id.btnAdd15)
    protected void btnAdd15OnClick(View view) {
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            // Only add time while the total stays below 24 hours
            if (meeting.getTimeLeft() < 85500) {
                addTimeToMeeting(900);
            }
        }
    }

    @Click(R.id.btnAdd60)
    protected void btnAdd60OnClick(View view) {
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            // Only add time while the total stays below 24 hours
            if (meeting.getTimeLeft() < 82800) {
                addTimeToMeeting(3600);
            }
        }
    }

    @Background
    protected void addTimeToMeeting(int secsToAdd) {
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                try {
                    showIndeterminateProgress(getString(R.string.updatingMeeting));
                    // The server takes minutes, so 900 becomes 15 and 3600 becomes 60. The local
                    // meeting gains the seconds only if this call returns without throwing.
                    apiHelper.updateMeeting(meeting.getId(), secsToAdd / 60);
                    onTimeAddedToMeeting(secsToAdd);
                } catch (WebAPIException e) {
                    showOneButtonDialog(getString(R.string.genericError),
                            e.preferServerMessage());
                    Log.w(TAG, e);
                } catch (Throwable e) {
                    showOneButtonDialog(getString(R.string.genericError),
                            e.getLocalizedMessage());
                    CrashLogUtil.logException(e);
                } finally {
                    // Runs after success and after either kind of failure, so the progress
                    // indicator is always dismissed.
                    dissmissIndeterminateProgress();
                }
            } else {
                showOneButtonDialog(getString(R.string.genericError),
                        getString(R.string.noDataConnection));
            }
        }
    }

    @UiThread
    protected void onTimeAddedToMeeting(int secsToAdd) {
        // Re-read on the UI thread because the meeting may have been cleared while the request
        // ran.
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            meeting.addTime(secsToAdd);
            updateUI(meeting.getTimeLeft());
        }
    }

    @Click(R.id.btnCancelAlert)
    protected void btnCancelMeetingOnClick(View view) {
        CancelAlertActivity_.intent(this).startForResult(REQ_CODE_CANCEL_MEETING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            updateUI(meeting.getTimeLeft());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static void setShouldStartCountdown(boolean should) {
        shouldStartCountdown = should;
    }

    @Override
    public void onServiceConnected(AlertService_ service) {
        if (shouldStartCountdown) {
            // Cleared before use so that a later reconnection does not start the countdown again.
            shouldStartCountdown = false;
            Meeting meeting = AlertManager.getInstance().getMeeting();
            if (meeting != null) {

                service.updateMandownSensitivity();

                service.startCountdownMeeting(meeting);
            }
        }
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        if ("com.dalbedor.fronline.action".equals(intent.getAction())) {
            String action = intent.getStringExtra("extraAction");
            if ("meetingTimerCountdown".equals(action)) {
                // A missing extra falls back to 0, which is drawn as 00:00:00.
                int timeLeftInSeconds = intent.getIntExtra(
                        "extraTimeLeft", 0);
                updateUI(timeLeftInSeconds);
            }
        }
    }

    private void updateUI(int timeLeftInSeconds) {
        // Splits seconds into hours, minutes and seconds, so 3725 gives 01:02:05; Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale is.
        String timeStr = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                (timeLeftInSeconds / 3600), (timeLeftInSeconds / 60) % 60,
                timeLeftInSeconds % 60);
        timerField.setText(timeStr);
    }

    /**
     * Any result other than the two PIN codes, such as leaving the PIN screen, does nothing and
     * the meeting keeps running.
     */
    @OnActivityResult(REQ_CODE_CANCEL_MEETING)
    protected void onPinEnterResult(int resultCode, Intent data) {
        // Result codes of the PIN screen: normal PIN or duress PIN
        if (resultCode == CancelAlertActivity.RESULT_CODE_CORRECT_PIN) {
            cancelMeeting(false);
            doDeactivateDoubleShake();
        } else if (resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
            cancelMeeting(true);
            doDeactivateDoubleShake();
        }
    }

    public void onAlarmLaunched() {
        // Invalidates HomeActivity's state and then returns to it, with CLEAR_TOP removing the
        // activities above it from the task.
        HomeActivity.invalidateState();
        HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    @Background
    protected void cancelMeeting(boolean forDuress) {
        Meeting meeting = AlertManager.getInstance().getMeeting();
        if (meeting != null) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                try {
                    showIndeterminateProgress(getString(R.string.cancellingMeeting));
                    // The local meeting is cleared only after the server accepts the cancel; on
                    // failure it stays active and the error is shown.
                    apiHelper.cancelMeeting(meeting.getId());
                    onMeetingCancelled(forDuress);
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
    }

    @UiThread
    protected void onMeetingCancelled(boolean forDuress) {
        // Both branches clear the stored meeting and stop shake listening. A normal PIN just goes
        // home, while a duress PIN logs out and opens the login screen with its duress PIN flag
        // set.
        if (!forDuress) {
            AlertManager.getInstance().setMeeting(null);
            isListeningShake = false;
            this.btnHomeOnClick(null);
        } else {
            AlertManager.getInstance().setMeeting(null);
            isListeningShake = false;
            logoutDuress();
            LoginActivity.setShouldStartDuressPinActivity(true);
            LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        }
    }
}
