/*
 * Extends LastLocationActivity to fill in its beans, intent extras and views, and to move chosen
 * superclass methods onto the main thread or a background executor. onCreate makes its own
 * OnViewChangedNotifier current, so init_ registers this activity as listener and injects beans
 * and extras before super.onCreate runs. The previous notifier is then restored, and
 * setContentView fires notifyViewChanged, which reaches onViewChanged to bind views, attach click
 * handlers and run the after-views methods. Overridden UI methods post to handler_, overridden
 * work methods go to BackgroundExecutor, and setIntent re-reads the extras.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.GooglePlacesResponse;
import com.dalbedor.frontline.entities.InstructionSpeaker_;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.GoogleDirectionsClient_;
import com.dalbedor.frontline.webapi.GooglePlacesClient_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LastLocationActivity_
    extends LastLocationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys under which injectExtras_ looks for the four extras. The route point is stored under
     * "scanTask", so a sender must use these constants rather than the field names.
     */
    public static final String ALERT_EXTRA = "alert";
    public static final String TASK_EXTRA = "task";
    public static final String ROUTE_POINT_EXTRA = "scanTask";
    public static final String ROUTE_POINT_TASK_ID_EXTRA = "taskId";
    /**
     * Owned by this instance; setContentView calls notifyViewChanged on it, which reaches
     * onViewChanged because init_ registers this activity while this notifier is the current one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread. A call
     * made on the UI thread also runs later, after the current callback returns.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces; it is kept here so it can be put back
        // once registration and super.onCreate are done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so beans and extra fields are already set when the superclass onCreate
        // uses them.
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back keeps registrations made by later code off this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout triggers onViewChanged through the override below, so views are
        // bound only after super.onCreate has finished.
        setContentView(R.layout.last_location_activity);
    }

    /**
     * Runs while this activity's notifier is current; registration comes first, so the listener is
     * in place before setContentView fires.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        BaseActivityWiring.init_(this);
        // Extras are read before super.onCreate, so the superclass sees alert, task, routePoint
        // and routePointTaskId already filled.
        injectExtras_();
        // Both speaker fields get the bean: this one hides MapActivity's.
        ((MapActivity) this).speaker = InstructionSpeaker_.getInstance_(this);
        speaker = InstructionSpeaker_.getInstance_(this);
        // Created as @RestService does, one client per activity.
        googlePlacesClient = new GooglePlacesClient_(this);
        // These hide BaseActivity's fields, which BaseActivityWiring has set.
        userManager = UserManager_.getInstance_(this);
        taskManager = TaskManager_.getInstance_(this);
        notificationManager = NotifyManager_.getInstance_(this);
        directionsClient = new GoogleDirectionsClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the superclass has attached the content, so findViewById in
        // onViewChanged finds the new views. All three overloads do the same, so any later
        // setContentView call rebinds the views and runs the after-views methods again.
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

    /**
     * Entry point for callers, e.g. LastLocationActivity_.intent(context).start(); the builder
     * targets this subclass, not LastLocationActivity.
     */
    public static LastLocationActivity_.IntentBuilder_ intent(Context context) {
        return new LastLocationActivity_.IntentBuilder_(context);
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras. In that case, as with any
        // single missing key, the matching field keeps the value it had, so a new intent without
        // "task" leaves the previous task in place.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(ALERT_EXTRA)) {
                alert = extras_.getParcelable(ALERT_EXTRA);
            }
            if (extras_.containsKey(TASK_EXTRA)) {
                task = extras_.getParcelable(TASK_EXTRA);
            }
            if (extras_.containsKey(ROUTE_POINT_EXTRA)) {
                routePoint = extras_.getParcelable(ROUTE_POINT_EXTRA);
            }
            if (extras_.containsKey(ROUTE_POINT_TASK_ID_EXTRA)) {
                // Read as a String; under Bundle's rules, a value of another type stored under
                // "taskId" yields null here.
                routePointTaskId = extras_.getString(ROUTE_POINT_TASK_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Runs after super.setIntent, so getIntent inside injectExtras_ returns the new intent.
        injectExtras_();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the extra fields change on a new intent; views are not rebound and the after-views
        // methods do not run again.
        super.onNewIntent(intent);
        // A screen brought back to the front navigates to the target of the new intent.
        setIntent(intent);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Base views and handlers are bound before this screen's own, so the after-views methods
        // at the end see both.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // Kept as a plain View, without a cast.
        mapOverlay = hasViews.findViewById(R.id.mapOverlay);
        btnEmergency = ((TextView) hasViews.findViewById(R.id.btnEmergency));
        btnZones = ((TextView) hasViews.findViewById(R.id.btnZones));
        btnTasks = ((TextView) hasViews.findViewById(R.id.btnTasks));
        searchField = ((EditText) hasViews.findViewById(R.id.searchField));
        btnRefresh = ((ImageButton) hasViews.findViewById(R.id.btnRefresh));
        instructionsField = ((TextView) hasViews.findViewById(R.id.instructionsField));
        addressField = ((TextView) hasViews.findViewById(R.id.addressField));
        btnArrived = ((Button) hasViews.findViewById(R.id.btnArrived));
        btnSound = ((ImageButton) hasViews.findViewById(R.id.btnSound));
        {
            // Each handler is attached only when the layout has that id; a view that is missing is
            // skipped without error.
            View view = hasViews.findViewById(R.id.btnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            // The emergency button dispatches to btnPoliceOnClick.
            View view = hasViews.findViewById(R.id.btnEmergency);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnPoliceOnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnZones);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnZonesOnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnTasks);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnTasksOnClick();
                    }

                });
            }
        }
        {
            // imgBtnBack and btnBack share the same handler, btnBackOnClick.
            View view = hasViews.findViewById(R.id.imgBtnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnRefresh);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnRefreshOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnArrived);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnArrivedOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnSound);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LastLocationActivity_.this.btnSoundOnClick(view);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // afterViews and the three calls after it run once every field above is bound, so they may
        // use any of these views. A view absent from the layout leaves its field null.
        afterViews();
        loadRefershButtonAnimation();
        initSoundIcon();
        updateAddressLabel();
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Posted even when already on the UI thread, so the dialog appears after the caller
        // returns rather than during it; the other dialog and progress methods below work the same
        // way.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Delayed 10 ms, while showIndeterminateProgress posts with no delay. If show and dismiss
        // are both called at time t, show runs first and dismiss about 10 ms later, so the dismiss
        // never runs before the progress it closes.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // Waits 500 ms before the superclass closes the sidebar.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop of the soft alert service both wait 100 ms, so on the UI thread they run
        // in the same order they were called.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void putPlacesMarkers(final GooglePlacesResponse response) {
        // Unlike the other UI overrides, this one runs inline when already on the main thread and
        // posts only from other threads. A main-thread caller therefore sees the markers placed
        // when the call returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            LastLocationActivity_.super.putPlacesMarkers(response);
            return;
        }
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.putPlacesMarkers(response);
            }

        });
    }

    @Override
    protected void updateBottomButtons() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.updateBottomButtons();
            }

        });
    }

    @Override
    protected void updatePlaceMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.updatePlaceMarkers();
            }

        });
    }

    @Override
    protected void updateZoneMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.updateZoneMarkers();
            }

        });
    }

    @Override
    protected void updateTaskMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.updateTaskMarkers();
            }

        });
    }

    @Override
    protected void processSearchResults(final GooglePlacesResponse response) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.processSearchResults(response);
            }

        });
    }

    @Override
    public void drawPath(final List<LatLng> points) {
        // The runnable holds the caller's list reference, so changes made to that list before it
        // runs are seen by drawPath.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.drawPath(points);
            }

        });
    }

    @Override
    protected void startRefreshingRoute() {
        // startRefreshingRoute and stopRefreshingRoute are both posted without delay, so they run
        // on the UI thread in call order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.startRefreshingRoute();
            }

        });
    }

    @Override
    protected void stopRefreshingRoute() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.stopRefreshingRoute();
            }

        });
    }

    @Override
    protected void showSuitableInstruction() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LastLocationActivity_.super.showSuitableInstruction();
            }

        });
    }

    @Override
    protected void getNearbyPlaces() {
        // Queued on BackgroundExecutor, so the call returns at once and the superclass body runs
        // on a worker thread. Any Throwable is caught and handed to the default uncaught exception
        // handler with that worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    LastLocationActivity_.super.getNearbyPlaces();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void doSearchInBackground(final String search) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // search is captured as a final parameter and passed unchanged to the
                    // superclass on the worker thread.
                    LastLocationActivity_.super.doSearchInBackground(search);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void obtainRoute() {
        // Each call queues one task; the caller is not told when it ends or whether it failed,
        // except through the uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    LastLocationActivity_.super.obtainRoute();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void doRefreshRoute() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    LastLocationActivity_.super.doRefreshRoute();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds the intent that opens this subclass.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LastLocationActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LastLocationActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // From an Activity, the launch goes through ActivityCompat with the stored options,
            // and any result returns to that Activity. From another Context it uses plain
            // startActivity, so requestCode and lastOptions are not used.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
