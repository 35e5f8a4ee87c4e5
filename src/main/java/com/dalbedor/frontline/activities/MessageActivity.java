/*
 * Shows one message, marks it read and removes the new-message notification. The message comes
 * from the intent extra, or else from the message manager.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Message;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.message_activity)
public class MessageActivity extends BaseActivity {

    public static final String MESSAGE_EXTRA = "message";

    @Extra
    Message message;

    @ViewById
    TextView titleField;
    @ViewById
    TextView descriptionField;

    @Click(R.id.btnBack)
    protected void btnBackOnClick(View view) {
        onBackPressed();
    }

    @AfterViews
    protected void updateMessageDescription() {
        // Falls back to the message manager's current message when no extra was passed. If that is
        // also null, the fields stay unchanged, but the notification is still removed.
        if (message == null) {
            message = this.messageManager.getCurrentMessage();
        }

        if (message != null) {
            titleField.setText(message.getTitle());
            descriptionField.setText(message.getMessage());

            messageManager.setMessageRead(message.getId());
        }

        this.notifyManager.removeNewMessageNotification(this);
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        if ("com.dalbedor.frontline.ACTION_NEW_MESSAGE".equals(intent.getAction())) {
            // A new message only flags the message list to refresh; the message shown on this
            // screen does not change.
            MessagesActivity.setShouldRefreshList(true);
        }
    }
}
