/*
 * Shows the signed-in users as a list and lets the operator add a subuser, switch the active
 * (primary) user, or log one out. Adding goes from a dialog through a GCM id request into a
 * background server call, then back to the UI thread to store the user. Switching and removal also
 * run in the background before the UI thread applies the new primary user, geofences, tasks and
 * messages. The list adapter keeps no items of its own and reads userManager on every call, so
 * each change only needs notifyDataSetChanged. userToLogout carries the user chosen in the confirm
 * dialog through to makeLogout.
 */
package com.dalbedor.frontline.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.FeedbackUploadQueue;
import com.dalbedor.frontline.GcmHelper;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.MessageManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.activities.HomeActivity;
import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.util.SystemUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.multi_login_fragment)
public class MultiLoginFragment extends Fragment
{
	/**
	 * Used both to show the add-user dialog and to find it again in the fragment manager when
	 * dismissing it.
	 */
	private static final String ADD_USER_DIALOG_TAG = "addUserDialog";
	/**
	 * Rebuilt on every onResume, so it is null until the fragment has resumed once.
	 */
	private UsersListAdapter adapter;

	@ViewById(R.id.list)
	ListView usersList;

	@Bean
	UserManager userManager;

	@Bean
	GcmHelper gcmHelper;

	@Bean
	WebAPIHelper apiHelper;

	@Bean
	MessageManager messageManager;

	@Bean
	FeedbackUploadQueue feedbackUploadQueue;
	
	@Bean
	TaskManager taskManager;

	/**
	 * Set when a dismissal is requested while the activity is inactive; onResume performs the
	 * deferred dismissal.
	 */
	private boolean shouldDismissAddUserDialog = false;

	private OnStarClickListener onStarClickListener = new OnStarClickListener();
	/**
	 * Written by the LogoutConfirmedClickListener constructor and read by makeLogout, so only one
	 * pending logout is tracked at a time.
	 */
	private UserData userToLogout;

	public void onResume()
	{
		super.onResume();
		getView().setBackgroundResource(R.drawable.bordered_multilogin_frame);
		adapter = new UsersListAdapter(getActivity());
		usersList.setAdapter(adapter);
		if (shouldDismissAddUserDialog)
		{
			shouldDismissAddUserDialog = false;
			// Completes a dismissal that dismissAddUserDialog postponed while the activity was not
			// active.
			dismissAddUserDialog();
		}
	}

	@Click(R.id.btnAddUser)
	protected void btnAddUserOnClick(View v)
	{
	}

	@Click(R.id.btnHideUsers)
	protected void btnHideUsersOnClick(View v)
	{
		BaseActivity activity = (BaseActivity) getActivity();
		// Removes this fragment first and then pops the back stack at once, so the user list
		// closes before control returns.
		activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
		activity.getSupportFragmentManager().popBackStackImmediate();
	}

	@Click(R.id.btnAddUser2)
	protected void showAddUserDialog(View v)
	{
		// Builds a plain Dialog and stores it as the login button's tag, which lets makeLogin read
		// the login and password fields from it later.
		BaseActivity activity = (BaseActivity) getActivity();

		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_user_dialog);
		
