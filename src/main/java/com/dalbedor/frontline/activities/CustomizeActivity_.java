/*
 * Turns CustomizeActivity into a running screen. onCreate registers it for view callbacks and sets
 * the customize layout; the callback then binds the four slot buttons, wires every tap to the
 * superclass handlers, and runs initSidebar and then loadSlots. The four slot buttons share
 * slotOnClick and the seven type buttons share typeOnClick, which tell them apart by the view
 * passed in. saveButtons is moved onto BackgroundExecutor and onButtonsSaved back onto the
 * main-looper handler, so the server call stays off the UI thread and the preference and button
 * updates happen on it. The remaining overrides post BaseActivity's UI calls the same way.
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

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.UserData;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomizeActivity_
    extends CustomizeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listener registered in init_ and is notified by each setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Tied to the main looper, so all runnables posted here run on the UI thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to whichever notifier is current, so this one is
        // installed first and the previous one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Calling the override below triggers onViewChanged, which is where the slot buttons are
        // bound and loadSlots runs.
        setContentView(R.layout.customize_activity);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Happens before super.onCreate so the base wiring is ready when the superclass creation
        // runs.
        BaseActivityWiring.init_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the layout is in place so the lookups in onViewChanged find the views.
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
     * Returns a builder for starting this screen from any context.
     */
    public static CustomizeActivity_.IntentBuilder_ intent(Context context) {
        return new CustomizeActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // These four must be set before loadSlots, which puts them into its slots array and calls
        // methods on them; a missing id leaves a null that fails there.
        btnHome0 = ((Button) hasViews.findViewById(R.id.btnHome0));
        btnHome1 = ((Button) hasViews.findViewById(R.id.btnHome1));
        btnHome2 = ((Button) hasViews.findViewById(R.id.btnHome2));
        btnHome3 = ((Button) hasViews.findViewById(R.id.btnHome3));
        {
            View view = hasViews.findViewById(R.id.btnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            // All four slots route to one handler; slotOnClick finds the slot by the view it
            // receives, so the view argument must be passed through unchanged.
            View view = hasViews.findViewById(R.id.btnHome0);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.slotOnClick(view);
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
                        CustomizeActivity_.this.slotOnClick(view);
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
                        CustomizeActivity_.this.slotOnClick(view);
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
                        CustomizeActivity_.this.slotOnClick(view);
                    }

                });
            }
        }
        {
            // The seven type buttons share typeOnClick, which matches the view's id against its
            // table.
            View view = hasViews.findViewById(R.id.btnEvidence);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnContact);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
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
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnActivity);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnSettings);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnMap);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnFlashlight);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.typeOnClick(view);
                    }

                });
            }
        }
        {
            // Done starts the save; the string list is built on the UI thread before saveButtons
            // leaves it.
            View view = hasViews.findViewById(R.id.btnDone);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CustomizeActivity_.this.btnDoneOnClick(view);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
        // Runs after every binding above, so slots and the type handlers find their buttons in
        // place.
        loadSlots();
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Queued even when already on the UI thread, which lets saveButtons show its error dialog
        // from the executor thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // The 10 ms delay keeps the dismiss queued after a show that saveButtons posted just
        // before it.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // Runs the superclass close half a second after the call.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Both alert-service calls wait 100 ms, so when queued from one thread they keep their
        // order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void onButtonsSaved(final ArrayList<String> buttons) {
        // The save result reaches slotTypes, the preferences and the user's list only from the UI
        // thread, once this post runs; the list reference is passed as is.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                CustomizeActivity_.super.onButtonsSaved(buttons);
            }

        });
    }

    @Override
    protected void saveButtons(final ArrayList<String> buttons) {
        // The caller returns immediately; the network check, the server call and the dialog
        // requests run on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    CustomizeActivity_.super.saveButtons(buttons);
                } catch (Throwable e) {
                    // A Throwable from the save is handed to the default uncaught handler rather
                    // than vanishing in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CustomizeActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, CustomizeActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // With an Activity context, the request code and last options go to ActivityCompat.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // From other contexts the screen starts without result handling.
                context.startActivity(intent);
            }
        }

    }

}
