/*
 * Signs a user in, then walks them through shift setup before the home screen. A login tap fetches
 * a GCM registration id, then makeLogin runs off the UI thread and takes one of three paths. An
 * unknown username logs in through the web API, is stored, and sees the shift-time dialog and then
 * the client-selection dialog. A known username with the wrong password gets an error. A known
 * username with the matching password restores geofences, tasks, the end-shift alarm, the feedback
 * queue and messages from local state. Static flags set elsewhere make onResume open the duress
 * PIN screen or blank the fields.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.dalbedor.frontline.GcmHelper;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.ClientCompany;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.fragments.SetShiftTimeDialog;
import com.dalbedor.frontline.fragments.SetShiftTimeDialog_;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.login_activity)
public class LoginActivity extends BaseActivity implements SetShiftTimeDialog.OnShiftSetListener {
	
	private static final String TAG = "LoginActivity";
	
	/**
	 * Fragment tags; the client dialog's tag is how dismissSelectCLientsAlert finds the dialog
	 * again later.
	 */
	private static final String SET_SHIFT_DIALOG_TAG = "set_shift_dialog_tag";
	private static final String SELECT_CLIENTS_DIALOG_TAG = "select_clients_dialog_tag";
	
	@ViewById EditText loginField;
	@ViewById EditText passwordField;
	@ViewById Button btnLogin;
	@ViewById CheckBox checkboxUseProductioServer;
	
	@Bean WebAPIHelper apiHelper;
	@Bean UserManager userManager;
	@Bean GcmHelper gcmHelper; 
	
	/**
	 * Static so other screens can set them before this activity resumes; each is read once in
	 * onResume and then reset to false.
	 */
	private static boolean shouldStartDuressPinActivity = false;
	private static boolean shouldClearUsernameAndPassword = false;
	
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE d", Locale.ENGLISH);
		
	@Click(R.id.btnLogin)
	public void btnLoginOnClick(final View view) {
		

		// Login waits for the registration id, because the server login sends it inside the
		// AuthObject.
		gcmHelper.requestGcmId(this, new GcmHelper.GcmRegIdRecivedCallBack() {
			
			@Override
			public void gcmIdGcmRegIdRecived(String gcmRegId) {
				makeLogin(gcmRegId);
			}
		});
		
		
		// Starts tracking as soon as login is tapped if the service is bound, whether or not the
		// login later succeeds.
		if (mBound && null != mService) {
			mService.startAccelerometerTracking();
		}
	}
	
	/**
	 * Runs on a background thread, so the network calls here do not block the UI; dialogs and
	 * navigation go through the UI-thread methods.
	 */
	@Background
	void makeLogin(String gcmRegId) {
		
		// A username with no stored user always needs the server; known usernames are checked
		// against the stored password and never reach the network.
		if(userManager.hasUser(loginField.getText().toString()) == false){
			
			if (NetworkUtil.isNetworkAvailable(this)) {
				try {
					// The progress indicator is dismissed in the finally block, so it closes on
					// success and on every failure.
					showIndeterminateProgress(getString(R.string.logginIn));
									
					AuthObject authObject = new AuthObject(loginField.getText().toString(),
							   passwordField.getText().toString(), gcmRegId);
					
					// Credentials are set on the helper before login and getGeofences are called.
					apiHelper.setCredentials(authObject, true);
										
					UserData user = apiHelper.login();
					user.setCredentials(authObject);
					ArrayList<DutyArea> dutyAreas = apiHelper.getGeofences();
					user.setDutyAreas(dutyAreas);
					
					userManager.addUser(user);
							
					// The user is stored before the shift dialog opens, so the dialog chain can
					// reach it through getPrimaryUser.
					onLogin(user);
					showSetShiftDialog();
					
				} catch(WebAPIException e) {
					// API errors show the server's message where the exception has one; any other
					// failure shows its own message and goes to the crash log.
					showOneButtonDialog(getString(R.string.loginError), e.preferServerMessage());
					Log.w(TAG, e);
				} catch (Throwable t) {
					t.printStackTrace();
					showOneButtonDialog(getString(R.string.loginError), t.getLocalizedMessage());
					
					CrashLogUtil.logException(t);
				} finally {				
					dissmissIndeterminateProgress();
				}
			} else {
				showOneButtonDialog(getString(R.string.loginError), getString(R.string.noDataConnectionLogin));
			}
		}
		else if(userManager.hasUser(loginField.getText().toString(), passwordField.getText().toString()) == false){
			// The username is stored but the password does not match, so an offline login is
			// refused.
			showOneButtonDialog(R.string.loginError, R.string.wrongPassword);
		}
		else{
			
			if(userManager.getUsers() != null){
				String username = loginField.getText().toString();
				// Only stored users whose username matches and who have duty areas push their
				// areas to GeofenceManager.
				for(UserData user : userManager.getUsers()){
					if((user != null) && (user.getDutyAreas() != null) && (username != null)){
						if(username.equals(user.getCredentials().getUsername())){
							GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
							geofenceManager.setDutyAreas(user.getDutyAreas());
						}
					}
				}
			}
			
			// Tasks are cleared before reloading, so tasks left from an earlier session do not
			// remain.
			taskManager.clearTasks(); // Clear all existing tasks			
			taskManager.loadTasksInBackground();
			
			SharedPreferences sharedPref = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
			// If no end-shift time was saved, 0 is passed to the alarm helper.
			long endShiftDate = sharedPref.getLong("login_end_shift_time", 0);
			alarmManagerHelper.setEndShiftAlarm(this, endShiftDate); // Restore the End Shift alarm

			feedbackUploadQueue.restoreQueue();
			
			messageManager.reloadMessages();
			goToNextScreen();
		}
	}
	
	/**
	 * Runs on the UI thread because makeLogin calls it from its background thread.
	 */
	@UiThread
	void goToNextScreen() {
		// Clears the flag that setShouldStartDuressPinActivity sets, since reaching the home
		// screen ends the duress logout state.
		AlertManager.getInstance().setIsDuressLoggedOut(false);		
		HomeActivity_.intent(this).start();
	}
	
	/**
	 * Tapping this view hides the soft keyboard for both fields.
	 */
	@Click(R.id.loo)
	public void looOnClick(View v) {
		
		hideSoftKeyboard(loginField);
		hideSoftKeyboard(passwordField);

	}
	
	@AfterViews
	protected void getPinCodes() {
	}
	
	@AfterViews
	protected void afterViews() {
		
		// Resets the typeface that password fields often switch to monospace, then restores
		// masking so the text stays hidden.
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		
		checkboxUseProductioServer.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When the crash flag is set, it is cleared and this screen finishes.
		SharedPreferences sharedPref = getSharedPreferences("crash_pref", Context.MODE_PRIVATE);
		boolean didAppCrash = sharedPref.getBoolean("crash_occured", false);
		if (didAppCrash) {
			sharedPref.edit().putBoolean("crash_occured", false).apply();			
			finish();
		}
		
		startDuressActivityIfNeeded();
		clearUsernameAndPasswordIfNeeded();
	}
	
	private void startDuressActivityIfNeeded() {
		if (shouldStartDuressPinActivity) {
			shouldStartDuressPinActivity = false;
			DuressPinActivity_.intent(this).start();
		}
	}
	
	private void clearUsernameAndPasswordIfNeeded() {
		if (shouldClearUsernameAndPassword) {
			shouldClearUsernameAndPassword = false;
			
			loginField.setText("");
			passwordField.setText("");
		}
	}
	
	private void hideSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Also marks the user as logged out under duress; goToNextScreen clears that mark on the next
	 * login.
	 */
	public static void setShouldStartDuressPinActivity(boolean shouldStart) {
		shouldStartDuressPinActivity = shouldStart;
		
		AlertManager.getInstance().setIsDuressLoggedOut(true);
	}
	
	public static void setShouldClearUsernameAndPassword(boolean shouldClear) {
		shouldClearUsernameAndPassword = shouldClear;
	}

	/**
	 * Called from makeLogin's background thread, so it is posted to the UI thread. It cannot be
	 * cancelled, so the user must set a shift, and onShiftTimeSet continues the flow.
	 */
	@SuppressLint("InflateParams")
	@UiThread
	protected void showSetShiftDialog() {
		SetShiftTimeDialog_ shiftTimeDialog = new SetShiftTimeDialog_();
		shiftTimeDialog.setContext(this);
		shiftTimeDialog.setDelegate(this);
		shiftTimeDialog.setCancelable(false);
		
		try {
		    // show throws IllegalStateException if the activity's state is already saved; the
		    // error is only printed and the dialog chain stops there.
		    shiftTimeDialog.show(getSupportFragmentManager(), SET_SHIFT_DIALOG_TAG);
		} catch(IllegalStateException ex) {
		    ex.printStackTrace();
		}
	}

	/**
	 * Second step of a fresh login: saves the chosen shift end, then asks which clients the shift
	 * covers.
	 */
	@Override
    public void onShiftTimeSet(final long shiftEndTime) {
		final Date date = new Date(shiftEndTime);		
		saveDueDate(date);
	    
	    showSelectCompanyDialog();
    }

	@SuppressLint("InflateParams")
	private void showSelectCompanyDialog() {		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(this).inflate(R.layout.select_company_dialog, null);
		
		// If the primary user or its client list cannot be read, clients stays null and the list
		// shows only the "none" row.
		ArrayList<ClientCompany> clients = null;
		try {
			clients = userManager.getPrimaryUser().getClients();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final ListView lstClientsChecklist = (ListView)view.findViewById(R.id.clientsChecklist);
		if (lstClientsChecklist != null)
			lstClientsChecklist.setAdapter(new ClientsAdapter(this, clients));
		
		final View btnOk = view.findViewById(R.id.btnOk);
		if (btnOk != null)
			btnOk.setOnClickListener(new OnClientsSelectedListener());
		
		builder.setView(view);
		
		final AlertDialog dlg = builder.create();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		
		// Wrapped in a fragment so the fragment manager owns it and it can be found again by tag;
		// neither layer can be cancelled, so only the OK button closes it.
		final SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
		dialogFragment.setCancelable(false);
		dialogFragment.setDialog(dlg);
		
		dialogFragment.show(getSupportFragmentManager(), SELECT_CLIENTS_DIALOG_TAG);
    }
	
	/**
	 * Handles OK in the client dialog: reads the ticked flags that ClientsAdapter wrote into each
	 * ClientCompany and saves their ids. Then it closes the dialog, reloads tasks and the
	 * end-shift alarm, and opens the home screen.
	 */
	private class OnClientsSelectedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				final ArrayList<ClientCompany> clients = userManager.getPrimaryUser().getClients();
				
				final ArrayList<String> selectedClientIds = new ArrayList<String>();
				for (final ClientCompany client : clients) {
					if (client.isChecked())
						selectedClientIds.add(client.getId());
				}
				
				saveSelectedClients(selectedClientIds);
				
				dismissSelectCLientsAlert();
				
				taskManager.clearTasks(); // Clear all existing tasks			
				taskManager.loadTasksInBackground();
				
				SharedPreferences sharedPref = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
				long endShiftDate = sharedPref.getLong("login_end_shift_time", 0);
				alarmManagerHelper.setEndShiftAlarm(LoginActivity.this, endShiftDate); // Restore the End Shift alarm
				
				goToNextScreen();
			} catch (Exception e) {
				// On any failure the dialog is still closed, but the activity stays on the login
				// screen.
				e.printStackTrace();
				
				dismissSelectCLientsAlert();
			}
		}
		
	}
	
	private void dismissSelectCLientsAlert() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final DialogFragment df = (DialogFragment)fragmentManager.findFragmentByTag(SELECT_CLIENTS_DIALOG_TAG); 
		if (null != df) {
			df.dismiss();
		}
	}
	
	/**
	 * Stores the ids as one comma-joined string; for example ["7", "12"] first builds "7,12," and
	 * the trailing comma is cut to give "7,12". An empty selection stores an empty string.
	 */
	private void saveSelectedClients(ArrayList<String> selectedClientIds) {
		String strSelectedClients = "";
		for (String clientId : selectedClientIds) {
			strSelectedClients += clientId;
			strSelectedClients += ",";
		}
		if (strSelectedClients.endsWith(",")) {
			strSelectedClients = strSelectedClients.substring(0, strSelectedClients.length() - 1);
		}
		
		SharedPreferences sharedPref = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
		sharedPref.edit().putString("login_clients", strSelectedClients).apply();
	}
	
	@CheckedChange(R.id.checkboxUseProductioServer)
	void onUseProductionServerChanged(CompoundButton button, Boolean checked) {
		
		if (checked) apiHelper.setRootUrl("http://api.example/rest");
		else apiHelper.setRootUrl("http://staging.example/rest");
		
	}
	
	/**
	 * Lists one checkbox per client plus a last "none" row. With 3 clients, getCount is 4:
	 * positions 0 to 2 are clients and position 3 is "none". isNoneSelected starts true, so at
	 * first every client row shows unchecked and "none" shows checked.
	 */
	private class ClientsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		private ArrayList<ClientCompany> clients;
		private Context context;
		private boolean isNoneSelected = true;
		
		public ClientsAdapter(Context context, ArrayList<ClientCompany> clients) {
			this.clients = clients;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return clients != null ? clients.size() + 1 : 1;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			ClientCompany client = null;
			if (clients != null && pos < clients.size()) {
				client = clients.get(pos);
			}
			
			// A fresh checkbox is built for each row. Its checked state is set before the listener
			// is attached, so filling in the row does not fire onCheckedChanged.
			CheckBox ckbClient = new CheckBox(context);
			if (client != null) {
				
				if (isNoneSelected) {
					ckbClient.setChecked(false);
				} else {
					ckbClient.setChecked(client.isChecked());
				}
				
				ckbClient.setText(client.getName());
				ckbClient.setTag(client);
			} else {
				if (isNoneSelected)  {
					ckbClient.setChecked(true);
				} else {
					ckbClient.setChecked(false);
				}
				
				ckbClient.setText(getString(R.string.noneClient));
			}
			
			
			ckbClient.setOnCheckedChangeListener(this);
			
			return ckbClient;
		}

		/**
		 * Ticking or unticking a client writes the flag to that client and clears isNoneSelected.
		 * Ticking "none" unchecks every client. Unticking "none" changes nothing, so the redraw
		 * shows it checked again while isNoneSelected is still true.
		 */
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			final ClientCompany client = (ClientCompany)button.getTag();
			if (null != client) {
				client.setChecked(checked);
				isNoneSelected = false;
			} else {				
				if (checked) {
					isNoneSelected = true;
					if (clients != null) {
						for (final ClientCompany cl : clients) {
							cl.setChecked(false);
						}
					}
				}
			}
			
			notifyDataSetChanged();			
		}
		
	}
}
