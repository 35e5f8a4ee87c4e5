// Stand-in for the app's server: one request it accepted, kept so a run or test can read back what
// the app sent.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

public final class Received {
	public final String method;
	/** Path below the root URL, e.g. "/event/alert". */
	public final String path;
	/** Query parameters, percent-decoded ('+' kept). */
	public final Map<String, String> query;
	/** The multipart "json" part; for /gcm/report the form fields; for /user/settings {"buttons":[..]}; else null. */
	public final JsonObject json;
	/** Bytes and file name of the "multimedia" part, or null. */
	public final byte[] multimedia;
	public final String multimediaName;
	/** Id of the user the request's token acts for, null for /user/access-token POST. */
	public final String userId;

	Received(String method, String path, Map<String, String> query, JsonObject json, byte[] multimedia, String multimediaName, String userId) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.json = json;
		this.multimedia = multimedia;
		this.multimediaName = multimediaName;
		this.userId = userId;
	}
}
