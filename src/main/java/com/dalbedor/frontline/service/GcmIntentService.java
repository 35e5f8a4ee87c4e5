/*
 * Handles push messages from Google Cloud Messaging on the IntentService worker thread.
 * onHandleIntent keeps only data messages, and only while a user is logged in and the duress
 * logout flag is off. It then picks a handler by the "vintage" extra and passes it the JSON in the
 * "content" extra. Chat messages are stored, notified and broadcast; task pushes open an alert,
 * task or presence screen or are fetched for later; close-task pushes go to AlertManager and
 * TaskManager; geofence pushes invalidate and reload duty areas. Task fetching uses the background
 * and UI-thread hooks that GcmIntentService_ overrides, and the receiver's wake lock is released
 * at the end.
 */
package com.dalbedor.frontline.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.dalbedor.frontline.GcmBroadcastReceiver;
import com.dalbedor.frontline.GetGeofencesQueue;
import com.dalbedor.frontline.MessageManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.AlertActivity_;
import com.dalbedor.frontline.activities.IncomingTaskActivity_;
import com.dalbedor.frontline.activities.PresenceActivity_;
import com.dalbedor.frontline.activities.TasksActivity;
import com.dalbedor.frontline.database.MessageData;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.Message;
import com.dalbedor.frontline.entities.ServerAlert;
import com.dalbedor.frontline.entities.TaskIdObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
@EService
public class GcmIntentService extends IntentService {

    /**
     * Also passed to the superclass as the worker thread name, besides serving as the log tag.
     */
    private static final String TAG = "GcmIntentService";

    /**
     * Action of the broadcast sent after each stored chat message, so listening screens can
     * refresh.
     */
    public static final String ACTION_NEW_MESSAGE = "com.dalbedor.frontline.ACTION_NEW_MESSAGE";

    private static final String VINTAGE_MESSAGE = "message";
    private static final String VINTAGE_PUSH_GEOFENCES = "push-geofences";
    private static final String VINTAGE_PUSH_TASK = "push-task";
    private static final String VINTAGE_CLOSE_TASK = "close-task";

    private static final String TYPE_TASK = "task";
    private static final String TYPE_ALERT = "alert";
    private static final String TYPE_PRESENCE = "presence";

    /**
     * The value of this extra chooses the handler in onHandleIntent; a missing or unknown value
     * falls through every branch and the push is dropped without error.
     */
    private static final String KEY_VINTAGE = "vintage";//type of push message
    private static final String KEY_CONTENT = "content";//for message

