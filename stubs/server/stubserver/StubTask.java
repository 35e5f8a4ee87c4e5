// Stand-in for the app's server: a task as that server keeps it, sent as TaskData by /task/data.
// clientId and the scan points' done state are what /task/data filters on and /task/scan changes.
package stubserver;

import java.util.ArrayList;

public final class StubTask {
	public static final String STATE_NEW = "1";
	public static final String STATE_COMPLETED = "2";
	public static final String STATE_CANCELLED = "3";

	public String taskId;
	public String title;
	public String description = "";
	public double latitude;
	public double longitude;
	public String address;
	/** "yyyy-MM-dd HH:mm:ss Z" (no offset is read as +0000), or null. */
	public String scheduledDate;
	public String status = STATE_NEW;
	public ArrayList<ScanPoint> scanTasks = new ArrayList<ScanPoint>();

	/** The ClientCompany id the task belongs to; /task/data?clients= filters on it. */
	public transient String clientId;

	public StubTask(String taskId, String title, String clientId, String scheduledDate, double latitude, double longitude) {
		this.taskId = taskId;
		this.title = title;
		this.clientId = clientId;
		this.scheduledDate = scheduledDate;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public StubTask scanPoint(ScanPoint point) {
		scanTasks.add(point);
		return this;
	}

	/** A route point to scan, sent as ScanTaskData; status 2 means done. */
	public static final class ScanPoint {
		public static final int STATUS_UNDONE = 1;
		public static final int STATUS_DONE = 2;

		public String scanId;
		public String title;
		public String description = "";
		public String guestPicture;
		public String guestName;
		public double latitude;
		public double longitude;
		public String address;
		public String created;
		public int status = STATUS_UNDONE;

		public ScanPoint(String scanId, String title, double latitude, double longitude) {
			this.scanId = scanId;
			this.title = title;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
