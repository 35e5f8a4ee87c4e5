/*
 * Shows walking directions on the map inherited from MapActivity, from the device's current
 * location to one destination. The destination is an alert, a task or a route point received as
 * extras, checked in that order throughout. The route response, the step list and the current
 * instruction live in the AlertManager singleton, so a route fetched earlier is reused when the
 * screen reopens for the same destination. obtainRoute draws that cached response, while
 * doRefreshRoute fetches a new one on a background thread, stores it, and draws the decoded
 * polyline through the UI-thread drawPath. The isRefreshingRoute flag drives the spinning refresh
 * button and the loading text, and onIntentReceived reacts to broadcasts about instructions,
 * arrival and closed alerts or tasks.
 */
package com.dalbedor.frontline.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.GoogleApiResponse;
import com.dalbedor.frontline.entities.InstructionSpeaker;
import com.dalbedor.frontline.entities.MapStep;
import com.dalbedor.frontline.entities.RoutePoint;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.webapi.GoogleDirectionsClient;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

/**
 * Adds route fetching, instruction display, sound control and arrival confirmation on top of the
 * map handling in MapActivity.
 */
@EActivity(R.layout.last_location_activity)
public class LastLocationActivity extends MapActivity {

	@ViewById
	ImageButton btnRefresh;

	@ViewById
	TextView instructionsField;

	@ViewById
	TextView addressField;

	@RestService
	GoogleDirectionsClient directionsClient;

	/**
	 * The polyline currently on the map; it is removed and nulled whenever the cached route is
	 * dropped, so a stale path does not stay drawn.
	 */
	Polyline currentPath;
	MapStep currentInstruction;

	@ViewById
	Button btnArrived;

	@ViewById
	ImageButton btnSound;

	@Bean
	InstructionSpeaker speaker;

	@Bean
	NotifyManager notificationManager;

	/**
	 * True from startRefreshingRoute until stopRefreshingRoute; it blocks repeated refresh taps
	 * and makes showSuitableInstruction show the loading text.
	 */
	private boolean isRefreshingRoute = false;

	@Extra
	Alert alert;

	@Extra
	Task task;

	/**
	 * Filled from the same extra name as EXTRA_SCAN_TASK.
	 */
	@Extra("scanTask")
	RoutePoint routePoint;
	
	@Extra("taskId")
	String routePointTaskId;

	/**
	 * Static, so it outlives this activity instance; onResume compares it with the current
	 * destination id to decide whether the route cached in AlertManager belongs to this
	 * destination.
	 */
	private static String lastTaskId = "";

	public static final String EXTRA_SCAN_TASK = "scanTask";
	public static final String EXTRA_TASK_ID = "taskId";

	/**
	 * SharedPreferences file and key for the voice toggle; a missing key counts as sound on.
	 */
	public static final String NAVIGATION_PREFS_NAME = "navigation_prefs";
	public static final String NAVIGATION_SOUND = "navigation_sound";

	private static final String TAG = LastLocationActivity.class
			.getSimpleName();

	private ObjectAnimator btnRefreshAnimator;

	@Override
	@Click(R.id.imgBtnBack)
	protected void btnBackOnClick(View sender) {
		onBackPressed();
	}

	@Click(R.id.btnRefresh)
	protected void btnRefreshOnClick(View sender) {

		// A tap during a running refresh is ignored; otherwise all three cached values are cleared
		// first, so no old instruction or response is reused for the new route.
		if (!isRefreshingRoute) {
			AlertManager.getInstance().setGoogleApiResponse(null);
			AlertManager.getInstance().setLastInstruction(null);
			AlertManager.getInstance().setInstructions(null);

			if (currentPath != null) {
				currentPath.remove();
				currentPath = null;
			}

			doRefreshRoute();
		}

	}

