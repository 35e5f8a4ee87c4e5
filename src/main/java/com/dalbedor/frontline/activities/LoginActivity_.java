/*
 * Extends LoginActivity to wire its beans and views and to redirect chosen superclass methods to
 * the main thread or a background executor. onCreate makes its own OnViewChangedNotifier current,
 * so init_ registers this activity, then runs super.onCreate with the beans set and restores the
 * previous notifier. It then inflates the login layout, whose notifyViewChanged call reaches
 * onViewChanged. That method binds the fields, attaches the login, loo and checkbox handlers, and
 * runs initSidebar, getPinCodes and afterViews in order. makeLogin goes to a worker thread, while
 * goToNextScreen, showSetShiftDialog and the dialog methods are posted to the UI thread.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalbedor.frontline.GcmHelper_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; setContentView fires it, which reaches onViewChanged because init_
     * registers this activity while this notifier is current.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper handler that every UI override below posts through, so calls from any thread,
     * such as the worker running makeLogin, reach the UI thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved so it can be put back after super.onCreate, which keeps later registrations off
        // this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so the superclass onCreate sees apiHelper, userManager and gcmHelper
        // already set.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflates only after the notifier is restored; the override below then binds the views
        // through onViewChanged.
        setContentView(R.layout.login_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        BaseActivityWiring.init_(this);
        // LoginActivity redeclares apiHelper and userManager; BaseActivity's copies were set above.
        apiHelper = WebAPIHelper_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        gcmHelper = GcmHelper_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the content is attached, so findViewById in onViewChanged sees the
        // new views. A second setContentView call would bind the views and run the three
        // after-views methods again.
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
     * Use as LoginActivity_.intent(context).start() to open this subclass rather than
     * LoginActivity.
     */
    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Base views are bound first, so initSidebar and the later calls find them set.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        loginField = ((EditText) hasViews.findViewById(R.id.loginField));
        passwordField = ((EditText) hasViews.findViewById(R.id.passwordField));
        btnLogin = ((Button) hasViews.findViewById(R.id.btnLogin));
        checkboxUseProductioServer = ((CheckBox) hasViews.findViewById(R.id.checkboxUseProductioServer));
        {
            View view = hasViews.findViewById(R.id.btnLogin);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.btnLoginOnClick(view);
                    }

                });
            }
        }
        {
            // A view with id loo, if the layout has one, calls looOnClick; a missing view is
            // skipped without error.
            View view = hasViews.findViewById(R.id.loo);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.looOnClick(view);
                    }

                });
            }
        }
        {
            // The same checkbox is looked up again as a CompoundButton to attach
            // onUseProductionServerChanged, which gets the button and its new checked state on
            // each toggle.
            CompoundButton view = ((CompoundButton) hasViews.findViewById(R.id.checkboxUseProductioServer));
            if (view != null) {
                view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LoginActivity_.this.onUseProductionServerChanged(buttonView, isChecked);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // getPinCodes runs after initSidebar and before afterViews, once every field above is
        // bound. A view absent from the layout leaves its field null.
        getPinCodes();
        afterViews();
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Posted even when already on the UI thread, so the dialog shows after the caller returns;
        // the other dialog methods below do the same.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Delayed 10 ms, while showIndeterminateProgress posts with no delay. A show followed at
        // once by a dismiss therefore runs in that order, and the dismiss does not come before the
        // show.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // Waits 500 ms before the superclass closes the sidebar.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Both soft alert calls wait 100 ms, so on the UI thread they run in the order they were
        // called.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
     void goToNextScreen() {
        // Posted, so it runs on the UI thread after the current task, even when it is called from
        // a worker thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.goToNextScreen();
            }

        });
    }

    /**
     * The shift dialog is posted the same way, so it always opens on the UI thread.
     */
    @Override
    protected void showSetShiftDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showSetShiftDialog();
            }

        });
    }

    @Override
     void makeLogin(final String gcmRegId) {
        // The login call runs on a BackgroundExecutor worker and returns at once. gcmRegId is
        // captured and passed unchanged, and any Throwable goes to the default uncaught exception
        // handler with that worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    LoginActivity_.super.makeLogin(gcmRegId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // From an Activity, the launch goes through ActivityCompat with the stored options and
            // requestCode. From another Context it uses plain startActivity without them.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
