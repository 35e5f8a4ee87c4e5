/*
 * Wires MessageActivity to its intent, layout and main thread: it injects a parcelable message
 * from the intent, binds the title and description text views and the back button, and posts
 * chosen calls. init_ reads the extra under MessageActivity.MESSAGE_EXTRA before super.onCreate,
 * so message is already set while the superclass sets up. Setting the layout then fires
 * onViewChanged, which binds views and runs initSidebar and updateMessageDescription. setIntent
 * re-reads the extra, so a replaced intent can change message.
 */
package com.dalbedor.frontline.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageActivity_
    extends MessageActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes init_ register on onViewChangedNotifier_; the displaced notifier comes
        // back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // titleField and descriptionField are null until this call triggers onViewChanged.
        setContentView(R.layout.message_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before the base wiring and before super.onCreate, so message is set
        // before either of them runs.
        injectExtras_();
        BaseActivityWiring.init_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super lets lookups see the new hierarchy; each overload rebinds on any
        // content change.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Activity's findViewById is generic on this SDK; this plain override also implements HasViews.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public static MessageActivity_.IntentBuilder_ intent(Context context) {
        return new MessageActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // Null if the id is missing; another view type under it throws ClassCastException.
        titleField = ((TextView) hasViews.findViewById(R.id.titleField));
        descriptionField = ((TextView) hasViews.findViewById(R.id.descriptionField));
        {
            View view = hasViews.findViewById(R.id.btnBack);
            // The listener is attached only when the back button exists, and here the handler gets
            // the clicked view.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MessageActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // Runs after both text views are bound and after init_ injected message, so each of them
        // is set when it is called.
        updateMessageDescription();
    }

    private void injectExtras_() {
        // With no extras at all, message keeps whatever value it had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Only a present key overwrites message; an intent lacking it leaves the earlier value
            // rather than clearing it.
            if (extras_.containsKey(MessageActivity.MESSAGE_EXTRA)) {
                message = extras_.getParcelable(MessageActivity.MESSAGE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Super runs first so that getIntent returns newIntent when injectExtras_ reads it.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * The parameter named message shadows the injected message field, so inside the runnable
     * message is the dialog text passed in, not the parcelable; the same holds for the other
     * overloads and showIndeterminateProgress below.
     */
    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Queued on the main thread, so the caller returns before the dialog shows, even when
        // called from that thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // The 10 ms delay keeps this behind an immediate show posted just before it from one
        // thread: the show runs at t and the dismissal at t+10 ms.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // The sidebar closes 500 ms after the call.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        // Callable from any thread; userData is captured and passed to the superclass body on the
        // UI thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop share a 100 ms delay, so when called from one thread they run in calling
        // order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MessageActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MessageActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, MessageActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // Only an Activity context can deliver a result; otherwise startActivity is used and
            // requestCode and lastOptions are dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
