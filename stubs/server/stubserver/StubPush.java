// Stand-in for Google Cloud Messaging's delivery: builds the push broadcast the GCM service would
// send to the app (action com.google.android.c2dm.intent.RECEIVE, extras "vintage" and "content"),
// from the stand-in server's state. A run or test sends it with context.sendBroadcast(intent).
package stubserver;

import android.content.Intent;

import com.google.gson.JsonObject;

public final class StubPush {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String APP_PACKAGE = "com.dalbedor.frontline";

	private StubPush() {
	}

	/** "push-task": the server's alert, task or presence request with this taskId. */
	public static Intent task(StubServer server, String alertId) {
		StubAlert alert = server.alert(alertId);
		if (alert == null) {
			throw new IllegalArgumentException("The server has no alert " + alertId);
		}
		return push("push-task", server.toJson(alert));
	}

	/** "message": a message {"id","title","body"} from the control room. */
	public static Intent message(String id, String title, String body) {
		JsonObject message = new JsonObject();
		message.addProperty("id", id);
		message.addProperty("title", title);
		message.addProperty("body", body);
		return push("message", message.toString());
	}

	/** "close-task": the server drops the task (and alert) with this id and tells the app. */
	public static Intent closeTask(StubServer server, String taskId) {
		server.closeTask(taskId);
		JsonObject content = new JsonObject();
		content.addProperty("taskId", taskId);
		return push("close-task", content.toString());
	}

	/** "push-geofences": the user's duty areas are replaced by these, then the app is told to reload them. */
	public static Intent geofences(StubServer server, String login, StubDutyArea... areas) {
		StubUser user = server.user(login);
		synchronized (server) {
			user.dutyAreas.clear();
			for (StubDutyArea area : areas) {
				user.dutyAreas.add(area);
			}
		}
		return push("push-geofences", "{}");
	}

	private static Intent push(String vintage, String content) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(APP_PACKAGE);
		intent.addCategory(APP_PACKAGE);
		// No "message_type" extra: GoogleCloudMessaging.getMessageType reads its absence as a message.
		intent.putExtra("vintage", vintage);
		intent.putExtra("content", content);
		return intent;
	}
}
