/*
 * Builds the single NFCManager instance on first use from the application context and fills its
 * NfcManager system service and context fields before returning it.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.nfc.NfcManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NFCManager_
        extends NFCManager
{

    private Context context_;

    private NFCManager_(Context context) {
        context_ = context;
    }

    public static NFCManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NFCManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The parent reads systemNfcManager on every call, so this field has to be set before the
        // instance is handed out.
        systemNfcManager = ((NfcManager) context_.getSystemService(Context.NFC_SERVICE));
        context = context_;
    }

    private static NFCManager_ instance_;

}
