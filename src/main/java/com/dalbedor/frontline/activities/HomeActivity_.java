/*
 * Extends HomeActivity with its runtime wiring. onCreate injects the application, the web API
 * helper and the message, settings, NFC and notification managers, then sets home_activity. The
 * view-changed callback binds the header, user name, danger-zone swipe control, four home buttons
 * with their badges and other views, attaches click handlers, and runs six set-up methods in a
 * fixed order. Results from activities started for a result are routed by request code to
 * dedicated handlers. UI-facing overrides are posted to the main thread through handler_, while
 * logout and alert work goes to BackgroundExecutor, so each of these calls returns before its work
 * is done.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbedor.frontline.FrontLineApplication_;
import com.dalbedor.frontline.MessageManager_;
import com.dalbedor.frontline.NFCManager_;
import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.view.SwipeLayout;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeActivity_
    extends HomeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects this instance's view-changed listeners; each setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper handler; every Runnable posted through it runs on the UI thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier routes the listener registration in init_ to it.
        // The previous notifier is restored after super.onCreate so that later registrations do
        // not reach this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Dependencies are assigned before super.onCreate, so HomeActivity's own onCreate can
        // already use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate fires onViewChanged, so binding and the set-up
        // methods run only once creation has finished.
        setContentView(R.layout.home_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        BaseActivityWiring.init_(this);
        application = FrontLineApplication_.getInstance();
        // HomeActivity redeclares apiHelper and messageManager; BaseActivity's copies were set above.
        apiHelper = WebAPIHelper_.getInstance_(this);
        messageManager = MessageManager_.getInstance_(this);
        settingsManager = SettingsManager_.getInstance_(this);
        nfcManager = NFCManager_.getInstance_(this);
        notificationManager = NotifyManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every call re-binds all the fields and listeners and repeats the set-up methods through
        // onViewChanged, not just the first call.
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

    public static HomeActivity_.IntentBuilder_ intent(Context context) {
        // Returns a builder whose Intent opens HomeActivity_, the wired subclass.
        return new HomeActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Base wiring runs before this class binds its own fields, matching the superclass-first
        // order of the set-up calls.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // Each lookup casts to the field's type. A missing id leaves the field null, and a view of
        // a different type throws ClassCastException.
        btnDangerZone = ((SwipeLayout) hasViews.findViewById(R.id.btnDangerZone));
        dangerZoneText = ((TextView) hasViews.findViewById(R.id.dangerZoneText));
        userNameField = ((TextView) hasViews.findViewById(R.id.userNameField));
        versionTextView = ((TextView) hasViews.findViewById(R.id.versionTextView));
        alertHeader = ((View) hasViews.findViewById(R.id.alertHeader));
        onRouteHeader = ((View) hasViews.findViewById(R.id.onRouteHeader));
        header = ((View) hasViews.findViewById(R.id.header));
        newMessagesField = ((TextView) hasViews.findViewById(R.id.newMessagesField));
        // The four home buttons map btnHome0 to btnHome3 onto button0 to button3, just as
        // badgeHome0 to badgeHome3 map onto mBadge0 to mBadge3 below.
        button0 = ((Button) hasViews.findViewById(R.id.btnHome0));
        button1 = ((Button) hasViews.findViewById(R.id.btnHome1));
        button2 = ((Button) hasViews.findViewById(R.id.btnHome2));
        button3 = ((Button) hasViews.findViewById(R.id.btnHome3));
        trackingFieldView = ((ImageView) hasViews.findViewById(R.id.trackingField));
        disconnectedTxt = ((TextView) hasViews.findViewById(R.id.disconnected_text));
        mBadge0 = ((TextView) hasViews.findViewById(R.id.badgeHome0));
        mBadge1 = ((TextView) hasViews.findViewById(R.id.badgeHome1));
        mBadge2 = ((TextView) hasViews.findViewById(R.id.badgeHome2));
        mBadge3 = ((TextView) hasViews.findViewById(R.id.badgeHome3));
        {
            View view = hasViews.findViewById(R.id.btnHome0);
            // A null check guards every listener, so a layout lacking any of these ids attaches
            // nothing for it and raises no error.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The four home-button handlers take no View argument, unlike every other
                        // click handler attached in this method.
                        HomeActivity_.this.btnOnClick0();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnHome1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnOnClick1();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnHome2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnOnClick2();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnHome3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnOnClick3();
                    }

                });
            }
        }
        {
            // The SwipeLayout already bound to btnDangerZone also receives this tap handler.
            View view = hasViews.findViewById(R.id.btnDangerZone);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnDangerZoneOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.versionTextView);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.versionOnClick(view);
                    }

                });
            }
        }
        {
            // btnSimulateTask, btnSimulatePresenceRequired, btnShowUsers and btnBell are looked up
            // only to attach handlers; no field keeps them.
            View view = hasViews.findViewById(R.id.btnSimulateTask);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnSimulateTaskOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnSimulatePresenceRequired);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnSimulatePresenceRequiredOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.userNameField);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.userNameFieldClicked(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnShowUsers);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnShowUsersOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnBell);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HomeActivity_.this.btnBellOnClick(view);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // viewLoaded, updateActiveUserName, initButtons, addDoubleClickListener and
        // setLogoVisibility run in this order, after every field above has been assigned and every
        // listener attached.
        viewLoaded();
        updateActiveUserName();
        initButtons();
        addDoubleClickListener();
        setLogoVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first. The switch then sends known request codes to
        // their handlers, and any other code gets no further handling.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For example, a result for request 1205 goes to onLogoutResult and one for 1234 goes
            // to onBarcodeScanResult. Each handler receives the original resultCode and data.
            case 1201:
                HomeActivity_.this.onCancelDangerResult(resultCode, data);
                break;
            case 1202:
                HomeActivity_.this.onCancelAlertResult(resultCode, data);
                break;
            case 1203:
                HomeActivity_.this.onCancelMeetingAlarmResult(resultCode, data);
                break;
            case 1204:
                HomeActivity_.this.onCancelInactivityResult(resultCode, data);
                break;
            case 1205:
                HomeActivity_.this.onLogoutResult(resultCode, data);
                break;
            case 1206:
                HomeActivity_.this.onMultiLogoutResult(resultCode, data);
                break;
            case 1234:
                HomeActivity_.this.onBarcodeScanResult(resultCode, data);
                break;
        }
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // post defers the dialog even when the caller is on the main thread, so it shows after the
        // caller returns, in request order.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // The 10 ms delay keeps a dismiss requested right after showIndeterminateProgress behind
        // the show, which was queued with no delay.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // The superclass closeSidebar runs on the main thread 500 ms after it is requested.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        // Deactivating double-shake is posted to the main thread, while doActivateDoubleShake
        // below runs on a background thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop share the same 100 ms delay, so back-to-back requests keep their order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
    public void logoutAndFinish() {
        // Logout-and-finish is deferred to the main thread and runs only after the caller has
        // returned.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.logoutAndFinish();
            }

        });
    }

    @Override
    protected void onAlertTurnedOn() {
        // onAlertTurnedOn, onAlertDeactivated, onDoubleShakeActivated and onAlertActivated are
        // each queued on the main thread in the order they are called, so their view updates run
        // on the UI thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.onAlertTurnedOn();
            }

        });
    }

    @Override
    protected void onAlertDeactivated(final boolean duress) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                // duress is captured as a final value, so the queued call sees the value passed
                // when it was requested.
                HomeActivity_.super.onAlertDeactivated(duress);
            }

        });
    }

    @Override
    public void onDoubleShakeActivated() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.onDoubleShakeActivated();
            }

        });
    }

    @Override
    protected void onAlertActivated() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                HomeActivity_.super.onAlertActivated();
            }

        });
    }

    @Override
    protected void makeLogout() {
        // The superclass logout runs on a BackgroundExecutor thread with no delay. The caller gets
        // neither a result nor an exception back.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_.super.makeLogout();
                } catch (Throwable e) {
                    // Any Throwable is passed, together with the worker thread, to the default
                    // uncaught-exception handler instead of staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void doTurnAlertOn() {
        // doTurnAlertOn, doDeactivateAlert, doActivateAlert and doActivateDoubleShake share this
        // pattern: the work runs on a background thread and errors are forwarded to the default
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_.super.doTurnAlertOn();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void doDeactivateAlert(final boolean duress) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // The final duress parameter is captured, so the background call uses the
                    // value given at request time.
                    HomeActivity_.super.doDeactivateAlert(duress);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void doActivateAlert() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_.super.doActivateAlert();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void doActivateDoubleShake() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_.super.doActivateDoubleShake();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<HomeActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // The Intent names HomeActivity_, so injection and view wiring happen when the screen
            // opens.
            super(context, HomeActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // From an Activity, the request code and lastOptions are passed on. From any other
            // Context both are dropped and a plain startActivity is used, so onActivityResult
            // above receives nothing.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
