/*
 * Subclasses MandownSettingsActivity to bind its views and handlers and to run its UI calls on the
 * main thread. onCreate registers the activity for view-change callbacks and fills the shared base
 * fields. Setting the layout then triggers onViewChanged, which does three things: it fills the
 * two SeekBar and two TextView fields, attaches click handlers for the back and reset buttons, and
 * forwards each seek bar's progress to the superclass. It then runs initSidebar. The dialog,
 * progress, sidebar, login, shake and service methods queue their real work on a main-thread
 * Handler, some after a fixed delay. The nested builder launches this subclass, so the wiring
 * applies only when the activity is started through intent().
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MandownSettingsActivity_
    extends MandownSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The notifier that onViewChanged is registered with. Every setContentView overload fires it,
     * so views and listeners are bound each time a layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper Handler used by the overrides below to run the superclass calls on the UI
     * thread, whichever thread calls them.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current while init_ runs, so the registration attaches
        // here and not to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that the base fields are set when the superclass's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier once registration is done, so this activity's notifier is
        // not left as the shared current one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires the notifier, and the resulting onViewChanged is where the seek
        // bars, text views and button handlers are bound.
        setContentView(R.layout.activity_mandown_settings);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Fills the shared base-activity fields. Unlike the other activities, this one injects
        // nothing of its own here.
        BaseActivityWiring.init_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is set before notifying, so findViewById in onViewChanged finds the new
        // views. A second setContentView call binds the fields and attaches the listeners again.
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
     * Starting through this builder launches the subclass, which is the only way the view binding
     * and handlers above are applied.
     */
    public static MandownSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new MandownSettingsActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The shared base views are bound first, then this activity's own fields and listeners.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // findViewById returns null for an id that the layout does not contain, so each field is
        // left null in that case. The casts expect each id to name a SeekBar or a TextView.
        nonMovementSeekBar = ((SeekBar) hasViews.findViewById(R.id.non_movement_seek_bar));
        sensitivityTextView = ((TextView) hasViews.findViewById(R.id.shake_strength_text_view));
        sensitivitySeekBar = ((SeekBar) hasViews.findViewById(R.id.sensitivity_seek_bar));
        nonMovementTextView = ((TextView) hasViews.findViewById(R.id.minutes_non_movement_text_view));
        {
            View view = hasViews.findViewById(R.id.btnBack);
            // The click handler is attached only if the layout contains the view. If it does not,
            // the button is left without a handler and no error is raised.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The clicked view is passed through to btnBackOnClick unchanged.
                        MandownSettingsActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnReset);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MandownSettingsActivity_.this.btnResetOnClick(view);
                    }

                });
            }
        }
        {
            // Looks up the same view already stored in sensitivitySeekBar, then attaches the
            // progress listener to it.
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.sensitivity_seek_bar));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is not checked, so progress changes made from code reach
                        // onProgress as well as changes made by dragging.
                        MandownSettingsActivity_.this.onProgress(progress);
                    }

                    // Only progress changes are forwarded; the touch start and stop callbacks do
                    // nothing.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
            }
        }
        {
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.non_movement_seek_bar));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // As with the sensitivity bar, every progress value goes to
                        // onNonMovementProgress, whether it comes from the user or from code.
                        MandownSettingsActivity_.this.onNonMovementProgress(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        // Queued even when called on the main thread, so the dialog shows on a later loop pass and
        // this method returns at once.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Waits at least 10 ms, so a dismiss requested right after showIndeterminateProgress runs
        // after the show that was queued before it.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // The sidebar closes at least 500 ms after the request.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop share the same 100 ms delay, so a start quickly followed by a stop runs
        // in call order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                MandownSettingsActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MandownSettingsActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // Targets MandownSettingsActivity_ so that the launched activity gets the binding in
            // onViewChanged.
            super(context, MandownSettingsActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // With an Activity context, requestCode and the last options go to ActivityCompat.
            // With any other Context, both are dropped and the activity is started plainly.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
