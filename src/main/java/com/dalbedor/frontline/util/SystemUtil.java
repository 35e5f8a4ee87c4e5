/*
 * Wraps Android system services for unit conversion, vibration, notification sounds, screen size,
 * random ids, an external work path, logout checks against the AlertManager singleton, and a
 * full-volume beep. beep raises the music stream through setMaxVolume, which saves the old level
 * in the shared defaultVolume field. resumeToDefaultVolume puts that level back when playback
 * completes or fails, then sets the field to -1 so a second restore does nothing.
 */
package com.dalbedor.frontline.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Task;

import java.io.File;
import java.util.UUID;

/**
 * centralized place for application system functionality (vibrate, sounds, display metrics, etc.)
 *
 */
public final class SystemUtil {

	private static final String TAG = "SystemUtil";
	/**
	 * Music-stream level saved before a beep; -1 means there is nothing to restore.
	 */
	private static int defaultVolume;

	private SystemUtil() {
	}

	public static int dpToPx(Context context, int dp) {
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		// The pixel value is truncated, e.g. 10 dp at density 1.5 gives 15, and 3 dp gives 4
		// because 4.5 is cut down.
		return (int) px;
	}

	public static void vibrate(Context context, long miliseconds) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(miliseconds);
	}

	public static void vibrate(Context context, long[] pattern) {
		Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the on/off pattern once.
		vibe.vibrate(pattern, -1);
	}

	public static void playNotificationSound(Context context) {
		playSystemSound(context, RingtoneManager.TYPE_NOTIFICATION);
	}

	private static void playSystemSound(Context context, int soundId) {
		// Any failure, such as no ringtone for the type, is only logged and the call returns
		// normally.
		try {
			Uri notification = RingtoneManager.getDefaultUri(soundId);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
			Log.wtf(TAG, e);
		}
	}

	// TODO update deprecated method
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getWindowWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width = 0;
		// Display.getSize exists from API 13; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}

		return width;
	}

	// TODO update deprecated method
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getWindowHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int height = 0;

		// Same API split as getWindowWidth, reading the y size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight();
		}

		return height;
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	public static String createWorkDirectory(String subdirectory) {

		// subdirectory is appended as it is, so it needs its own leading separator.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + subdirectory;

		// Warn if external storage is not mounted.
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Log.e(TAG, "SD Card is not mounted.  It is " + state + ".");
		}

		// Make sure the directory exists.
		File directory = new File(path).getParentFile();

		// An unmounted card and a failed mkdirs are both only logged; the path is returned either
		// way.
		if (!directory.exists() && !directory.mkdirs()) {
			Log.e(TAG, "Path to file could not be created.");
		}

		return path;
	}

	public static String getCannotLogoutReason(Context context) {

		String res = "";
		// An open meeting takes priority over any alert when choosing the message; with neither,
		// "" is returned.
		if (AlertManager.getInstance().getMeeting() != null) {
			res = context.getString(R.string.pleaseCancelMeeting);
		} else if (AlertManager.getInstance().getAlert() != null) {
			// Only ACTION_ALERT and ACTION_PRESENCE_REQUIRED have a reason; any other action gives "".
			if (AlertManager.getInstance().getAlert().getAction() == Alert.ACTION_ALERT) {
				res = context.getString(R.string.pleaseCloseAlert);
			} else if (AlertManager.getInstance().getAlert().getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
				res = context.getString(R.string.pleaseCloseRoute);
			}
		}

		return res;
	}

	public static boolean isLogoutAllowed() {

		// Logout needs no meeting, and either no alert or an alert that is a Task.
		return AlertManager.getInstance().getMeeting() == null && (AlertManager.getInstance().getAlert() == null || AlertManager.getInstance().getAlert() instanceof Task);
	}

	public static void beep(final Context context) {

		boolean playedDefault = false;
		MediaPlayer mp = null;
		try {

			// The current volume is saved before it is raised; every exit path below restores it.
			setMaxVolume(context);

			if (!playedDefault) {
				mp = MediaPlayer.create(context, R.raw.beep);
				// On normal completion the listener restores the saved volume and releases the
				// player.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						resumeToDefaultVolume(context);
						mp.release();
					}
				});
			}

			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
			resumeToDefaultVolume(context);
			if (mp != null) {
				mp.release();
			}
		}
	}

	private static void setMaxVolume(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		defaultVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Flag 0 changes the level without showing the volume UI or playing a sound.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	private static void resumeToDefaultVolume(Context context) {
		if (defaultVolume >= 0) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, defaultVolume, 0);
		}
		// Reset to -1 so that a later restore without a new save leaves the volume alone.
		defaultVolume = -1;
	}

}
