package com.dalbedor.frontline;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Settings manager
 * 
 */
@EBean(scope = EBean.Scope.Singleton)
public class SettingsManager {
	
	/**
	 * Activation method codes, persisted as ints; setActivationMethod accepts only these two.
	 */
	public static final int SHAKE_TO_ACTIVATE = 0;
	public static final int DOUBLE_TAP_TO_ACTIVATE = 1;
	public static final int MIN_SHAKE_LENGTH = 1;
	public static final int MAX_SHAKE_LENGTH = 10;
	public static final int MIN_VIDEO_COUNT = 1;
	public static final int MAX_VIDEO_COUNT = 10;
	public static final int MIN_VIDEO_LENGTH = 5;
	public static final int MAX_VIDEO_LENGTH = 30;
	public static final float MIN_SHAKE_STRENGTH = 0f;
	public static final float MAX_SHAKE_STRENGTH = 1f;
	/**
	 * These key strings are the stored names in the preferences file. Renaming one makes its
	 * stored value unreadable, so it falls back to its default.
	 */
	private static final String ACTIVATION_METHOD_KEY = "activation_method";
	private static final String SHAKE_STRENGTH_KEY = "shake_strength_method";
	private static final String HEART_BEAT_KEY = "heart_beat_key";
	private static final String SHAKE_LENGTH_KEY = "shake_length_key";
	private static final String VIDEO_LENGTH_KEY = "video_length_key";
	private static final String VIDEO_COUNT_KEY = "video_count_key";
	private static String SETTINGS_PREFERENCES_FILE = "settings_pref";
	@RootContext
	Context context;
	private int activationMethod;
	private int shakeLength;
	private float shakeStrength;
	private Boolean heartbeat;
	private int videoLength;
	private int videoCount;
	private SharedPreferences prefs;

	/**
	 * This runs after the context is injected, so context is set by this point.
	 */
	@AfterInject
	protected void afterinject() {
		// Load the stored settings, falling back to defaults
		prefs = context.getSharedPreferences(
				SETTINGS_PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		this.activationMethod = prefs.getInt(ACTIVATION_METHOD_KEY, SHAKE_TO_ACTIVATE);
		// Each default sits inside its range. Strength 0.5 is midway between 0 and 1, shake length
		// 5 is within 1..10, video length 10 is within 5..30, and video count 5 is within 1..10.
		this.shakeStrength = prefs.getFloat(SHAKE_STRENGTH_KEY, 0.5f);
		this.heartbeat = prefs.getBoolean(HEART_BEAT_KEY, false);
		this.shakeLength = prefs.getInt(SHAKE_LENGTH_KEY, 5);
		this.videoLength = prefs.getInt(VIDEO_LENGTH_KEY, 10);
		this.videoCount = prefs.getInt(VIDEO_COUNT_KEY, 5);
	}

	/**
	 * Any code other than SHAKE_TO_ACTIVATE or DOUBLE_TAP_TO_ACTIVATE is replaced by
	 * SHAKE_TO_ACTIVATE before it is stored.
	 */
	public void setActivationMethod(int newMethod) {
		this.activationMethod = newMethod;
		if ((this.activationMethod != SHAKE_TO_ACTIVATE) &&
				(this.activationMethod != DOUBLE_TAP_TO_ACTIVATE)) {
			this.activationMethod = SHAKE_TO_ACTIVATE;
		}
		// The field is updated first and apply() writes asynchronously, so getters see the new
		// value at once while the disk write may finish later.
		prefs.edit().putInt(ACTIVATION_METHOD_KEY, this.activationMethod).apply();
	}

	public int getActivationMethod() {
		return activationMethod;
	}
	
	/**
	 * @return The shake length required to trigger panic, if using shake to panic. 
	 */
	public int getShakeLength() {
		return shakeLength;
	}

	/**
	 * @param newShakeLength - Shake length (between {@link #MIN_SHAKE_LENGTH} and {@link #MAX_SHAKE_LENGTH})
	 */
	public void setShakeLength(int newShakeLength) {
		// The value is stored as passed; no range check is made here.
		this.shakeLength = newShakeLength;
		prefs.edit().putInt(SHAKE_LENGTH_KEY, this.shakeLength).apply();
	}
	
	/**
	 * @return The shake strength of the phone, between {@link #MIN_SHAKE_STRENGTH} and {@link #MAX_SHAKE_STRENGTH}
	 */
	public float getShakeStrength() {
		return shakeStrength;
	}

	/** Set the shake strength.
	 * @param shakeStrngth New shake strength (between {@link #MIN_SHAKE_STRENGTH} and {@link #MAX_SHAKE_STRENGTH})
	 */
	public void setShakeStrength(float shakeStrngth) {
		this.shakeStrength = shakeStrngth;
		prefs.edit().putFloat(SHAKE_STRENGTH_KEY, this.shakeStrength).apply();
	}

	/**
	 * @return Whether to use heartbeat or not.
	 */
	public Boolean getHeartbeat() {
		return heartbeat;
	}

	/**
	 * The value is unboxed for putBoolean, so a null argument throws NullPointerException after
	 * the field has already been set.
	 */
	public void setHeartbeat(Boolean heartbeat) {
		this.heartbeat = heartbeat;
		prefs.edit().putBoolean(HEART_BEAT_KEY, this.heartbeat).apply();
	}
	
	
	/**
	 * @return The length of single video to record
	 */
	public int getVideoLength() {
		return videoLength;
	}

	/** Set the videoLength.
	 *
	 * @param newVideoLength New video length (between {@link #MIN_VIDEO_LENGTH} and {@link #MAX_VIDEO_LENGTH})
	 */
	public void setVideoLength(int newVideoLength) {
		this.videoLength = newVideoLength;
		prefs.edit().putInt(VIDEO_LENGTH_KEY, this.videoLength).apply();
	}
	
	
	/**
	 * @return Maximum number of videos to record
	 */
	public int getVideoCount() {
		return videoCount;
	}

	/** Set maximum number of videos
	 *
	 * @param newVideoCount New video count (between {@link #MIN_VIDEO_COUNT} and {@link #MAX_VIDEO_COUNT})
	 */
	public void setVideoCount(int newVideoCount) {
		this.videoCount = newVideoCount;
		prefs.edit().putInt(VIDEO_COUNT_KEY, this.videoCount).apply();
	}
}