		Button btnLogin=(Button) dialog.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new LoginClickListener());
		btnLogin.setTag(dialog);
		
		// Wraps the raw dialog in a dialog fragment so the fragment manager owns it and it can be
		// found by tag.
		SimpleDialogFragment dialogFragment = new LoginDialogFragment_();
		dialogFragment.setDialog(dialog);
		dialogFragment.show(activity.getSupportFragmentManager(), ADD_USER_DIALOG_TAG);
	}

	/**
	 * Dismisses the add-user dialog when the activity is active; otherwise it leaves a flag so
	 * onResume dismisses it later.
	 */
	private void dismissAddUserDialog()
	{
		BaseActivity activity = (BaseActivity) getActivity();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ADD_USER_DIALOG_TAG);
		if (fragment != null)
			if (activity.isActive())
				fragment.dismiss();
			else
				shouldDismissAddUserDialog = true;
	}

	/**
	 * Does something only when the host is a HomeActivity; other hosts have no active-user label
	 * to refresh.
	 */
	private void updateActiveUserName()
	{
		Activity parent = getActivity();
		if (parent instanceof HomeActivity)
		{
			HomeActivity home = (HomeActivity) parent;
			home.updateActiveUserName();
		}
	}
	
	private void updateNumberOfMessages()
	{
		Activity parent = getActivity();
		if (parent instanceof HomeActivity)
		{
			HomeActivity home = (HomeActivity) parent;
			home.updateMessageNumber();
		}
	}

	/**
	 * Runs on a background thread and gets the login and password from the dialog stored in v's
	 * tag. A login that is already present, or a missing primary user, ends the attempt with an
	 * error dialog. Otherwise the server adds the subuser, credentials are attached and onLoggedIn
	 * finishes the work on the UI thread. The progress indicator is hidden in finally whether the
	 * call succeeds or throws.
	 */
	@Background
	protected void makeLogin(View v,final String gcmRegId)
	{	
		BaseActivity activity = (BaseActivity) getActivity();
		if ((activity != null) && NetworkUtil.isNetworkAvailable(activity))
		{
			Dialog d = (Dialog) v.getTag();
			EditText loginField = (EditText) d.findViewById(R.id.loginField);
			EditText passwordField = (EditText) d.findViewById(R.id.passwordField);
			if (userManager.hasUser(loginField.getText().toString()))
			{
				activity.showOneButtonDialog(R.string.loginError, R.string.youAreAlreadyLoggedIn);
				return;
			}
			else if (userManager.getPrimaryUser() == null)
			{
				activity.showOneButtonDialog(R.string.loginError, R.string.loginError);
				CrashLogUtil.logMessage("Unknown error in MultiLoginFragment.makeLogin");
				return;
			}

			try
			{
				activity.showIndeterminateProgress(getString(R.string.logginIn));
				// The GCM id goes only into the stored credentials; the server call below receives
				// just the login and password.
				AuthObject authObject = new AuthObject(loginField.getText().toString(), passwordField.getText().toString(), gcmRegId);
				UserData subuser = apiHelper.addSubuser(loginField.getText().toString(), passwordField
						.getText().toString());
				subuser.setCredentials(authObject);
				subuser.setLogin(loginField.getText().toString());
				onLoggedIn(subuser);
			}

			catch (WebAPIException e)
			{
				// Server errors show the server's own message when preferServerMessage provides
				// one.
				activity.showOneButtonDialog(getString(R.string.loginError),e.preferServerMessage());
			}

			catch (Exception e)
			{
				activity.showOneButtonDialog(getString(R.string.loginError),e.getLocalizedMessage());
			}

			finally
			{
				activity.dissmissIndeterminateProgress();
			}

		}
		else if ((activity != null) && (activity instanceof BaseActivity))
		{
			activity.showOneButtonDialog(R.string.loginError, R.string.noDataConnectionLogin);
		}
	}

	/**
	 * Runs on the UI thread. The user is added before notifyDataSetChanged because the adapter
	 * reads its rows straight from userManager.
	 */
	@UiThread
	protected void onLoggedIn(UserData subuser)
	{
		userManager.addUser(subuser);
		adapter.notifyDataSetChanged();
		messageManager.reloadMessages();
		updateNumberOfMessages();
		feedbackUploadQueue.restoreQueue();
		dismissAddUserDialog();
	}

	/**
	 * Holds no items: the count and rows come from userManager.getUsers() on every call, and each
	 * row id is 0.
	 */
	private class UsersListAdapter extends ArrayAdapter<UserData>
	{
		private Context context;

		public UsersListAdapter(Context context)
		{
			super(context, R.layout.user_list_item);
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return userManager.getUsers().size();
		}

		@Override
		public UserData getItem(int position)
		{
			return userManager.getUsers().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Reuses convertView when one is given. The star marks the primary user, found by
		 * reference comparison, and tapping either the star or the name switches to that row's
		 * user.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View v = convertView;

			if (v == null)
			{
				LayoutInflater li = LayoutInflater.from(context);
				v = li.inflate(R.layout.user_list_item, parent, false);
			}

			UserData user = getItem(pos);
			ImageView star = (ImageView) v.findViewById(R.id.star);

			if (userManager.getPrimaryUser() == user)
			{
				star.setBackgroundResource(R.drawable.star);
			}
			else
			{
				star.setBackgroundResource(0);
			}

			star.setTag(user);
			star.setOnClickListener(onStarClickListener);

			TextView userNameField = (TextView) v.findViewById(R.id.userNameField);
			userNameField.setText(user.getFullname());
			userNameField.setTag(user);
			userNameField.setOnClickListener(onStarClickListener);

			Button b = (Button) v.findViewById(R.id.btnLogOut);
			b.setTag(user);
			b.setOnClickListener(new LogoutClickListener());

			return v;
		}

	}

	/**
	 * Reads the row's UserData from the view tag and asks for a switch to it with no user removed.
	 */
	private class OnStarClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if (v.getTag() != null)
			{
				UserData user = (UserData) v.getTag();
				switchOrRemoveUser(user, null);
			}
		}

	}

	/**
	 * Checks network first, then asks for confirmation. Building the confirm listener already
	 * records the user in userToLogout, before the answer is known.
	 */
	private class LogoutClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!NetworkUtil.isNetworkAvailable(getActivity()))
			{
				BaseActivity parent = (BaseActivity) getActivity();
				parent.showOneButtonDialog(getString(R.string.logoutError), getString(R.string.noDataConnectionLogout));
				return;
			}

			UserData user = (UserData) v.getTag();
			LogoutConfirmedClickListener l = new LogoutConfirmedClickListener(user);
			BaseActivity parent = (BaseActivity) getActivity();
			if (parent != null)
				parent.showTwoButtonDialog(R.string.confirm, R.string.logoutMessage, R.string.yes, R.string.no, l);
		}
	}

	/**
	 * Removes userToLogout locally first. If no primary user remains, the whole session is logged
	 * out; otherwise the server switches to the remaining primary user and removes the logged-out
	 * one.
	 */
	public void makeLogout()
	{
		userManager.removeUser(userToLogout);
		UserData primaryUser = userManager.getPrimaryUser();
		if (primaryUser == null)
			totalLogout();
		else
			switchOrRemoveUser(primaryUser, userToLogout);

	}

	/**
	 * On success the server session ends, then the activity logs out and finishes; on a
	 * WebAPIException the message is shown and the activity stays open.
	 */
	@Background
	public void totalLogout()
	{
		try
		{
			apiHelper.logout();
			BaseActivity activity = (BaseActivity) getActivity();
			activity.logout();
			getActivity().finish();
		}
		catch (WebAPIException e)
		{
			e.printStackTrace();
			((BaseActivity) getActivity()).showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
		}
	}

	/**
	 * Either argument may be null. The switch is sent before the removal, and if either call
	 * throws, onUserSwitchedOrRemoved is skipped, so the local primary user stays unchanged.
	 */
	@Background
	public void switchOrRemoveUser(UserData selectedUser, UserData removedUser)
	{
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity == null || !NetworkUtil.isNetworkAvailable(activity))
		{
			if ((activity != null) && activity instanceof BaseActivity)
				activity.showOneButtonDialog(R.string.genericError, R.string.noDataConnectionLogout);
			return;
		}

		try
		{
			activity.showIndeterminateProgress(getString(R.string.switchingUser));

			if (selectedUser != null)
				apiHelper.switchSubuser(selectedUser);
			if (removedUser != null)
				apiHelper.removeSubuser(removedUser);

			onUserSwitchedOrRemoved(selectedUser, removedUser);
		}
		catch (WebAPIException e)
		{
			activity.showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
		}

		catch (Exception e)
		{
			activity.showOneButtonDialog(getString(R.string.genericError), e.getLocalizedMessage());
		}

		finally
		{
			activity.dissmissIndeterminateProgress();
		}

	}

	/**
	 * A null newPrimaryUser means no user is left, so the activity logs out and finishes.
	 */
	@UiThread
	protected void onUserSwitchedOrRemoved(UserData newPrimaryUser, UserData removedUser)
	{
		BaseActivity activity = (BaseActivity) getActivity();
		if (newPrimaryUser != null)
		{
			userManager.setPrimaryUser(newPrimaryUser);
			if (activity != null)
	    	{
	    		// Clears the old user's geofences before adding the new user's duty areas, then
	    		// clears the old task list and reloads tasks for the new user.
	    		GeofenceManager.getInstance(activity).removeGeofences();
	    		if (newPrimaryUser.getDutyAreas() != null)
		    		GeofenceManager.getInstance(activity).setDutyAreas(newPrimaryUser.getDutyAreas());
	    		taskManager.clearTasks();
	    		taskManager.loadTasksInBackground();
			}
			if (activity != null && activity instanceof HomeActivity)
			{
				((HomeActivity) activity).initButtons();
			}
			else
			{
				// When HomeActivity is not the host, its static state is invalidated so it can
				// refresh when next shown.
				HomeActivity.invalidateState();
			}
			adapter.notifyDataSetChanged();
			updateActiveUserName();
			messageManager.reloadMessages();
			updateNumberOfMessages();
		}
		else
		{
			activity.logout();
			activity.finish();
		}
	}

	/**
	 * Requests the GCM id asynchronously; makeLogin runs only after the callback delivers it.
	 */
	private class LoginClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			gcmHelper.requestGcmId((BaseActivity) getActivity(), new GcmHelper.GcmRegIdRecivedCallBack()
			{
				@Override
				public void gcmIdGcmRegIdRecived(String gcmRegId)
				{
					makeLogin(v, gcmRegId);
				}
			});
		}
	}

	/**
	 * The constructor stores the user in the fragment's userToLogout field instead of in this
	 * listener.
	 */
	private class LogoutConfirmedClickListener implements DialogInterface.OnClickListener
	{
		public LogoutConfirmedClickListener(UserData user)
		{
			userToLogout = user;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				BaseActivity parent = (BaseActivity) getActivity();
				if (parent != null)
				{
					// When logout is not allowed and only one user remains, the reason is shown
					// instead. Otherwise HomeActivity asks for the PIN before logging userToLogout
					// out; other hosts do nothing.
					if (!SystemUtil.isLogoutAllowed() && userManager.getUsers().size() == 1)
						parent.showOneButtonDialog(getString(R.string.notice), SystemUtil.getCannotLogoutReason(getActivity()));
					else
						if (parent instanceof HomeActivity)
							((HomeActivity) parent).showPinBeforeLogout(userToLogout);
				}
			}
		}
	}
}
