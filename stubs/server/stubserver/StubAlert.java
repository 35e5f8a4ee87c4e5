// Stand-in for the app's server: an alert, task or presence request it pushes, sent as ServerAlert
// (push content and GET /event/alert?taskId=).
package stubserver;

public final class StubAlert {
	public static final String TYPE_ALERT = "alert";
	public static final String TYPE_TASK = "task";
	public static final String TYPE_PRESENCE = "presence";

	/** "yyyy-MM-dd HH:mm:ss Z"; a task push due more than 5 s ahead is only fetched, not shown. */
	public String due;
	public double latitude;
	public double longitude;
	public String address;
	public String type;
	public int timeoutSec = 60;
	public String taskId;
	public String phoneNumber;
	public String refersToTask;
	public String contents;

	/** Status of the last feedback the app sent for this id ("accept", "timeout", "close", "reject"). */
	public transient String answer;

	public StubAlert(String taskId, String type, double latitude, double longitude, String address, String contents) {
		this.taskId = taskId;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.contents = contents;
	}
}
