/*
 * Lets the user pick a meeting length on two wheels and an optional man-down check, then passes a
 * new Meeting to the notes screen. The length in seconds and the man-down delay are set on the
 * Meeting, which travels as a parcelable extra under MEETING_EXTRA.
 */
package com.dalbedor.frontline.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.dalbedor.frontline.Mandown;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Meeting;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.frame_meeting)
public class MeetingTimerActivity extends BaseActivity {
    public static final String MEETING_EXTRA = "meeting_extra";

    @ViewById(R.id.hour)
    WheelView hours;

    @ViewById(R.id.mins)
    WheelView mins;

    @ViewById(R.id.toggleButtonManDown)
    ToggleButton manDownToggleButton;

    @Click(R.id.btnBack)
    protected void btynBackOnClick() {
        onBackPressed();
    }

    @AfterViews
    protected void initWheelViews() {
        // Hours run 0 to 23 and minutes 0 to 59, and only the minute wheel wraps around; the
        // default selection is 0 h 05 min.
        hours.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        mins.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
        mins.setCyclic(true);
        hours.setCurrentItem(0);
        mins.setCurrentItem(5);
    }

    @Click(R.id.btnSubmit)
    protected void btnSubmitOnClick(View v) {
        int hrs = hours.getCurrentItem();
        int mns = mins.getCurrentItem();

        // A zero length is refused; otherwise 1 h 30 min gives 1 × 3600 + 30 × 60 = 5400 seconds.
        if (hrs != 0 || mns != 0) {
            Meeting meeting = new Meeting("12345678", 0L, hrs * 3600 + mns * 60, "");

            Mandown mandown = new Mandown(this);

            if (manDownToggleButton.isChecked()) {
                // The timeout is multiplied by 60, so a value of 5 gives 300; the delay is 0 when
                // the toggle is off.
                meeting.setManDownDelay(mandown.nonActivityTimeout * 60);
            } else {
                meeting.setManDownDelay(0);
            }

            Intent intent = MeetingNotesActivity_.intent(this).get();
            intent.putExtra(MEETING_EXTRA, meeting);
            startActivity(intent);

        } else {
            showOneButtonDialog(R.string.error, R.string.activityTimeIsEmpty);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
