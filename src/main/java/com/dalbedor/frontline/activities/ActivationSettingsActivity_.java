/*
 * Runs ActivationSettingsActivity with its beans, views and threading wired in. onCreate injects
 * the settings bean and the base-activity wiring, and setting the layout then fires this
 * activity's notifier. Its onViewChanged binds the labels, seek bars, radio group and checkbox and
 * attaches listeners that forward to the superclass handlers before the sidebar is set up. Dialog,
 * progress, sidebar, login and alert-service methods are posted to a main-looper handler, some
 * with a delay, so they may be called from any thread.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivationSettingsActivity_
    extends ActivationSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; the setContentView overrides fire it directly, so view binding
     * happens whenever content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current so init_ registers the activity as its
        // listener; the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so settingsManager and the base wiring are already in
        // place for the superclass's own onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so the handlers wired in onViewChanged find the beans already
        // injected.
        setContentView(R.layout.activity_activation_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // Static registration goes to whichever notifier is current, which onCreate has just set
        // to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        BaseActivityWiring.init_(this);
        settingsManager = SettingsManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change binds the views again, so replacing the layout later replaces the
        // view fields and listeners too.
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
     * Entry point for starting this screen, e.g. intent(context).start().
     */
    public static ActivationSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new ActivationSettingsActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Base-activity views are bound first, then this screen's own fields.
        BaseActivityWiring.onViewChanged_(this, hasViews);
        // The casts assume the layout's view types; a missing id leaves its field null rather than
        // failing.
        currentShakeStrengthLabel = ((TextView) hasViews.findViewById(R.id.shakeStrengthCurrentValue));
        currentShakeLengthLabel = ((TextView) hasViews.findViewById(R.id.shakelengthCurrentValue));
        currentVideoLengthLabel = ((TextView) hasViews.findViewById(R.id.videoLengthCurrentValue));
        currentVideoCountLabel = ((TextView) hasViews.findViewById(R.id.videoCountCurrentValue));
        activationRadioGroup = ((RadioGroup) hasViews.findViewById(R.id.activationRadioGroup));
        shakeLengthSeekbar = ((SeekBar) hasViews.findViewById(R.id.seekbarShakeLength));
        shakeStrengthSeekbar = ((SeekBar) hasViews.findViewById(R.id.seekbarShakeStrendth));
        videoCountSeekbar = ((SeekBar) hasViews.findViewById(R.id.seekbarVideoCount));
        videoLengthSeekbar = ((SeekBar) hasViews.findViewById(R.id.seekbarVideoLength));
        minShakeStrengthLabel = ((TextView) hasViews.findViewById(R.id.minShakeStrength));
        maxShakeStrengthLabel = ((TextView) hasViews.findViewById(R.id.maxShakeStrength));
        minShakeLengthLabel = ((TextView) hasViews.findViewById(R.id.minShakeLength));
        maxShakeLengthLabel = ((TextView) hasViews.findViewById(R.id.maxShakeLength));
        maxVideoLengthLabel = ((TextView) hasViews.findViewById(R.id.maxVideoLength));
        minVideoLengthLabel = ((TextView) hasViews.findViewById(R.id.minVideoLength));
        minVideoCountLabel = ((TextView) hasViews.findViewById(R.id.minVideoCount));
        maxVideoCountLabel = ((TextView) hasViews.findViewById(R.id.maxVideoCount));
        heartbeatCheckbox = ((CheckBox) hasViews.findViewById(R.id.checkboxHeartbeat));
        {
            // Each listener is attached only when its view exists in the layout, so a layout
            // without that view simply skips it.
            View view = hasViews.findViewById(R.id.btnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ActivationSettingsActivity_.this.btnBackOnClick(view);
                    }

                });
            }
        }
        {
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.seekbarShakeStrendth));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress is forwarded whether or not the user moved the bar, so setting
                        // progress from code also runs onShakeStrengthProgress.
                        ActivationSettingsActivity_.this.onShakeStrengthProgress(progress);
                    }

                    // Touch start and stop carry no work; only progress changes are handled.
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
            // The same pattern follows for shake length, video length and video count: every
            // progress change is forwarded, including changes set from code.
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.seekbarShakeLength));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ActivationSettingsActivity_.this.onShakeLengthhProgress(progress);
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
        {
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.seekbarVideoLength));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ActivationSettingsActivity_.this.onVideoLengthProgress(progress);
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
        {
            SeekBar view = ((SeekBar) hasViews.findViewById(R.id.seekbarVideoCount));
            if (view != null) {
                view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ActivationSettingsActivity_.this.onVideoCountProgress(progress);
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
        {
            // Looked up as CompoundButton, the type that carries OnCheckedChangeListener; the
            // handler receives the button and its new state.
            CompoundButton view = ((CompoundButton) hasViews.findViewById(R.id.checkboxHeartbeat));
            if (view != null) {
                view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ActivationSettingsActivity_.this.onHeartbeatChanged(buttonView, isChecked);
                    }

                });
            }
        }
        // @AfterViews methods, superclass first.
        initSidebar();
    }

    /**
     * Each dialog call is posted to the main thread, so it returns before the dialog shows and can
     * be made from a background thread.
     */
    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showOneButtonDialog(title, message);
            }

        });
    }

    /**
     * The overloads with a click listener and a cancelable flag are posted the same way, with
     * their arguments captured as passed.
     */
    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showOneButtonDialog(title, message, listener);
            }

        });
    }

    @Override
    public void showOneButtonDialog(final CharSequence title, final CharSequence message, final View.OnClickListener listener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showOneButtonDialog(title, message, listener, isCancelable);
            }

        });
    }

    /**
     * This overload takes resource ids; the one below takes strings for title and message.
     */
    @Override
    public void showTwoButtonDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showTwoButtonDialog(final String title, final String message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener clickListener, final boolean isCancelable) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, isCancelable);
            }

        });
    }

    @Override
    public void showIndeterminateProgress(final CharSequence message) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.showIndeterminateProgress(message);
            }

        });
    }

    @Override
    public void dissmissIndeterminateProgress() {
        // Delayed 10 ms, so a progress dialog whose show was posted before this dismiss is already
        // up when the dismiss runs.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.dissmissIndeterminateProgress();
            }

        }, 10);
    }

    @Override
    protected void closeSidebar() {
        // Runs 500 ms after the call on the main thread, while the caller returns immediately.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.closeSidebar();
            }

        }, 500);
    }

    @Override
    public void onLogin(final UserData userData) {
        // Posted so that a login result delivered on a worker thread reaches the superclass on the
        // main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.onLogin(userData);
            }

        });
    }

    @Override
    protected void doDeactivateDoubleShake() {
        // Posted to the main thread like the dialog methods, so the deactivation runs after the
        // current message.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.doDeactivateDoubleShake();
            }

        });
    }

    @Override
    protected void startSoftAlertService() {
        // Start and stop both wait 100 ms, so a start followed by a stop from the same thread
        // still run in that order.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.startSoftAlertService();
            }

        }, 100);
    }

    @Override
    protected void stopSoftAlertService() {
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                ActivationSettingsActivity_.super.stopSoftAlertService();
            }

        }, 100);
    }

    /**
     * Builder over an intent that targets this activity; options set on it reach the start through
     * lastOptions.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActivationSettingsActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // Targets this subclass, which holds the wiring, rather than
            // ActivationSettingsActivity itself.
            super(context, ActivationSettingsActivity_.class);
        }

        /**
         * start() calls this with -1, which starts without a result.
         */
        @Override
        public void startForResult(int requestCode) {
            // An activity context can receive a result, so the request code and options are passed
            // through ActivityCompat; any other context starts the screen plainly and drops both.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