    /**
     * Shared by every instance of the service; the ZZZ part expects a numeric zone offset such as
     * +0100 at the end of the string.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ",Locale.ENGLISH);

    @Bean
    UserManager userManager;

    @Bean
    WebAPIHelper webApiHelper;

    @Bean
    MessageManager messageManager;

    @Bean
    TaskManager taskManager;

    @Bean
    GetGeofencesQueue getGeofencesQueue;

    @Bean
    NotifyManager notifyManager;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type and ignore any message
             * types that are not handled here.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignore
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignore
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Pushes that arrive while nobody is logged in, or after a duress logout, are
                // discarded without being stored or shown.
                if (userManager.isAnyUserLoggedIn() && !AlertManager.getInstance().isDuressLoggedOut()) {
                    try {
                        String vintage = extras.getString(KEY_VINTAGE);
                        String contentJSON = extras.getString(KEY_CONTENT);

                        Log.i(TAG, "Received: " + extras.toString());
                        if (VINTAGE_MESSAGE.equals(vintage)) {
                            parseMessageJson(contentJSON);
                        } else if (VINTAGE_PUSH_TASK.equals(vintage)) {
                            parseTaskJson(contentJSON);
                        } else if (VINTAGE_CLOSE_TASK.equals(vintage)) {
                            parseCloseTaskJson(contentJSON);
                        } else if (VINTAGE_PUSH_GEOFENCES.equals(vintage)) {
                            handleGeofencesChange();
                        }
                    } catch (Exception e) {
                        // A failure while parsing or handling a push is only printed, so the wake
                        // lock release below is still reached.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void parseTaskJson(String taskDataJSON) {
        Gson gson = new Gson();
        ServerAlert serverAlert;

        // ServerAlert supplies the task id, type, coordinates, address, timeout, due time and
        // referenced task used below.
        serverAlert = gson.fromJson(taskDataJSON, ServerAlert.class);
        Date due = null;

        if (serverAlert.due != null) {
            String dueStr = serverAlert.due;
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.ENGLISH);
            }
            try {
                // A due string with neither '+' nor ' -' carries no zone offset, so +0100 is
                // appended before parsing. If parsing fails, due stays null, which the task branch
                // treats as due now.
                if (!dueStr.contains("+") && !dueStr.contains(" -")) {
                    dueStr = dueStr + " +0100";
                }
                due = dateFormat.parse(dueStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The last argument is an absolute expiry time: with timeoutSec 30 it is the current
        // millis plus 30000.
        Alert alert = new Alert(serverAlert.taskId, serverAlert.type,
                GeoUtils.createLocation(serverAlert.latitude, serverAlert.longitude), serverAlert.address,
                System.currentTimeMillis() + serverAlert.timeoutSec * 1000);

        Intent intent = null;
        if (TYPE_ALERT.equals(serverAlert.type)) {
            alert.setAction(Alert.ACTION_ALERT);
            intent = AlertActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        } else if (TYPE_TASK.equals(serverAlert.type)) {
            // Five seconds of slack apply: a task due 3 s from now opens the dialog, while one due
            // 10 s from now is only fetched and stored. A missing due time also opens the dialog.
            if ((due != null) && (due.getTime() > (System.currentTimeMillis() + 5000))) {
                // task is due later: only fetch and store it
                getTaskInBg(serverAlert.refersToTask);
            } else {
                // we display this dialog if the task due time has come or is coming immediately
                alert.setAction(Alert.ACTION_TASK);
                alert.setPushTaskId(serverAlert.refersToTask);
                intent = IncomingTaskActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
            }
        } else if (TYPE_PRESENCE.equals(serverAlert.type)) {
            alert.setAction(Alert.ACTION_PRESENCE_REQUIRED);
            intent = PresenceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        }
        // intent stays null for a deferred task or an unknown type, so no screen starts and the
        // incoming-alert flag is left as it was.
        if (intent != null) {
            // Set before the activity starts, so code that checks AlertManager already sees an
            // incoming alert.
            AlertManager.getInstance().setHasIncomingAlert(true);

            // The screen receives the whole Alert as an extra, together with a marker that it was
            // launched from the background.
            intent.putExtra("launchedFromBg", 1);
            intent.putExtra("alert", alert);
            startActivity(intent);
        }
    }

    private void parseMessageJson(String messageJSON) {
        Gson gson = new Gson();
        MessageData messageData = gson.fromJson(messageJSON, MessageData.class);

        // A message without an id gets the current time in milliseconds, as a decimal string, for
        // its id.
        if (TextUtils.isEmpty(messageData.getId())) {
            // generate an id from the current time
            messageData.setId(String.format("%d", System.currentTimeMillis()));
        }
        Message mess = messageData.toMessage();

        // putIntoDb
        messageManager.addMessage(messageData);
        // The count is read after the add, so it includes the new message. With 3 the subject is
        // the youHaveNMessages string formatted with 3; with 1 it is the message title.
        int lastUnread = messageManager.getNumberOfMessages();

        String subj;
        if (lastUnread > 1) {
            subj = String.format(Locale.ENGLISH, this.getResources().getString(R.string.youHaveNMessages), lastUnread);
        } else {
            subj = messageData.getTitle();
        }
        notifyManager.showNewMessageNotification(this, mess, subj);

        // issue broadcast announcing the new message
        Intent refreshActIntent = new Intent(ACTION_NEW_MESSAGE);
        sendBroadcast(refreshActIntent);
    }

    private void parseCloseTaskJson(String taskToCloseJSON) {
        Gson gson = new Gson();
        TaskIdObject taskIdObject;
        taskIdObject = gson.fromJson(taskToCloseJSON, TaskIdObject.class);
        if (taskIdObject != null && taskIdObject.getTaskId() != null) {
            AlertManager.getInstance().handleAlertClosed(this, taskIdObject.getTaskId());
            taskManager.handleTaskClosed(taskIdObject.getTaskId());
        }
    }

    private void handleGeofencesChange() {

        // Each user's geofences are invalidated before the download is queued.
        for (UserData user : userManager.getUsers()) {
            user.invalidateGeofences();
        }
        getGeofencesQueue.download();

        notifyManager.showDutyAreaChangedNotification(this);
        // getGeofences runs synchronously on this worker thread. A WebAPIException skips only the
        // duty-area message, because the notification has already been shown.
        try {
            // retrieve list of geofences for user
            ArrayList<DutyArea> resp = webApiHelper.getGeofences();
            // The last entry of the returned list is taken as the new duty area; an empty list
            // names none, so no message is stored.
            if (!resp.isEmpty()) {
                DutyArea area = resp.get(resp.size() - 1);
                messageManager.addMessage(new MessageData(null,
                        this.getResources().getString(R.string.yourDutyAreaChanged),
                        area.title + "\n" + area.description));
            }
        } catch (WebAPIException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread through GcmIntentService_. A null result from the server is ignored.
     */
    @UiThread
    protected void addTaskToDB(TaskData data) {
        if (data != null) {
            taskManager.addTask(data);
            // Marks the TasksActivity list for reload after the insert.
            TasksActivity.setShouldReloadList(true);
        }
    }


    /**
     * Runs on the BackgroundExecutor through GcmIntentService_, so the network call leaves the
     * caller free. The result goes back through addTaskToDB.
     */
    @Background
    protected void getTaskInBg(String taskId) {
        // fetches the task data from the server and stores it
        try {
            // retrieve task data from server
            TaskData data = webApiHelper.getTask(taskId);
            // put data in UI thread to avoid problems with UI updating
            addTaskToDB(data);
        } catch (WebAPIException e) {
            // API errors are logged and the task is not stored; any other exception is printed.
            Log.e(TAG, e.preferServerMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