	@Click(R.id.btnArrived)
	protected void btnArrivedOnClick(View sender) {
		// Only the positive button acts, in ConfirmArrivalClickListener.
		showTwoButtonDialog(R.string.confirm, R.string.confirmArrivalMessage,
				R.string.yes, R.string.no, new ConfirmArrivalClickListener());
	}

	@Click(R.id.btnSound)
	protected void btnSoundOnClick(View sender) {

		SharedPreferences prefs = getSharedPreferences(NAVIGATION_PREFS_NAME,
				MODE_PRIVATE);
		// Because the default is true, the first tap ever stores false and turns sound off.
		boolean sound = prefs.getBoolean(NAVIGATION_SOUND, true);

		if (sound) {
			sound = false;
		} else {
			sound = true;
		}

		prefs.edit().putBoolean(NAVIGATION_SOUND, sound).apply();

		// Turning sound off also cuts off any instruction being spoken now.
		if (!sound) {
			speaker.shupUp();
		}

		updateSoundIcon(sound);

	}

	@AfterViews
	protected void loadRefershButtonAnimation() {
		// ObjectAnimator needs Honeycomb; below it btnRefreshAnimator stays null, and the start
		// and stop methods repeat the same version check before touching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadRefreshButtonAnimation();
		}
	}

	@AfterViews
	protected void initSoundIcon() {
		SharedPreferences prefs = getSharedPreferences(NAVIGATION_PREFS_NAME,
				MODE_PRIVATE);
		boolean sound = prefs.getBoolean(NAVIGATION_SOUND, true);

		updateSoundIcon(sound);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (alert != null || task != null || routePoint != null) {

			// For example, alert id 7 gives "alert7"; opening task 3 afterwards gives "task3",
			// which differs, so the alert's cached route and path are dropped.
			String newId = generateAlertOrTaskId();
			if (!newId.equals(lastTaskId)) {
				lastTaskId = newId;
				AlertManager.getInstance().setGoogleApiResponse(null);
				AlertManager.getInstance().setLastInstruction(null);
				AlertManager.getInstance().setInstructions(null);

				if (currentPath != null) {
					currentPath.remove();
					currentPath = null;
				}
			}
		}

		isActive = true;
		showSuitableInstruction();

		// The arrived button is only offered for alerts; tasks and route points always hide it.
		if (alert != null) {
			showArrivedButton(AlertManager.getInstance().arrivedToLocation());
		} else {
			showArrivedButton(false);
		}

		if (mapLoaded && mapZoomedToMyLocation) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;
		stopRefreshingRoute();
	}

	@Override
	public void onIntentReceived(Context context, Intent intent) {
		super.onIntentReceived(context, intent);

		if ("com.dalbedor.fronline.INSTRUCTION_CHANGED".equals(intent.getAction())) {
			showSuitableInstruction();
		} else if ("com.dalbedor.fronline.ARRIVED_AT_LOCATION".equals(intent.getAction())) {
			// The arrival flag comes from the "extraArrived" extra and is false when absent.
			if (alert != null) {
				boolean arrived = intent.getBooleanExtra(
						"extraArrived", false);
				showArrivedButton(arrived);
			}
		}

		else if ("com.dalbedor.frontline.CONTROLLER_CLOSE_ALERT".equals(intent.getAction())) {
			if (alert != null) {
				// With fragments active, the user sees a notice whose OK button finishes the
				// screen; otherwise it finishes at once.
				if (areFragmentsActive()) {
					notificationManager.showActivityNotification(this,
							getString(R.string.alertClosed),
							getString(R.string.alertClosedMessage),
							getString(android.R.string.ok),
							new AlertCancelledClickListener());
				} else {
					finish();
				}
			}
		}

		else if ("com.dalbedor.frontline.CONTROLLER_CLOSE_TASK".equals(intent.getAction())) {
			String taskId = intent.getStringExtra("taskId");
			// Only a close for this screen's task, or for the task owning its route point, is
			// handled; closes for other task ids are ignored.
			if ((task != null && task.getId() != null && task.getId().equals(
					taskId)) || (routePoint != null && routePointTaskId != null && routePointTaskId.equals(taskId ))) {
				if (areFragmentsActive()) {
					notificationManager.showActivityNotification(this,
							getString(R.string.taskClosed),
							getString(R.string.taskClosedMessage),
							getString(android.R.string.ok),
							new TaskCancelledClickListener());
				} else {
					// CLEAR_TOP with SINGLE_TOP returns to an existing TasksActivity_ in the back
					// stack and closes the activities above it, this one included.
					TasksActivity_.intent(this)
							.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
				}
			}
		}

	}

	@Override
	protected void onZoomedToMyLocation(Location location) {
		// Routing starts only after the base class reports the zoom to the current location.
		obtainRoute();
	}

	@Override
	protected void onMapLoadingFinished() {
		addMarker();
		showSuitableInstruction();
	}

	private void addMarker() {
		if (map != null) {
			// Alerts get an "alert" or, for type "Medical", a medical title with the alert name as
			// snippet; tasks and route points get a plain destination title.
			if (alert != null) {
				LatLng markerPostion = alert.getLatLng();
				String markerTitle = getString(R.string.alert);

				if ("Medical".equals(alert.getType())) {
					markerTitle = getResources().getString(
							R.string.medicalAlert);
				}

				map.addMarker(new MarkerOptions().position(markerPostion)
						.title(markerTitle).snippet(alert.getName()));

			} else if (task != null) {
				LatLng markerPostion = GeoUtils.locationToLatLng(task
						.getLocation());
				String markerTitle = getString(R.string.destination);
				map.addMarker(new MarkerOptions().position(markerPostion)
						.title(markerTitle).snippet(""));
			} else if (routePoint != null) {
				LatLng markerPostion = GeoUtils.locationToLatLng(routePoint
						.getLocation());
				String markerTitle = getString(R.string.destination);
				map.addMarker(new MarkerOptions().position(markerPostion)
						.title(markerTitle).snippet(""));
			} else {
				Log.e("gcm", "route point " + routePoint);
			}

		}
	}

	@Background
	protected void obtainRoute() {

		// Reuses a response cached in AlertManager; null starts a fresh fetch, while a non-OK
		// status does nothing.
		GoogleApiResponse response = AlertManager.getInstance()
				.getGoogleApiResponse();
		if (response != null) {
			if ("OK".equals(response.status)) {

				// draw the path on the map
				String encodedPath = response.routes[0].overview_polyline.points;
				if (encodedPath != null) {
					List<LatLng> points = GeoUtils.decodePoints(encodedPath);
					drawPath(points);
				} else {
					Log.e(TAG, "no path returned");
				}

				// add the instructions
				calculateInstructions(response);

				showSuitableInstruction();
			}
		} else {
			doRefreshRoute();
		}
	}

	/**
	 * Runs on a background thread because the directions call is a blocking network request.
	 */
	@Background
	protected void doRefreshRoute() {

		startRefreshingRoute();

		Location myLocation = LocationManager.getInstance(this).getMyLocation();
		Location destination = null;

		if (alert != null) {
			destination = alert.getLocation();
		} else if (task != null) {
			destination = task.getLocation();
		} else if (routePoint != null) {
			destination = routePoint.getLocation();
		}

		// Without a destination or a usable current fix, no request is made and only the spinner
		// is stopped.
		if (destination == null || GeoUtils.noLocationAvailable(myLocation)) {

		} else {

			// request data from API
			GoogleApiResponse response = null;

			// Any exception from the client is treated like an empty response.
			try {
				response = directionsClient.getRoute(
						myLocation.getLatitude(), myLocation.getLongitude(),
						destination.getLatitude(), destination.getLongitude(),
						"YOUR_GOOGLE_API_KEY", "walking");
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			if (response != null) {
				if ("OK".equals(response.status)) {

					try {
						// Cached before drawing, so a later obtainRoute can redraw it without
						// another request.
						AlertManager.getInstance()
								.setGoogleApiResponse(response);

						Log.e(TAG,
								"ROUTE OBTAINED: "
										+ response.routes[0].summary);

						// draw the path on the map
						String encodedPath = response.routes[0].overview_polyline.points;
						if (encodedPath != null) {
							List<LatLng> points = GeoUtils
									.decodePoints(encodedPath);
							drawPath(points);
						} else {
							Log.e(TAG, "no path returned");
						}

						// add the instructions

						ArrayList<MapStep> instructions = calculateInstructions(response);
						AlertManager.getInstance().setInstructions(instructions);

						// AlertManager chooses the step that fits the current location, and its
						// text is then read aloud.
						AlertManager.getInstance().showSuitableInstruction(
								myLocation);

						String nextInstruction = AlertManager.getInstance()
								.getLastInstruction();
						if (nextInstruction != null) {
							speaker.speakInstruction(nextInstruction);
						}

						showSuitableInstruction();

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		}

		// Reached whether or not a route was obtained, so the spinner and loading text end either
		// way.
		stopRefreshingRoute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@AfterViews
	protected void updateAddressLabel() {
		// A route point without an address, or no destination at all, shows an empty label.
		if (alert != null) {
			addressField.setText(alert.getAddress());
		} else if (task != null) {
			addressField.setText(task.getAddress());
		} else if (routePoint != null) {
			if (routePoint.getAddress() != null) {
				addressField.setText(routePoint.getAddress());
			} else {
				addressField.setText("");
			}
		} else {
			addressField.setText("");
		}
	}

	/**
	 * Replaces the previous polyline; it runs on the UI thread because it changes the map.
	 */
	@UiThread
	public void drawPath(List<LatLng> points) {

		float pathLineSize = 5;

		if (currentPath != null) {
			currentPath.remove();
		}

		PolylineOptions options = new PolylineOptions().width(pathLineSize)
				.color(getResources().getColor(R.color.blue_text));

		try {

			LatLng currentPoint;
			LatLng nextPoint;
			LatLng start;
			LatLng end;

			// Each consecutive pair is added as start and end, so inner points appear twice:
			// points A, B, C become A, B, B, C. With fewer than two points nothing is added.
			for (int i = 0; i < points.size() - 1; i++) {
				currentPoint = points.get(i);
				nextPoint = points.get(i + 1);

				start = new LatLng(currentPoint.latitude,
						currentPoint.longitude);
				end = new LatLng(nextPoint.latitude, nextPoint.longitude);
				options.add(start, end);
			}

			// Any exception while adding the polyline is printed.
			currentPath = map.addPolyline(options);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns each step of the first leg of the first route into a MapStep with its HTML text and
	 * start and end locations; any exception returns null rather than a partial list.
	 */
	private ArrayList<MapStep> calculateInstructions(GoogleApiResponse response) {
		ArrayList<MapStep> result = null;

		try {
			result = new ArrayList<MapStep>();

			GoogleApiResponse.GRoute.GLeg.GStep[] steps = response.routes[0].legs[0].steps;

			for (GoogleApiResponse.GRoute.GLeg.GStep step : steps) {
				Location start = GeoUtils.createLocation(
						step.start_location.lat, step.start_location.lng);
				Location end = GeoUtils.createLocation(step.end_location.lat,
						step.end_location.lng);

				result.add(new MapStep(step.html_instructions, start, end));
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@SuppressLint("NewApi")
	private void loadRefreshButtonAnimation() {
		if (btnRefreshAnimator == null) {
			float startAngle = 0;
			float endAngle = 360;

			btnRefreshAnimator = ObjectAnimator.ofFloat(btnRefresh, "rotation",
					startAngle, endAngle);
			btnRefreshAnimator.setDuration(1000);
			btnRefreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		}

	}

	@SuppressLint("NewApi")
	@UiThread
	protected void startRefreshingRoute() {
		// Repeated calls while already refreshing do nothing, so the animation is started once per
		// refresh.
		if (!isRefreshingRoute) {

			isRefreshingRoute = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btnRefreshAnimator.start();
			}

			showSuitableInstruction();
		}

	}

	@SuppressLint("NewApi")
	@UiThread
	protected void stopRefreshingRoute() {

		// Only acts if a refresh was marked running, so calls from onPause with no refresh are
		// harmless.
		if (isRefreshingRoute) {

			isRefreshingRoute = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btnRefreshAnimator.end();
			}

			showSuitableInstruction();
		}

	}

	@UiThread
	protected void showSuitableInstruction() {
		// The loading text wins while refreshing or before the map loads; otherwise AlertManager's
		// current step is shown, or a no-route message when there is none.
		if (isRefreshingRoute || !mapLoaded) {
			instructionsField.setText(Html.fromHtml("<small>"
					+ getResources().getString(R.string.loadingRoute)
					+ "</small>"));
		} else {
			MapStep instruction = AlertManager.getInstance()
					.getLastInsruction();
			if (instruction != null) {
				instructionsField.setText(Html.fromHtml("<small>"
						+ instruction.description + "</small>"));
			} else {
				instructionsField.setText(Html.fromHtml("<small>"
						+ getResources().getString(R.string.noRouteAvailable)
						+ "</small>"));
			}
		}

	}

	private void showArrivedButton(boolean show) {
		if (show) {
			// GONE, rather than hidden, frees the button's space in the layout.
			btnArrived.setVisibility(View.VISIBLE);
		} else {
			btnArrived.setVisibility(View.GONE);
		}
	}

	private void updateSoundIcon(boolean sound) {
		if (sound) {
			btnSound.setImageResource(R.drawable.sound);
		} else {
			btnSound.setImageResource(R.drawable.no_sound);
		}
	}

	/**
	 * A positive answer records confirmed arrival, invalidates HomeActivity's state and finishes;
	 * any answer dismisses the dialog.
	 */
	private class ConfirmArrivalClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				AlertManager.getInstance().setCorfirmedArrivalToLocation(true);
				HomeActivity.invalidateState();
				finish();
			}
			dialog.dismiss();
		}
	}

	/**
	 * OK on the alert-closed notice leaves this screen.
	 */
	private class AlertCancelledClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * OK on the task-closed notice returns to the task list the same way as the direct path in
	 * onIntentReceived.
	 */
	private class TaskCancelledClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TasksActivity_.intent(LastLocationActivity.this)
					.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		}
	}

	private String generateAlertOrTaskId() {
		// The kind prefix keeps equal ids of different kinds apart, for example "alert5" versus
		// "task5".
		return alert != null ? String.format("alert%s", alert.getId())
				: task != null ? String.format("task%s", task.getId())
						: routePoint != null ? String.format("route_point%s", routePoint.getId()) : "";
	}

	@Override
	protected void zoomToMyLocation(Location myLocation) {
		// The zoom frames the current location together with the first destination that has a
		// usable location; with none, null is passed.
		if (alert != null && alert.getLocation() != null && !GeoUtils.noLocationAvailable(alert.getLocation())) {
			zoomToMyLocation(myLocation, alert.getLocation());
		} else if (task != null && task.getLocation() != null && !GeoUtils.noLocationAvailable(task.getLocation())) {
			zoomToMyLocation(myLocation, task.getLocation());
		} else if (routePoint != null && routePoint.getLocation() != null 
				  && !GeoUtils.noLocationAvailable(routePoint.getLocation())) {
			zoomToMyLocation(myLocation, routePoint.getLocation());
		} else {
			zoomToMyLocation(myLocation, null);
		}

	}
}
