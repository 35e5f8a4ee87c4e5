package com.dalbedor.frontline;

import android.content.Context;
import android.util.Log;

import com.dalbedor.frontline.activities.BaseActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

/**
 * Gets the push registration id that the login sends to the server.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GcmHelper {

    private static final String TAG = "GcmHelper";
    /**
     * The push project the backend sends through.
     */
    private static final String SENDER_ID = "frontline";

    public interface GcmRegIdRecivedCallBack {
        void gcmIdGcmRegIdRecived(String gcmRegId);
    }

    /**
     * Registers off the UI thread. The callback always runs, with an empty id if registration
     * failed, so the login goes on either way.
     */
    public void requestGcmId(BaseActivity activity, GcmRegIdRecivedCallBack callBack) {
        register(activity.getApplicationContext(), callBack);
    }

    @Background
    void register(Context context, GcmRegIdRecivedCallBack callBack) {
        String gcmRegId = "";
        try {
            gcmRegId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            Log.w(TAG, "registration failed", e);
        }
        callBack.gcmIdGcmRegIdRecived(gcmRegId);
    }
}
