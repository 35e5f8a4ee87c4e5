/*
 * Contacts screen with two actions: calling out through the inherited call handler, and asking the
 * server for backup. The backup request runs on a background thread and refuses without a network.
 * On success it sets backupRequested, so later taps only show a toast for the life of this
 * activity instance. The button labels are built as HTML, with a title line and a smaller details
 * line.
 */
package com.dalbedor.frontline.activities;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.contacts_activity)
public class ContactsActivity extends BaseActivity {

	private static final String TAG = "ContactsActivity";
	
	private boolean backupRequested = false;
	
	@Bean
	WebAPIHelper apiHelper;
	
	@Bean
	UserManager userManager;
	
	@ViewById(R.id.btnContactsLabel)
	TextView btnContactsLabel;
	
	@ViewById(R.id.btnRequestBackupLabel)
	TextView btnRequestBackupLabel;

	
	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}
	
	@Click(R.id.btnRequestBackup)
	protected void btnRequestBackupOnClick(View v) {
		
		// The flag is set only after the server call succeeds. Until then, including while a
		// request is still running, each tap starts a new request.
		if(!backupRequested)
			requestBackup();
		else
			Toast.makeText(this, R.string.backupAlreadyRequested, Toast.LENGTH_LONG).show();
		
	}
	
	@Click(R.id.btnContact)
	protected void btnContactOnClick(View v) {
		
		// The contact button reuses the call handler inherited from BaseActivity.
		btnCallERCOnClick(v);
	}
	
	@Background
	protected void requestBackup(){
		
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showOneButtonDialog(getString(R.string.genericError),
					getString(R.string.noDataConnection));
			// This return comes before the try, so no progress indicator is shown for the
			// no-network case.
			return;
		} 

		try {
			showIndeterminateProgress(null);

			apiHelper.requestBackup();

			// Reached only when requestBackup returned without throwing.
			backupRequested = true;
			
			showOneButtonDialog(
					R.string.warning,
					R.string.backupRequestMade);


		} catch (WebAPIException wae) {
			showOneButtonDialog(getString(R.string.genericError),
					wae.preferServerMessage());
			Log.w(TAG, wae);
		} finally {
			// Dismisses the progress indicator after both success and failure.
			dissmissIndeterminateProgress();
		}
		
	}
	
	/**
	 * Set button labels (html formatted string)
	 */
	@AfterViews
	protected void setupButtons(){
		
		// The two nested small tags shrink the details text twice below the title.
		btnContactsLabel.setText(Html.fromHtml(getString(R.string.btnContactsTitle)+"<br><small><small>"+
		getString(R.string.btnContactsDetails)+
				"</small></small>"));
		
		btnRequestBackupLabel.setText(Html.fromHtml(getString(R.string.btnRequestBackupTitle)+"<br><small><small>"+
				getString(R.string.btnRequestBackupDetails)+
						"</small></small>"));
	}
}
