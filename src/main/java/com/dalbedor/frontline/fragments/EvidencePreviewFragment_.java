/*
 * Extends EvidencePreviewFragment with its wiring: onCreateView falls back to inflating
 * evidence_preview_fragment, and onViewCreated fires this fragment's notifier so onViewChanged
 * binds mPreviewImageView, routes btn_ok to onOk and btn_cancel to onCancel, and then calls
 * afterViews. Lookups go through the inflated content view only and return null before it exists.
 */
package com.dalbedor.frontline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbedor.frontline.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EvidencePreviewFragment_
    extends EvidencePreviewFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ reach this instance's notifier; the previous
        // notifier is back in place once onCreate returns.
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
            contentView_ = inflater.inflate(R.layout.evidence_preview_fragment, container, false);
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
        // Stays null when the layout lacks image_view, since the lookup then returns null.
        mPreviewImageView = ((ImageView) hasViews.findViewById(R.id.image_view));
        {
            View view = hasViews.findViewById(R.id.btn_ok);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EvidencePreviewFragment_.this.onOk();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_cancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EvidencePreviewFragment_.this.onCancel();
                    }

                });
            }
        }
        // Called last, after the image view and both listeners are set, so afterViews can use
        // them; it runs on every view creation, not once per fragment.
        afterViews();
    }

}
