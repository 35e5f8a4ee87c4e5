/*
 * Wraps the device's NFC adapter for activities: it checks that NFC is switched on, routes
 * matching NDEF tags to the foreground activity, and reads the first record's payload as text.
 * Android allows foreground dispatch only while the activity is resumed, so registerForNFC and
 * unregisterFromNFC need to bracket that period. Each adapter-based method returns false or does
 * nothing when the device has no adapter.
 */
package com.dalbedor.frontline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Parcelable;

import com.dalbedor.frontline.activities.BaseActivity;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean(scope = EBean.Scope.Singleton)
public class NFCManager {
    private static final String TAG = "NFCManager";
    @SystemService
    protected NfcManager systemNfcManager;
    @RootContext
    protected Context context;

    protected NFCManager() {

    }

    /**
     * Returns true only when an adapter exists and is enabled. When the adapter exists but is off,
     * it shows a dialog if an activity was given. With no adapter it returns false without showing
     * a dialog.
     */
    public boolean chechIfNFCEnabled(BaseActivity activity) {
        NfcAdapter adapter = systemNfcManager.getDefaultAdapter();
        boolean enabled = false;
        if (adapter != null) {
            if (adapter.isEnabled()) {
                enabled = true;
            } else {
                if (activity != null) {
                    activity.showOneButtonDialog(R.string.noNfcTitle, R.string.noNfcMessage);
                }
            }
        }
        return enabled;
    }

    public boolean registerForNFC(BaseActivity activtity) {
        NfcAdapter adapter = systemNfcManager.getDefaultAdapter();
        boolean registered;
        if (adapter != null) {
            try {
                // The pending intent relaunches the same activity class with SINGLE_TOP, so a
                // scanned tag reaches the running instance instead of starting a new one.
                PendingIntent pendingIntent = PendingIntent.getActivity(activtity, 0,
                        new Intent(activtity,
                                activtity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Only NDEF tags with the MIME type application/frontline are routed here; other
                // tags are left to the system.
                IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED, "application/frontline");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // Passing null tech lists means the intent filter alone decides which tags are
                // dispatched.
                adapter.enableForegroundDispatch(activtity, pendingIntent, new IntentFilter[]{intentFilter}, null);
                registered = true;
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            registered = false;
        }
        return registered;
    }

    public void unregisterFromNFC(BaseActivity activity) {
        NfcAdapter adapter = systemNfcManager.getDefaultAdapter();
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Takes the first record of the first NDEF message and decodes its payload with the platform
     * default charset. It returns null when the intent has no NDEF extra or the payload is null.
     */
    public String processNFCIntent(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord[] records = msg.getRecords();
            byte[] payload = records[0].getPayload();
            if (payload != null) {
                return new String(payload);
            }
        }
        return null;
    }
}
