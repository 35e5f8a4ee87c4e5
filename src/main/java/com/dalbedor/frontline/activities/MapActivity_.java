/*
 * Subclasses MapActivity to inject its collaborators, bind its views and move work between
 * threads. onCreate fills the speaker, places-client, user-manager and task-manager fields.
 * Setting the layout then triggers onViewChanged, which binds the map overlay, three bottom
 * buttons and the search field, attaches click handlers, and runs initSidebar and afterViews.
 * Dialogs, progress, the marker and button updates, and search-result handling are queued on a
 * main-thread Handler. getNearbyPlaces and doSearchInBackground run on the BackgroundExecutor
 * instead. The nested builder starts this subclass so that all of this wiring is in place.
 */
package com.dalbedor.frontline.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.GooglePlacesResponse;
import com.dalbedor.frontline.entities.InstructionSpeaker_;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.GooglePlacesClient_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapActivity_
    extends MapActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier that onViewChanged is registered with. Each setContentView overload fires it to
     * rebind the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper Handler. The UI overrides queue their superclass calls on it, so views are
     * touched only on the UI thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current while init_ registers the listener, and keeps the
        // earlier notifier so it can be restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the speaker, client and managers are already set when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier now that registration is done.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the views and then runs afterViews.
        setContentView(R.layout.map_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        BaseActivityWiring.init_(this);
        // Fills speaker from InstructionSpeaker_.getInstance_, using this activity as the context.
        speaker = InstructionSpeaker_.getInstance_(this);
        // Created as @RestService does, one client per activity.
        googlePlacesClient = new GooglePlacesClient_(this);
        // These hide BaseActivity's fields, which BaseActivityWiring has set.
        userManager = UserManager_.getInstance_(this);
        taskManager = TaskManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is set before notifying, so the lookups in onViewChanged find the new views.
        // Calling setContentView again reruns the binding, initSidebar and afterViews.
        super.setContentView(layoutResID);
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
     * Use this builder to start the map screen, so the launched class is this subclass with its
     * injection and threading.
     */
    public static MapActivity_.IntentBuilder_ intent(Context context) {
        return new MapActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Base views are bound first, then this activity's fields, which are left null if their id
        // is missing from the layout.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        mapOverlay = hasViews.findViewById(R.id.mapOverlay);
        btnEmergency = ((TextView) hasViews.findViewById(R.id.btnEmergency));
        btnZones = ((TextView) hasViews.findViewById(R.id.btnZones));
        btnTasks = ((TextView) hasViews.findViewById(R.id.btnTasks));
        searchField = ((EditText) hasViews.findViewById(R.id.searchField));
        {
            // Each handler is attached only if its view exists in the layout.
            View view = hasViews.findViewById(R.id.btnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MapActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnEmergency);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A click on the view with id btnEmergency calls btnPoliceOnClick. Unlike
                        // the back button handler, this handler and the two below pass no view.
                        MapActivity_.this.btnPoliceOnClick();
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
                        MapActivity_.this.btnZonesOnClick();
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
                        MapActivity_.this.btnTasksOnClick();
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // afterViews runs after initSidebar, once every field above has been bound.
        afterViews();
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Always queued, even from the main thread, so the dialog appears on a later loop pass and
        // the caller returns at once.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Example: if showIndeterminateProgress is called and then this method, the show is queued
        // for now and the dismiss at least 10 ms later, so the dismiss comes second.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // The sidebar closes no sooner than 500 ms after the request.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop both use a 100 ms delay, so back-to-back start and stop calls run in call
        // order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void putPlacesMarkers(final GooglePlacesResponse response) {
        // Unlike the other queued methods, a call made on the main thread runs immediately and
        // finishes before this returns. Only calls from other threads are queued.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MapActivity_.super.putPlacesMarkers(response);
            return;
        }
        // From another thread, this returns before the markers are placed.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.putPlacesMarkers(response);
            }

        });
    }

    @Override
    protected void updateBottomButtons() {
        // The update methods below are queued even from the main thread, so each one runs after
        // the current message finishes.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.updateBottomButtons();
            }

        });
    }

    @Override
    protected void updatePlaceMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.updatePlaceMarkers();
            }

        });
    }

    @Override
    protected void updateZoneMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.updateZoneMarkers();
            }

        });
    }

    @Override
    protected void updateTaskMarkers() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.updateTaskMarkers();
            }

        });
    }

    @Override
    protected void processSearchResults(final GooglePlacesResponse response) {
        // Takes the response on any thread and handles it on the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MapActivity_.super.processSearchResults(response);
            }

        });
    }

    @Override
    protected void getNearbyPlaces() {
        // Runs the superclass method off the main thread, and this call returns without waiting.
        // Any view changes from that work have to go through the Handler-backed overrides in this
        // activity.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                // Any Throwable is caught, including errors, not just exceptions.
                try {
                    MapActivity_.super.getNearbyPlaces();
                } catch (Throwable e) {
                    // Hands the failure to the default uncaught-exception handler with the current
                    // thread, so a failed background task reaches the same handler that an
                    // uncaught crash would.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void doSearchInBackground(final String search) {
        // The search text is captured for the task, and the search then runs off the main thread
        // without the caller waiting.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MapActivity_.super.doSearchInBackground(search);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MapActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // Targets MapActivity_ so that the started activity gets the injection, view binding
            // and thread routing above.
            super(context, MapActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // Only an Activity context passes on requestCode and the last options. Any other
            // Context starts the activity plainly.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
