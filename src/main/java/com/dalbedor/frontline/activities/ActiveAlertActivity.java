/*
 * Shows one alert passed in as an intent extra, with its full description rendered in a WebView
 * and a call button that dials the alert's phone. The page's JavaScript can also ask to dial
 * through an injected bridge object. When the background service connects, location listening
 * starts for this alert. A close-alert broadcast either finishes the screen or, when
 * areFragmentsActive reports true, first shows a notification whose OK button finishes it. Going
 * back also invalidates HomeActivity's state.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.service.AlertService_;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.active_alert_activity)
public class ActiveAlertActivity extends BaseActivity implements LocationListener {
    private static final String TAG = "ActiveAlertActivity";
    public static final String JS_INTERFACE = "JsInterface";
    @Extra
    Alert alert;
    @ViewById
    WebView webView;
    @ViewById
    TextView nameField;
    @ViewById
    TextView descriptionField;
    @ViewById
    Button btnCall;
    @ViewById
    ProgressBar progressBar;

    @Bean
    NotifyManager notificationManager;

    /**
     * Runs after view injection; with no alert, the WebView is left unconfigured and nothing
     * loads. The cache mode serves cached content whenever it exists, and file access is turned
     * off for pages.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @AfterViews
    protected void updateDescriptionTexts() {
        if (alert != null) {
            progressBar.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new DetailsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAllowFileAccess(false);

            // the full description is either a URL to load or inline HTML
            String html = alert.getFullDescription();
            if (html != null) {
                // A description that URLUtil accepts as a URL is fetched, and anything else is
                // rendered directly as HTML text. Both paths expose the same bridge under
                // JS_INTERFACE.
                if (URLUtil.isValidUrl(html)) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadUrl(html);
                    webView.addJavascriptInterface(new JavascriptNativeAccess(), JS_INTERFACE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadDataWithBaseURL("blarg://ignored", html, "text/html", "UTF-8", "");
                    webView.addJavascriptInterface(new JavascriptNativeAccess(), JS_INTERFACE);
                }
            }
        }
    	
    }

    @Click(R.id.btnBack)
    public void btnBackOnClick(View view) {
    	onBackPressed();
    }

    @Click(R.id.btnCall)
    public void btnCallOnClick(View view) {
        if (alert != null && alert.getPhone() != null) {
            callPhone(alert.getPhone());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        super.onIntentReceived(context, intent);

        // Only this action is handled here, and every other intent goes just to the base class.
        if ("com.dalbedor.frontline.CONTROLLER_CLOSE_ALERT".equals(intent.getAction())) {
            if (areFragmentsActive()) {
                notificationManager.showActivityNotification(this, 
                							 getString(R.string.alertClosed), getString(R.string.alertClosedMessage), 
                							 getString(android.R.string.ok), new AlertCancelledClickListener());
            } else {
                finish();
            }
        }
    }

    @Override
    public void onServiceConnected(AlertService_ service) {
        if (alert != null) {
            // The returned instance is discarded, so the call is made only for its effect of
            // creating or fetching the shared LocationManager before mService starts listening.
            LocationManager.getInstance(this);
            mService.startLocationListeningForAlert(alert);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base handling, so HomeActivity's state is invalidated on every back press
        // from this screen.
        HomeActivity.invalidateState();
    }

    /**
     * Hides the spinner on both success and failure, so a failed load doesn't leave it spinning.
     */
    private class DetailsWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private class JavascriptNativeAccess {
        @Override
        @JavascriptInterface
        public String toString() {
            return JS_INTERFACE;
        }

        @JavascriptInterface
        public void callphone(String phone) {
        	Log.e(TAG, "calling phone " + phone);
            if (phone != null) {
                callPhone(phone);
            } else {
                Toast.makeText(ActiveAlertActivity.this, R.string.noPhoneNumberProvided, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true when at least one activity resolves the intent, with no filtering flags.
     */
    private boolean intentCanBeHandled(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    /**
     * Checks for a handler before starting the view intent for the tel: URI, so devices without a
     * dialer get an error dialog instead of a failed start.
     */
    private void callPhone(final String phone) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
        if (intentCanBeHandled(this, intent)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone)));
        } else {
            showOneButtonDialog(getString(R.string.genericError), getString(R.string.phoneCallsNotSupported));
        }
    }

    private class AlertCancelledClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
