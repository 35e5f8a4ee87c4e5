/*
 * Turns NumberPadFragment into a working keypad. onCreate injects the notify manager, the user
 * manager and the application. onCreateView inflates number_pad unless the base supplies a view.
 * onViewChanged, fired from onViewCreated, attaches a click listener to each key. No view fields
 * are bound and no after-views hook is called, so the base reaches the keys only through these
 * callbacks. Each digit key calls its own no-argument method, so the digit is fixed by which
 * method runs rather than read from the view. Only the OK key passes the clicked view along.
 */
package com.dalbedor.frontline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbedor.frontline.FrontLineApplication_;
import com.dalbedor.frontline.NotifyManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NumberPadFragment_
    extends NumberPadFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered in init_ attach to this notifier, and it fires them once from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current only while init_ and super.onCreate run, then
        // the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // This returns null until onCreateView has stored the root view.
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
            contentView_ = inflater.inflate(R.layout.number_pad, container, false);
        }
        return contentView_;
    }

    /**
     * These run before super.onCreate, so the base's onCreate already sees all three fields set.
     * getActivity is non-null because the fragment is attached by then.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        notificationManager = NotifyManager_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
        application = FrontLineApplication_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * This runs once per created view. A recreated view gets fresh listeners because its key views
     * are new objects.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        {
            // A key missing from the layout is skipped by the null check, so the pad still loads
            // and that key simply does nothing.
            View view = hasViews.findViewById(R.id.btn0);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The anonymous listener holds this fragment through
                        // NumberPadFragment_.this, so the call reaches the base method on the live
                        // fragment.
                        NumberPadFragment_.this.btn0click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn1click();
                    }

                });
            }
        }
        {
            // The same pattern repeats for each digit; only the id and the method called change,
            // for example btn2 calls btn2click.
            View view = hasViews.findViewById(R.id.btn2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn2click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn3click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn4);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn4click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn5);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn5click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn6);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn6click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn7);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn7click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn8);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn8click();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn9);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btn9click();
                    }

                });
            }
        }
        {
            // btnBack and btnClear are separate keys with separate methods, so whatever each one
            // does to the entry is decided in the base.
            View view = hasViews.findViewById(R.id.btnBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btnBackOnClick();
                    }

                });
            }
        }
        {
            // The cancel key's id is buttonCancel, not btnCancel, while the method it calls is
            // btnCancelOnClick.
            View view = hasViews.findViewById(R.id.buttonCancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btnCancelOnClick();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnClear);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btnClearOnClick();
                    }

                });
            }
        }
        {
            // OK is the one key whose handler receives the clicked view, for example to tell which
            // view triggered it.
            View view = hasViews.findViewById(R.id.btnOK);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        NumberPadFragment_.this.btnOKOnClick(view);
                    }

                });
            }
        }
    }

}
