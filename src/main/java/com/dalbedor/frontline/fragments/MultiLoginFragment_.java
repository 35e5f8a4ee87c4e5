/*
 * Wires MultiLoginFragment to its layout, its injected helpers and its threads. onCreate injects
 * six helpers and registers for view changes, and after onViewCreated the user list and three
 * buttons are bound. The login, logout and switch calls are moved onto a background executor. The
 * two completion callbacks, onLoggedIn and onUserSwitchedOrRemoved, are posted to the main looper,
 * so their base code runs on the UI thread whichever thread calls them. Every override reaches the
 * base method through MultiLoginFragment_.super, because calling it through this would reach the
 * override again and keep queueing itself.
 */
package com.dalbedor.frontline.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalbedor.frontline.FeedbackUploadQueue_;
import com.dalbedor.frontline.GcmHelper_;
import com.dalbedor.frontline.MessageManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MultiLoginFragment_
    extends MultiLoginFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * The handler is bound to the main looper, so anything posted to it runs on the UI thread no
     * matter which thread posts it.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own so that init_ registers with
        // onViewChangedNotifier_. The old notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // This returns null before onCreateView has run.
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
            contentView_ = inflater.inflate(R.layout.multi_login_fragment, container, false);
        }
        return contentView_;
    }

    /**
     * Each helper is fetched with the activity as context, so this method relies on being called
     * from onCreate, when the fragment is attached.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        userManager = UserManager_.getInstance_(getActivity());
        gcmHelper = GcmHelper_.getInstance_(getActivity());
        apiHelper = WebAPIHelper_.getInstance_(getActivity());
        messageManager = MessageManager_.getInstance_(getActivity());
        feedbackUploadQueue = FeedbackUploadQueue_.getInstance_(getActivity());
        taskManager = TaskManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // usersList stays null if the layout has no R.id.list, and no listener is set on it here.
        usersList = ((ListView) hasViews.findViewById(R.id.list));
        {
            View view = hasViews.findViewById(R.id.btnAddUser);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MultiLoginFragment_.this.btnAddUserOnClick(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnHideUsers);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MultiLoginFragment_.this.btnHideUsersOnClick(view);
                    }

                });
            }
        }
        {
            // btnAddUser2 leads to showAddUserDialog, while btnAddUser leads to btnAddUserOnClick;
            // the two are distinct entry points.
            View view = hasViews.findViewById(R.id.btnAddUser2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MultiLoginFragment_.this.showAddUserDialog(view);
                    }

                });
            }
        }
    }

    @Override
    protected void onLoggedIn(final UserData subuser) {
        // The base method runs on a later pass of the main loop, not before this returns, so the
        // caller cannot rely on its effects being done yet.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MultiLoginFragment_.super.onLoggedIn(subuser);
            }

        });
    }

    @Override
    protected void onUserSwitchedOrRemoved(final UserData newPrimaryUser, final UserData removedUser) {
        // This is the same main-thread hand-off as onLoggedIn. Both users are captured as final so
        // the posted runnable sees the values passed in.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                MultiLoginFragment_.super.onUserSwitchedOrRemoved(newPrimaryUser, removedUser);
            }

        });
    }

    @Override
    protected void makeLogin(final View v, final String gcmRegId) {
        // The work runs with zero delay on an executor thread and this method returns at once. A
        // throwable from the base is handed to the default uncaught exception handler rather than
        // being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MultiLoginFragment_.super.makeLogin(v, gcmRegId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void totalLogout() {
        // This follows the same background pattern as makeLogin, so the caller gets neither a
        // result nor an exception back.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MultiLoginFragment_.super.totalLogout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void switchOrRemoveUser(final UserData selectedUser, final UserData removedUser) {
        // The switch or removal runs off the UI thread; any UI follow-up has to go through the
        // main-thread callbacks above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MultiLoginFragment_.super.switchOrRemoveUser(selectedUser, removedUser);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
