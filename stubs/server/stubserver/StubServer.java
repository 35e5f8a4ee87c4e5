// Stand-in for the app's REST server (webapi/AnnotatedRestClient_) and for Google's Directions and
// Places web APIs (webapi/GoogleDirectionsClient_, GooglePlacesClient_), on the JDK's HTTP server.
//
// Usage (a run or a test):
//   StubServer server = new StubServer()
//           .addUser(new StubUser("u1", "officer@example.com", "secret", "Ann", "Lee").client("c1", "Acme"))
//           .addTask(new StubTask("t1", "Patrol", "c1", "2014-05-01 17:00:00 +0100", 51.5, -0.12))
//           .addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, 51.5, -0.12, "1 Main St", "Fight"))
//           .addErcContact("Control room", "+441234567")
//           .addPlace(new StubPlace("Police", "2 High St", 51.501, -0.121, "police"))
//           .start();                                        // binds 127.0.0.1 on a free port
//   webApiHelper.setRootUrl(server.url());                  // backend: http://127.0.0.1:<port>/rest
//   directionsClient.setRestTemplate(server.googleRestTemplate());  // Google clients keep their
//   placesClient.setRestTemplate(server.googleRestTemplate());      // root URLs; the template redirects them
//   context.sendBroadcast(StubPush.task(server, "a1"));     // a GCM push built from the server's state
//   ... server.received("/event/alert").get(0).json.get("action"), server.user("officer@example.com").alertAction,
//   server.task("t1").status, server.alert("a1").answer, server.meetings() ...
//   server.stop();
// Without a valid accessToken header every call gets 401 {"error","message"}, and so does every
// call for a user marked refused; a login with a wrong password gets 403 with such a body. Unknown
// ids get 404, an empty task list TaskNotFoundException.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class StubServer {

	private static final String GOOGLE_ROOT = "https://maps.googleapis.com";

	private final List<StubUser> users = new ArrayList<StubUser>();
	private final List<StubTask> tasks = new ArrayList<StubTask>();
	private final List<StubAlert> alerts = new ArrayList<StubAlert>();
	private final List<StubPlace> places = new ArrayList<StubPlace>();
	private final JsonArray ercContacts = new JsonArray();
	private final List<StubMeeting> meetings = new ArrayList<StubMeeting>();
	private final List<Received> received = new ArrayList<Received>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Gson gson = new Gson();
	private HttpServer httpServer;

	public StubServer addUser(StubUser user) {
		synchronized (this) {
			users.add(user);
		}
		return this;
	}

	public StubServer addTask(StubTask task) {
		synchronized (this) {
			tasks.add(task);
		}
		return this;
	}

	public StubServer addAlert(StubAlert alert) {
		synchronized (this) {
			alerts.add(alert);
		}
		return this;
	}

	public StubServer addPlace(StubPlace place) {
		synchronized (this) {
			places.add(place);
		}
		return this;
	}

	/** An emergency response contact, sent as ERCContact {"title","contact","type":"tel"}. */
	public StubServer addErcContact(String title, String phoneNumber) {
		JsonObject contact = new JsonObject();
		contact.addProperty("title", title);
		contact.addProperty("contact", phoneNumber);
		contact.addProperty("type", "tel");
		synchronized (this) {
			ercContacts.add(contact);
		}
		return this;
	}

	public StubServer start() throws IOException {
		// Listens only on loopback over plain HTTP, whereas the real Maps web services are reached
		// over HTTPS on Google's host; googleRestTemplate bridges the two.
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/rest", this::handleBackend);
		httpServer.createContext("/maps/api", this::handleGoogle);
		httpServer.start();
		return this;
	}

	public void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
			httpServer = null;
		}
	}

	/** Root URL of the backend, for WebAPIHelper.setRootUrl. */
	public String url() {
		return origin() + "/rest";
	}

	/**
	 * A template set up as the Google clients set up theirs (form and Gson converters), whose
	 * requests to https://maps.googleapis.com go to this server instead.
	 */
	public RestTemplate googleRestTemplate() {
		final String origin = origin();
		RestTemplate template = new RestTemplate();
		template.getMessageConverters().add(new FormHttpMessageConverter());
		template.getMessageConverters().add(new GsonHttpMessageConverter());
		template.setRequestFactory(new SimpleClientHttpRequestFactory() {
			@Override
			public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
				String text = uri.toString();
				// Only URIs starting with GOOGLE_ROOT are rewritten: that prefix is swapped for
				// this server's origin and the path and query are kept, so a Directions request
				// lands on handleGoogle instead of Google; any other URI goes out unchanged.
				if (text.startsWith(GOOGLE_ROOT)) {
					uri = URI.create(origin + text.substring(GOOGLE_ROOT.length()));
				}
				return super.createRequest(uri, httpMethod);
			}
		});
		return template;
	}

	public synchronized StubUser user(String login) {
		for (StubUser user : users) {
			if (user.login.equals(login)) {
				return user;
			}
		}
		return null;
	}

	public synchronized StubTask task(String taskId) {
		for (StubTask task : tasks) {
			if (task.taskId.equals(taskId)) {
				return task;
			}
		}
		return null;
	}

	public synchronized StubAlert alert(String taskId) {
		for (StubAlert alert : alerts) {
			if (alert.taskId.equals(taskId)) {
				return alert;
			}
		}
		return null;
	}

	public synchronized List<StubMeeting> meetings() {
		return new ArrayList<StubMeeting>(meetings);
	}

	/** The accepted requests to one backend path (e.g. "/event/location"), oldest first. */
	public synchronized List<Received> received(String path) {
		List<Received> result = new ArrayList<Received>();
		for (Received request : received) {
			if (request.path.equals(path)) {
				result.add(request);
			}
		}
		return result;
	}

	/** Drops a task and any alert with that id, as a close-task push does on the server side. */
	synchronized void closeTask(String taskId) {
		tasks.remove(task(taskId));
		alerts.remove(alert(taskId));
	}

	synchronized String toJson(Object object) {
		return gson.toJson(object);
	}

	private String origin() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	private void handleGoogle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Requests.query(exchange.getRequestURI().getRawQuery());
		JsonObject answer;
		synchronized (this) {
			// Of Google's Maps web services only Directions and Places nearby search are answered;
			// others that Google serves on the same host, such as geocoding, get a 404 here.
			if (path.equals("/maps/api/directions/json")) {
				answer = GoogleApis.directions(query);
			} else if (path.equals("/maps/api/place/nearbysearch/json")) {
				answer = GoogleApis.nearbySearch(query, places);
			} else {
				answer = null;
			}
		}
		if (answer == null) {
			respondError(exchange, 404, "NotFound", "No such API: " + path);
		} else {
			respond(exchange, 200, answer.toString());
		}
	}

	private void handleBackend(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath().substring("/rest".length());
			Map<String, String> query = Requests.query(exchange.getRequestURI().getRawQuery());
			Requests.Body body = Requests.body(exchange);
			synchronized (this) {
				if (path.equals("/user/access-token") && method.equals("POST")) {
					received.add(new Received(method, path, query, body.json, null, null, null));
					issueToken(exchange, body.json);
					return;
				}
				Session session = session(exchange);
				if (session == null || session.active.refused) {
					respondError(exchange, 401, "InvalidTokenException", "Missing or invalid access token");
					return;
				}
				received.add(new Received(method, path, query, body.json, body.multimedia, body.multimediaName, session.active.id));
				answer(exchange, method, path, query, body.json, session);
			}
		} catch (RuntimeException e) {
			respondError(exchange, 400, "BadRequestException", String.valueOf(e));
		}
	}

	private void issueToken(HttpExchange exchange, JsonObject json) throws IOException {
		StubUser user = json == null ? null : credentialsUser(json);
		if (user == null) {
			// Not 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed POST, and the
			// app shows this message (WebAPIException reads it from the body).
			respondError(exchange, 403, "InvalidCredentialsException", "Wrong username or password");
			return;
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, new Session(user));
		JsonObject authData = new JsonObject();
		authData.addProperty("secretKey", UUID.randomUUID().toString());
		authData.addProperty("accessToken", token);
		respond(exchange, 200, authData.toString());
	}

	private void answer(HttpExchange exchange, String method, String path, Map<String, String> query,
	                    JsonObject json, Session session) throws IOException {
		StubUser user = session.active;
		String route = method + " " + path;
		if (route.equals("DELETE /user/access-token")) {
			sessions.values().remove(session);
			respond(exchange, 200, null);
		} else if (route.equals("GET /user/data")) {
			respond(exchange, 200, gson.toJson(user));
		} else if (route.equals("GET /user/geofences")) {
			respond(exchange, 200, gson.toJson(user.dutyAreas));
		} else if (route.equals("GET /user/erc-contacts")) {
			respond(exchange, 200, ercContacts.toString());
		} else if (route.equals("POST /event/sub-user")) {
			StubUser subUser = credentialsUser(json);
			if (subUser == null) {
				respondError(exchange, 403, "InvalidCredentialsException", "Wrong username or password");
				return;
			}
			if (!session.users.contains(subUser)) {
				session.users.add(subUser);
			}
			respond(exchange, 200, gson.toJson(subUser));
		} else if (route.equals("POST /event/switch-sub-user") || route.equals("DELETE /event/sub-user")) {
			StubUser subUser = null;
			for (StubUser candidate : session.users) {
				if (candidate.id.equals(query.get("userId"))) {
					subUser = candidate;
				}
			}
			if (subUser == null) {
				respondError(exchange, 404, "UserNotFoundException", "No logged-in user " + query.get("userId"));
				return;
			}
			if (method.equals("POST")) {
				session.active = subUser;
			} else {
				session.users.remove(subUser);
				if (session.active == subUser && !session.users.isEmpty()) {
					session.active = session.users.get(0);
				}
			}
			respond(exchange, 200, gson.toJson(session.active));
		} else if (route.equals("POST /event/alert")) {
			String action = json.get("action").getAsString();
			if (!action.equals("on") && !action.equals("activate") && !action.equals("cancel")) {
				respondError(exchange, 400, "InvalidActionException", "Unknown alert action " + action);
				return;
			}
			user.alertAction = action;
			user.duress = json.has("isDuress") && json.get("isDuress").getAsBoolean();
			respond(exchange, 200, null);
		} else if (route.equals("GET /event/alert")) {
			StubAlert alert = alert(String.valueOf(query.get("taskId")));
			if (alert == null) {
				respondError(exchange, 404, "AlertNotFoundException", "No alert " + query.get("taskId"));
			} else {
				respond(exchange, 200, gson.toJson(alert));
			}
		} else if (route.equals("POST /event/feedback") || route.equals("POST /task/feedback")) {
			String id = string(json, "pushTaskId");
			String status = string(json, "status");
			StubAlert alert = alert(String.valueOf(id));
			if (alert != null) {
				alert.answer = status;
			}
			StubTask task = task(String.valueOf(id));
			if (task != null && json.has("scanId")) {
				markScanned(task, string(json, "scanId"));
			} else if (task != null && "close".equals(status)) {
				task.status = StubTask.STATE_COMPLETED;
			} else if (task != null && "reject".equals(status)) {
				task.status = StubTask.STATE_CANCELLED;
			}
			respond(exchange, 200, null);
		} else if (route.equals("GET /task/data")) {
			respondTasks(exchange, user, query);
		} else if (method.equals("GET") && path.startsWith("/task/data/")) {
			StubTask task = task(path.substring("/task/data/".length()));
			if (task == null) {
				respondError(exchange, 404, "TaskNotFoundException", "No task " + path.substring("/task/data/".length()));
			} else {
				respond(exchange, 200, gson.toJson(task));
			}
		} else if (route.equals("GET /task/task-finished")) {
			StubTask task = task(String.valueOf(query.get("taskId")));
			if (task == null) {
				respondError(exchange, 404, "TaskNotFoundException", "No task " + query.get("taskId"));
				return;
			}
			task.status = StubTask.STATE_COMPLETED;
			respond(exchange, 200, null);
		} else if (route.equals("POST /task/scan")) {
			StubTask task = task(String.valueOf(string(json, "taskId")));
			if (task == null || !markScanned(task, string(json, "id"))) {
				respondError(exchange, 404, "ScanNotFoundException", "No scan point " + string(json, "id"));
				return;
			}
			respond(exchange, 200, null);
		} else if (route.equals("POST /user/settings")) {
			user.buttons.clear();
			for (JsonElement button : json.getAsJsonArray("buttons")) {
				user.buttons.add(button.getAsString());
			}
			respond(exchange, 200, null);
		} else if (route.equals("POST /meeting/create-meeting")) {
			StubMeeting meeting = new StubMeeting("m" + (meetings.size() + 1), user.id, string(json, "note"), json.get("time").getAsInt());
			meetings.add(meeting);
			JsonObject meetingData = new JsonObject();
			meetingData.addProperty("meetingId", meeting.id);
			meetingData.addProperty("time", meeting.seconds);
			meetingData.addProperty("note", meeting.note);
			meetingData.addProperty("meeting", meeting.id);
			respond(exchange, 200, meetingData.toString());
		} else if (route.equals("POST /meeting/update-meeting") || route.equals("POST /meeting/cancel-meeting")) {
			StubMeeting meeting = null;
			for (StubMeeting candidate : meetings) {
				if (candidate.id.equals(string(json, "meetingId")) && !candidate.cancelled) {
					meeting = candidate;
				}
			}
			if (meeting == null) {
				respondError(exchange, 404, "MeetingNotFoundException", "No open meeting " + string(json, "meetingId"));
				return;
			}
			if (path.endsWith("cancel-meeting")) {
				meeting.cancelled = true;
			} else {
				meeting.addedMinutes += json.get("time").getAsInt();
			}
			respond(exchange, 200, null);
		} else if (route.equals("POST /event/location") || route.equals("POST /event/log-event")
				|| route.equals("POST /user/evidence") || route.equals("GET /user/request-backup")
				|| route.equals("POST /gcm/report")) {
			// Kept in the received list only.
			respond(exchange, 200, null);
		} else {
			respondError(exchange, 404, "NotFoundException", "No endpoint " + route);
		}
	}

	/**
	 * Tasks of the active user's clients (or of the listed clients) due no later than the due date.
	 * No task is answered with the server's TaskNotFoundException, which the app reads as an empty list.
	 */
	private void respondTasks(HttpExchange exchange, StubUser user, Map<String, String> query) throws IOException {
		List<String> clients = new ArrayList<String>();
		String clientsParameter = query.get("clients");
		if (clientsParameter != null && clientsParameter.length() > 0) {
			for (String clientId : clientsParameter.split(",")) {
				clients.add(clientId.trim());
			}
		} else {
			for (StubUser.Client client : user.clients) {
				clients.add(client.id);
			}
		}
		Date due = date(query.get("due"));
		List<StubTask> result = new ArrayList<StubTask>();
		for (StubTask task : tasks) {
			Date scheduled = date(task.scheduledDate);
			if (clients.contains(task.clientId) && (due == null || scheduled == null || !scheduled.after(due))) {
				result.add(task);
			}
		}
		if (result.isEmpty()) {
			respondError(exchange, 404, "TaskNotFoundException", "No tasks");
		} else {
			respond(exchange, 200, gson.toJson(result));
		}
	}

	private boolean markScanned(StubTask task, String scanId) {
		for (StubTask.ScanPoint point : task.scanTasks) {
			if (point.scanId.equals(scanId)) {
				point.status = StubTask.ScanPoint.STATUS_DONE;
				return true;
			}
		}
		return false;
	}

	private StubUser credentialsUser(JsonObject json) {
		String login = string(json, "username");
		String password = string(json, "password");
		for (StubUser user : users) {
			if (user.login.equals(login) && user.password.equals(password)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss Z"; an offset whose unescaped '+' arrived as a space, or a missing
	 * offset (+0000), is accepted too. Null for null, empty or unreadable text.
	 */
	static Date date(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		if (value.matches(".* \\d\\d:\\d\\d:\\d\\d \\d{4}")) {
			value = value.substring(0, value.length() - 4) + "+" + value.substring(value.length() - 4);
		} else if (value.matches(".* \\d\\d:\\d\\d:\\d\\d")) {
			value = value + " +0000";
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String string(JsonObject json, String name) {
		JsonElement value = json == null ? null : json.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** The session of the request's accessToken header (OAuthInterceptor appends, so any value may be it). */
	private Session session(HttpExchange exchange) {
		List<String> values = exchange.getRequestHeaders().get("accessToken");
		for (String token : values == null ? new ArrayList<String>() : values) {
			if (sessions.containsKey(token)) {
				return sessions.get(token);
			}
		}
		return null;
	}

	private static void respondError(HttpExchange exchange, int status, String error, String message) throws IOException {
		JsonObject serverError = new JsonObject();
		serverError.addProperty("error", error);
		serverError.addProperty("message", message);
		respond(exchange, status, serverError.toString());
	}

	/** A null body answers with no content. */
	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** One access token: the user who logged in, the sub-users added to it and the one it acts for. */
	private static final class Session {
		final List<StubUser> users = new ArrayList<StubUser>();
		StubUser active;

		Session(StubUser user) {
			users.add(user);
			active = user;
		}
	}
}
