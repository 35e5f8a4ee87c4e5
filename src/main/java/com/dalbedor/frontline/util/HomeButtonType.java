/*
 * Maps home-screen button types to and from integer codes, to short strings for the seven types
 * that have one, and to a default type by slot position. Unknown codes fall back to EVIDENCE, and
 * unknown strings fall back to a supplied code.
 */
package com.dalbedor.frontline.util;

public enum HomeButtonType {

	EVIDENCE, MAP, CONTACTS, ACTIVITY, CUSTOMIZE, TASKS, SETTINGS, ALERT_DETAILS, CANCEL_ALERT, NAVIGATE, CANCEL_TASK, CANCEL_PRESENCE, FLASHLIGHT;

	public static final String BUTTON_0_TAG = "BUTTON_0";
	public static final String BUTTON_1_TAG = "BUTTON_1";
	public static final String BUTTON_2_TAG = "BUTTON_2";
	public static final String BUTTON_3_TAG = "BUTTON_3";

	public static final String STRING_TYPE_TASKS = "tasks";
	public static final String STRING_TYPE_SETTINGS = "settings";
	public static final String STRING_TYPE_CONTACTS = "contacts";
	/**
	 * ACTIVITY is stored as "meeting", not "activity".
	 */
	public static final String STRING_TYPE_ACTIVITY = "meeting";
	public static final String STRING_TYPE_EVIDENCE = "evidence";
	public static final String STRING_TYPE_FLASHLIGHT = "flashlight";
	public static final String STRING_TYPE_MAP = "map";

	public int toIntValue() {

		// Codes run from 100 to 113 with 103 unused; the trailing 0 is never reached because all
		// thirteen constants are matched above.
		return EVIDENCE.equals(this) ? 100 :
				MAP.equals(this) ? 101 :
						CONTACTS.equals(this) ? 102 :
								ACTIVITY.equals(this) ? 104 :
										CUSTOMIZE.equals(this) ? 105 :
												TASKS.equals(this) ? 106 :
														SETTINGS.equals(this) ? 107 :
																ALERT_DETAILS.equals(this) ? 108 :
																		CANCEL_ALERT.equals(this) ? 109 :
																				NAVIGATE.equals(this) ? 110 :
																						CANCEL_TASK.equals(this) ? 111 :
																								CANCEL_PRESENCE.equals(this) ? 112 :
																										FLASHLIGHT.equals(this) ? 113 :
																												0;
	}

	public static HomeButtonType fromInt(int value) {

		// Inverse of toIntValue for 100 to 113; any other value, including 0 and 103, gives
		// EVIDENCE.
		return value == 100 ? EVIDENCE :
				value == 101 ? MAP :
						value == 102 ? CONTACTS :
								value == 104 ? ACTIVITY :
										value == 105 ? CUSTOMIZE :
												value == 106 ? TASKS :
														value == 107 ? SETTINGS :
																value == 108 ? ALERT_DETAILS :
																		value == 109 ? CANCEL_ALERT :
																				value == 110 ? NAVIGATE :
																						value == 111 ? CANCEL_TASK :
																								value == 112 ? CANCEL_PRESENCE :
																										value == 113 ? FLASHLIGHT : EVIDENCE;
	}

	public static HomeButtonType getDefaultType(int displaySequence) {
		// Slot 0 is EVIDENCE, 1 is TASKS, 2 is CONTACTS, and every other position, negative ones
		// included, is MAP.
		return displaySequence == 0 ? EVIDENCE : displaySequence == 1 ? TASKS : displaySequence == 2 ? CONTACTS : MAP;
	}

	public static HomeButtonType fromString(String value, int defaultVal) {

		// Null or unmatched strings, including "" from types with no string form, resolve through
		// fromInt(defaultVal), e.g. ("", 106) gives TASKS.
		return STRING_TYPE_EVIDENCE.equals(value) ? EVIDENCE :
				STRING_TYPE_MAP.equals(value) ? MAP :
						STRING_TYPE_CONTACTS.equals(value) ? CONTACTS :
								STRING_TYPE_ACTIVITY.equals(value) ? ACTIVITY :
										STRING_TYPE_TASKS.equals(value) ? TASKS :
												STRING_TYPE_SETTINGS.equals(value) ? SETTINGS :
														STRING_TYPE_FLASHLIGHT.equals(value) ? FLASHLIGHT : fromInt(defaultVal);
	}

	public static String toString(HomeButtonType type) {

		// Null and types without a string form give "", which fromString then sends to its default
		// code.
		return type == EVIDENCE ? STRING_TYPE_EVIDENCE :
				type == MAP ? STRING_TYPE_MAP :
						type == CONTACTS ? STRING_TYPE_CONTACTS :
								type == ACTIVITY ? STRING_TYPE_ACTIVITY :
										type == TASKS ? STRING_TYPE_TASKS :
												type == SETTINGS ? STRING_TYPE_SETTINGS :
														type == FLASHLIGHT ? STRING_TYPE_FLASHLIGHT : "";
	}
}
