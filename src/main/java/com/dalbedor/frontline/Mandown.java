/*
 * Reads the man-down settings, sensitivity and the no-movement timeout in minutes, from a private
 * preferences file once when built, using 3 and 1 when a key is missing; later changes need a new
 * instance.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.content.SharedPreferences;

public class Mandown {
	public static String MANDOWN_PREFERENCES_FILE = "mandown_pref";
	public static final String SENSITIVITY_FIELD = "sensitivity";
	public static final String NON_MOVEMENT_MINUTES_FIELD = "minutes";
	public static final int DEFAULT_SENSITIVITY = 3;
	public static final int DEFAULT_NON_MOVEMENT = 1;

	public int sensetivity;
	public int nonActivityTimeout;

	public Mandown(Context context) {
		super();
		SharedPreferences mandownPref = context.getSharedPreferences(
				MANDOWN_PREFERENCES_FILE, Context.MODE_PRIVATE);
		sensetivity = mandownPref.getInt(SENSITIVITY_FIELD,
				DEFAULT_SENSITIVITY);
		nonActivityTimeout = mandownPref.getInt(NON_MOVEMENT_MINUTES_FIELD,
				DEFAULT_NON_MOVEMENT);
	}
}
