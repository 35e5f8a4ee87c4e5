// Stand-in for Google Play Services' com.google.android.gms.location.ActivityRecognitionResult (old API).
// The activity recognition service delivers it as a Parcelable extra of the intent it sends; a run
// delivers one the same way: intent.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result).
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the list of activities, keeps two times, and writes them to a parcel and reads them back.
 * Unlike the library class, this stub has no getters for the list, for either time, or for one
 * activity's confidence.
 */
public class ActivityRecognitionResult implements Parcelable {

	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final List<DetectedActivity> probableActivities;
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
		this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	/**
	 * The first activity listed: a result here lists just one.
	 */
	public DetectedActivity getMostProbableActivity() {
		return probableActivities.get(0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(probableActivities.size());
		for (DetectedActivity activity : probableActivities) {
			dest.writeInt(activity.getType());
			dest.writeInt(activity.getConfidence());
		}
		dest.writeLong(time);
		dest.writeLong(elapsedRealtimeMillis);
	}

	public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
		@Override
		public ActivityRecognitionResult createFromParcel(Parcel source) {
			List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
			for (int i = source.readInt(); i > 0; i--) {
				activities.add(new DetectedActivity(source.readInt(), source.readInt()));
			}
			return new ActivityRecognitionResult(activities, source.readLong(), source.readLong());
		}

		@Override
		public ActivityRecognitionResult[] newArray(int size) {
			return new ActivityRecognitionResult[size];
		}
	};
}
