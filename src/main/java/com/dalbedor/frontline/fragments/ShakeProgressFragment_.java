/*
 * Adds view binding and main-thread dispatch to ShakeProgressFragment. It inflates shake_fragment
 * unless the base supplies a view and binds progressBar once the view exists. Each
 * setShakeProgress call is moved to the main looper, so progress can be reported from any thread
 * while the base updates the wheel on the UI thread.
 */
package com.dalbedor.frontline.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbedor.frontline.R;
import com.todddavies.components.progressbar.ProgressWheel;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShakeProgressFragment_
    extends ShakeProgressFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * The handler is tied to the main looper, so posted updates run on the UI thread regardless of
     * the caller's thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to this instance's notifier, which is current only for
        // the span of onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    /**
     * The class's own onCreateView runs first; the layout is inflated only when it returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.shake_fragment, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // progressBar is the only bound view, and it stays null until onViewCreated has run.
        progressBar = ((ProgressWheel) hasViews.findViewById(R.id.progressBar));
    }

    @Override
    public void setShakeProgress(final float sProgress) {
        // Each call queues its own post, so values are applied in call order after the caller
        // returns. For example, calls with 0.2 and then 0.5 leave 0.5 applied last.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                // The base method is called through ShakeProgressFragment_.super, because calling
                // it through this would post again instead of applying the value.
                ShakeProgressFragment_.super.setShakeProgress(sProgress);
            }

        });
    }

}
