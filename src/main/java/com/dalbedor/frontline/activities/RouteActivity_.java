/*
 * RouteActivity_ is the class that actually runs RouteActivity. It reads the task extra before the
 * base onCreate, binds titleField, list and the back button once the layout is set, and then calls
 * initSidebar and populateList. onActivityResult sends each result to the scan or photo handler by
 * its request code. The dialog, progress, sidebar, login, alert-service, onPointDone and
 * onTaskFinished calls are posted to a main-looper Handler, some of them with a delay.
 * sendScanResult and finishTask are handed to BackgroundExecutor, which lets RouteActivity call UI
 * methods from its network work. IntentBuilder_ starts this subclass, so all of this wiring
 * applies.
 */
package com.dalbedor.frontline.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.RoutePoint;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteActivity_
    extends RouteActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered in init_ and calls onViewChanged after each setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper handler that every UI override posts to, whichever thread calls it.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the registration in
        // init_ lands in this activity's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the base onCreate triggers onViewChanged, and task has already
        // been injected by then.
        setContentView(R.layout.route_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so task is set before any view callback runs.
        injectExtras_();
        BaseActivityWiring.init_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView form notifies the listener, so the views are bound again whichever
        // form is used.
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

    public static RouteActivity_.IntentBuilder_ intent(Context context) {
        return new RouteActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        BaseActivityWiring.onViewChanged_(this, hasViews);
        titleField = ((TextView) hasViews.findViewById(R.id.titleField));
        list = ((ListView) hasViews.findViewById(R.id.list));
        {
            View view = hasViews.findViewById(R.id.btnBack);
            // The back handler is attached only when the layout contains btnBack.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        RouteActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // populateList runs last because it writes to titleField and list, which are bound just
        // above.
        populateList();
    }

    private void injectExtras_() {
        // Without extras, or without a "task" key, task keeps its previous value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("task")) {
                task = extras_.getParcelable("task");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent replaces task through the extras, but the list is not rebuilt here.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first, and request codes that match neither case fall
        // through the switch.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SCAN:
                // data can be null on a cancel; onScanResult checks for that.
                RouteActivity_.this.onScanResult(resultCode, data);
                break;
            case REQ_CODE_PHOTO:
                // The result Intent is not passed on, because the photo's location is already held
                // in photoUri.
                RouteActivity_.this.onPhotoResult(resultCode);
                break;
        }
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Posting defers the dialog to a later pass of the main loop, even when this is called on
        // the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Dismissal waits 10 ms, so a progress show posted just before it runs first and is then
        // dismissed.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // The sidebar closes 500 ms after the call, and each call schedules its own close.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop both wait 100 ms, so a start followed by a stop still runs in that order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void onPointDone(final RoutePoint point) {
        // Posted so that the base method touches the adapter on the main thread when
        // sendScanResult's background task calls it.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.onPointDone(point);
            }

        });
    }

    @Override
    protected void onTaskFinished() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                RouteActivity_.super.onTaskFinished();
            }

        });
    }

    @Override
    protected void sendScanResult(final RoutePoint point, final Location location) {
        // Zero delay starts the task at once on the executor instead of on the calling thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    RouteActivity_.super.sendScanResult(point, location);
                } catch (Throwable e) {
                    // A throwable from the task goes to the default uncaught handler instead of
                    // being lost in the executor; the base method already catches WebAPIException
                    // itself.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void finishTask(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // The location was read on the calling thread before the hand-off, and only
                    // the request runs here.
                    RouteActivity_.super.finishTask(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<RouteActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            // Targets RouteActivity_ rather than RouteActivity, so extras injection and the thread
            // hand-offs apply.
            super(context, RouteActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // Only an Activity can receive a result; any other context starts the screen without
            // one and ignores requestCode.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
