// Stand-in for Google Play Services' com.google.android.gms.gcm.GoogleCloudMessaging (old GCM API).
// register gives this install one lasting registration id per sender set (kept in private
// preferences). A push arrives as the broadcast the real service sends: action
// com.google.android.c2dm.intent.RECEIVE with the message's data as string extras, and an extra
// "message_type" only for deleted_messages / send_error notices.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Blocking, so never on the main thread; the same senders always get the same id on this install.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		String key = "registration_id:" + TextUtils.join(",", senderIds);
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}

	/**
	 * Null for an intent that is not a GCM push.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
