/*
 * Shows and cancels status-bar notifications and overlay fragments inside activities.
 * shouldSendBatteryStatus reads the sticky battery broadcast, compares it with the previous
 * reading kept in lastBatteryPct, and reports a drop across 20, 10 or 5 percent while the device
 * is not charging. Overlay fragments are added on top of the activity's content view with title,
 * message and button arguments, and dismissActivityNotification removes them. Each kind of
 * status-bar notification uses a fixed id, so a new one replaces the earlier one of the same kind
 * and the hide methods cancel exactly that one.
 */
package com.dalbedor.frontline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.dalbedor.frontline.activities.FootprintAreaActivity_;
import com.dalbedor.frontline.activities.MapActivity_;
import com.dalbedor.frontline.activities.MessageActivity_;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.Message;
import com.dalbedor.frontline.fragments.BaseNotificationFragment;
import com.dalbedor.frontline.fragments.InactivityFragment1_;
import com.dalbedor.frontline.fragments.InactivityFragment2_;
import com.dalbedor.frontline.fragments.NotificationFragment;
import com.dalbedor.frontline.fragments.NotificationFragment_;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class NotifyManager {
    public static final int TYPE_GENERIC = 100;
    public static final int TYPE_INACTIVITY_1 = 101;
    public static final int TYPE_INACTIVITY_2 = 102;
    /**
     * Fixed ids: posting again with the same id replaces the visible notification instead of
     * adding a second one.
     */
    private static final int BATTERY_NOTIFICATION_ID = 100121;
    private static final int MESSAGE_NOTIFICATION_ID = 100122;
    private static final int FOOTPRINT_NOTIFICATION_ID = 100123;
    private static final int GPS_NOTIFICATION_ID = 100124;
    private static final int ENTER_ZONE_NOTIFICATION_ID = 100125;
    @SystemService
    protected NotificationManager notificationManager;
    @SystemService
    protected LayoutInflater inflater;
    @RootContext
    protected Context context;
    @Bean
    UserManager userManager;
    @Bean
    WebAPIHelper webApiHelper;
    /**
     * Starts at 0, so the first reading can never satisfy "previous above threshold" and the first
     * check never notifies.
     */
    private float lastBatteryPct = 0f;
    /**
     * Takes three values: -1 before any call, 1 after showing and 0 after hiding. Starting at -1
     * lets both the first show and the first hide act.
     */
    private int noGPSNotificationShown = -1;

    public NotifyManager() {

    }

    /**
     * The string resource id also serves as the notification id, so repeating the same text
     * replaces the earlier notification.
     */
    public void showFrontLineNotification(int stringMessageId) {
        showFrontLineNotification(stringMessageId, context.getText(stringMessageId));
    }

    /**
     * Uses the custom frontline_notification layout with all default sound, vibration and light
     * settings at high priority. The notification clears itself when tapped.
     */
    public void showFrontLineNotification(int id, CharSequence message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        RemoteViews v = buildFrontlineNotificationView(message);
        builder.setContent(v);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_stat_default);
        builder.setPriority(Notification.PRIORITY_HIGH);
        notificationManager.notify(id, builder.build());
    }

    /**
     * The "hard" variant uses InactivityFragment2_ and the "soft" one InactivityFragment1_; the
     * public overloads turn resource ids into strings first.
     */
    private void showActivityNotificationHard(FragmentActivity activity, String title, String message, final String buttonTitle, View.OnClickListener listener) {
        InactivityFragment2_ notificationFragment = new InactivityFragment2_();
        showActivityNotification(activity, title, message, buttonTitle, listener, notificationFragment);
    }

    public void showActivityNotificationHard(FragmentActivity activity, int title, int message, int buttonTitle, View.OnClickListener listener) {
        showActivityNotificationHard(activity, context.getString(title), context.getString(message), context.getString(buttonTitle), listener);
    }

    private void showActivityNotificationSoft(FragmentActivity activity, String title, String message, final String buttonTitle, View.OnClickListener listener) {
        InactivityFragment1_ notificationFragment = new InactivityFragment1_();
        showActivityNotification(activity, title, message, buttonTitle, listener, notificationFragment);
    }

    public void showActivityNotificationSoft(FragmentActivity activity, int title, int message, int buttonTitle, View.OnClickListener listener) {
        showActivityNotificationSoft(activity, context.getString(title), context.getString(message), context.getString(buttonTitle), listener);
    }

    public void showActivityNotification(FragmentActivity activity, int title, int message, int buttonTitle, View.OnClickListener listener) {
        showActivityNotification(activity, context.getString(title), context.getString(message), context.getString(buttonTitle), listener);
    }

    public void showActivityNotification(FragmentActivity activity, String title, String message, final String buttonTitle, View.OnClickListener listener) {
        NotificationFragment notificationFragment = new NotificationFragment_();
        showActivityNotification(activity, title, message, buttonTitle, listener, notificationFragment);
    }

    /**
     * Removes the fragment found in the android.R.id.content container and does nothing when none
     * is there.
     */
    public void dismissActivityNotification(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * The fragment reads the argument keys "title", "message" and "button_name". add is used
     * instead of replace, so the activity's own content stays underneath the overlay.
     */
    private void showActivityNotification(FragmentActivity activity, String title, String message, final String buttonTitle, View.OnClickListener listener, BaseNotificationFragment fragment) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button_name", buttonTitle);
        fragment.setArguments(args);
        fragment.setClickListener(listener);

        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * shouldSendBatteryStatus also stores the new reading, so the text shows the value that was
     * just read.
     */
    public void checkBatteryAndNotifyIfNedded() {
        if (shouldSendBatteryStatus()) {
            // The fraction is shown as a rounded percent, for example 0.183 becomes 18.
            String template = String.format(context.getString(R.string.batteryLevelIs), Math.round(lastBatteryPct * 100));
            showFrontLineNotification(BATTERY_NOTIFICATION_ID, template);
        }
    }

    /**
     * Divides level by scale, for example 45 / 100 gives 0.45. When either extra is missing the
     * result is 1, which is treated as a full battery.
     */
    public static float getBatteryPct(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = 1f;
        if (level != -1 && scale != -1) {
            batteryPct = level / (float) scale;
        }
        return batteryPct;
    }

    public boolean shouldSendBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the current sticky battery intent without
        // registering anything.
        Intent batteryIntent = context.registerReceiver(null, ifilter);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        float batteryPct = getBatteryPct(batteryIntent);

        boolean notify = false;

        // Fires only on a downward crossing. For example, a previous reading of 0.22 and a new one
        // of 0.19 while discharging gives true; the next reading of 0.18 gives false, and nothing
        // fires again until the level drops to 0.10.
        if (!isCharging
                && (
                batteryPct <= 0.2f && lastBatteryPct > 0.2f
                        || batteryPct <= 0.1f && lastBatteryPct > 0.1f
                        || batteryPct <= 0.05f && lastBatteryPct > 0.05f
        )) {
            notify = true;
        }

        // The reading is stored whether or not a notification fires, so rising above a threshold
        // while charging and then falling below it again fires again.
        lastBatteryPct = batteryPct;
        return notify;
    }

    /**
     * Reuses the stored reading without taking a new one, so it shows 0 when no check has run yet.
     */
    public void showBatteryNotification() {
        float batteryPct = getLastBatteryPct();
        String template = String.format(context.getString(R.string.batteryLevelIs), Math.round(batteryPct * 100));
        showFrontLineNotification(BATTERY_NOTIFICATION_ID, template);
    }

    public float getLastBatteryPct() {
        return lastBatteryPct;
    }

    private RemoteViews buildFrontlineNotificationView(CharSequence message) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.frontline_notification);
        view.setTextViewText(R.id.notificationTextView, message);
        return view;
    }

    /**
     * Tapping opens MessageActivity_ with the message as an extra, and its parent activities are
     * placed on the back stack.
     */
    public void showNewMessageNotification(Context context, Message message, String text) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_default)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MessageActivity_.class);
        resultIntent.putExtra("message", message);
        setupNotificationActivityStack(context, mBuilder, MessageActivity_.class, resultIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = mBuilder.build();
        // Vibrate and sound are added to the defaults after build, on top of whatever the builder
        // set.
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND;
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, note);

    }

    /**
     * The subclass posts this to the main thread 500 ms after the call.
     */
    @UiThread(delay = 500)
    public void removeNewMessageNotification(Context context) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);

    }

    public void showDutyAreaChangedNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_default)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().getString(R.string.yourDutyAreaChanged))
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(context, FootprintAreaActivity_.class);
        setupNotificationActivityStack(context, mBuilder, FootprintAreaActivity_.class, resultIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = mBuilder.build();
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND;
        mNotificationManager.notify(FOOTPRINT_NOTIFICATION_ID, note);
    }

    public void hideDutyAreaChangedNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(FOOTPRINT_NOTIFICATION_ID);
    }

    /**
     * Posts only when the notification is not already flagged as shown. Because it clears itself
     * when tapped, a user dismissal does not reset the flag, and it will not show again until
     * hideNoGpsNotification runs.
     */
    public void showNoGpsNotification() {
        if (noGPSNotificationShown != 1) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_default)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(context.getResources().getString(R.string.cannotDetermineGPS))
                            .setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = mBuilder.build();
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.defaults |= Notification.DEFAULT_SOUND;
            mNotificationManager.notify(GPS_NOTIFICATION_ID, note);

            noGPSNotificationShown = 1;
        }
    }

    /**
     * Cancels only when it is not already flagged hidden, then sets the flag so the next show will
     * post.
     */
    public void hideNoGpsNotification() {
        if (noGPSNotificationShown != 0) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(GPS_NOTIFICATION_ID);

            noGPSNotificationShown = 0;
        }
    }

    public void showEnteredZoneNotification(Context context, DutyArea dutyArea) {
        if (dutyArea != null && dutyArea.title != null) {
            String message = String.format(context.getResources().getString(R.string.youHaveEnteredNotificationZone), dutyArea.title);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_default)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true);
            String url = dutyArea.url;
            if (url == null) {
                url = "http://www.company.example";
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            setupNotificationActivityStack(context, mBuilder, MapActivity_.class, resultIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = mBuilder.build();
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.defaults |= Notification.DEFAULT_SOUND;
            mNotificationManager.notify(ENTER_ZONE_NOTIFICATION_ID, note);
        }
    }

    public void hideEnteredZoneNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(ENTER_ZONE_NOTIFICATION_ID);
    }

    /**
     * addParentStack takes the parent chain declared for the given class. FLAG_UPDATE_CURRENT
     * updates the extras of a matching pending intent that already exists, so the newest data is
     * delivered.
     */
    private void setupNotificationActivityStack(Context context, NotificationCompat.Builder mBuilder, Class<?> c, Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(c);

// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
    }
}
