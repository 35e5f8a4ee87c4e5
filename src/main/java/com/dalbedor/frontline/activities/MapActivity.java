/*
 * Shows a Google map that keeps the device's own location in view and draws three layers the user
 * can switch on and off: nearby hospitals and police stations, the primary user's duty areas, and
 * tasks in the "new" state. Each layer's on/off state is stored in private shared preferences,
 * read in onCreate and again each time the buttons are refreshed, and every layer is redrawn by
 * first removing the map objects it drew before. The map is set up in afterViews. When it has
 * loaded, the camera is framed on the user and a background places lookup starts; its result is
 * kept and used to redraw the place markers on the UI thread. A text field also runs a place
 * search near the user and marks and frames the first result.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.DutyAreaPolygon;
import com.dalbedor.frontline.entities.GooglePlacesResponse;
import com.dalbedor.frontline.entities.InstructionSpeaker;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.SystemUtil;
import com.dalbedor.frontline.webapi.GooglePlacesClient;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.map_activity)
public class MapActivity extends BaseActivity  {
	
	private static final String TAG = MapActivity.class.getSimpleName();

	/**
	 * Preference file and keys for the layer switches; every read defaults to true, so all layers
	 * start on until the user turns one off.
	 */
	public static final String MAP_PREFS_NAME = "map_prefs";
	public static final String MAP_POLICE_KEY = "map_police";
	public static final String MAP_HOSPITALS_KEY = "map_hospitals";
	public static final String MAP_ZONES_KEY = "map_zones";
	public static final String MAP_TASKS_KEY = "map_tasks";

	/**
	 * Taken from the fragment in afterViews; the location and layer methods check it for null, but
	 * the marker methods use it directly and so need afterViews to have run.
	 */
	GoogleMap map;
	SupportMapFragment mapFragment;

	/**
	 * Transparent view over the map whose touches turn off follow mode.
	 */
	@ViewById
	View mapOverlay;

	@ViewById(R.id.btnEmergency)
	TextView btnEmergency;
	@ViewById(R.id.btnZones)
	TextView btnZones;
	@ViewById(R.id.btnTasks)
	TextView btnTasks;

	/**
	 * True only between onResume and onPause, so location updates move the camera only while the
	 * screen is in front.
	 */
	protected boolean isActive;
	
	/**
	 * mapZoomedToMyLocation is set after the first framing by bounds, and later location changes
	 * only pan. mapFollowsMe is cleared by a touch on the overlay and set again by the my-location
	 * button.
	 */
	protected boolean mapZoomedToMyLocation = false;
	protected boolean mapLoaded = false;
	protected boolean mapFollowsMe = true;
	protected boolean isPoliceOn = false;
	protected boolean isHospitalsOn = false;
	protected boolean isZonesOn = false;
	protected boolean isTasksOn = false;

	@Bean
	InstructionSpeaker speaker;
	
	@RestService
	GooglePlacesClient googlePlacesClient;
	protected GooglePlacesResponse googlePlacesResponse;

	@Bean
	UserManager userManager;
	@Bean
	TaskManager taskManager;
	
	/**
	 * Map objects drawn for each layer, kept so the next redraw can remove them; created in
	 * onCreate, before any update method can run.
	 */
	ArrayList<Marker> placeMarkers;
	ArrayList<DutyAreaPolygon> zoneMarkers;
	ArrayList<Marker> taskMarkers;
	ArrayList<Task> tasks;

	@ViewById
	EditText searchField;
	/**
	 * At most one search result marker exists; a new search removes the old one first.
	 */
	Marker searchMarker = null;
	
	@AfterViews
	protected void afterViews() {
		// The null check stops the listeners from being attached again if the views are injected a
		// second time.
		if (mapFragment == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			map = mapFragment.getMap();

			map.setMyLocationEnabled(true);
			map.setOnMapLoadedCallback(new MapLoadedCallback());
			map.setOnMyLocationChangeListener(new MyLocationChangeListener());
			map.setOnMyLocationButtonClickListener(new MyLocationClickListener());
			map.setOnMapClickListener(new OnGoogleMapClickListener());

			mapOverlay.setOnTouchListener(new OnMapTouchListener());
		}

		if (searchField != null) {
			searchField.setOnEditorActionListener(searchButtonListener);
		}
	}
	
	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	@Click(R.id.btnEmergency)
	protected void btnPoliceOnClick() {
		SharedPreferences prefs = getSharedPreferences(MAP_PREFS_NAME, Context.MODE_PRIVATE);
		// One button controls two layers: both flags get the negation of the police flag, so
		// hospitals and police are always on or off together after a click.
		isPoliceOn = isHospitalsOn = !isPoliceOn;
		// apply updates the in-memory preferences at once, so the reread in updateBottomButtons
		// already sees the new values.
		prefs.edit().putBoolean(MAP_POLICE_KEY, isPoliceOn).apply();
		prefs.edit().putBoolean(MAP_HOSPITALS_KEY, isHospitalsOn).apply();

		updatePlaceMarkers();
		updateBottomButtons();
	}
	@Click(R.id.btnZones)
	protected void btnZonesOnClick() {
		SharedPreferences prefs = getSharedPreferences(MAP_PREFS_NAME, Context.MODE_PRIVATE);
		isZonesOn = !isZonesOn;
		prefs.edit().putBoolean(MAP_ZONES_KEY, isZonesOn).apply();

		updateZoneMarkers();
		updateBottomButtons();
	}
	@Click(R.id.btnTasks)
	protected void btnTasksOnClick() {
		SharedPreferences prefs = getSharedPreferences(MAP_PREFS_NAME, Context.MODE_PRIVATE);
		isTasksOn = !isTasksOn;
		prefs.edit().putBoolean(MAP_TASKS_KEY, isTasksOn).apply();

		updateTaskMarkers();
		updateBottomButtons();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SharedPreferences prefs = getSharedPreferences(MAP_PREFS_NAME, Context.MODE_PRIVATE);
		// Restored before the map exists, so the first layer drawing in onMapLoaded uses the saved
		// switches.
		isPoliceOn = prefs.getBoolean(MAP_POLICE_KEY, true);
		isHospitalsOn = prefs.getBoolean(MAP_HOSPITALS_KEY, true);
		isZonesOn = prefs.getBoolean(MAP_ZONES_KEY, true);
		isTasksOn = prefs.getBoolean(MAP_TASKS_KEY, true);

		placeMarkers = new ArrayList<Marker>();
		zoneMarkers = new ArrayList<DutyAreaPolygon>();
		taskMarkers = new ArrayList<Marker>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// When the screen comes back, the camera pans to the current location, but only if the
		// first framing has already happened and follow mode is still on.
		if (mapLoaded && mapZoomedToMyLocation) {
			Location myLocation = LocationManager.getInstance(MapActivity.this).getMyLocation();
			if (mapFollowsMe && !GeoUtils.noLocationAvailable(myLocation)) {
				moveToMyLocation(myLocation);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}
	
	@Override
	public void onIntentReceived(Context context, Intent intent) {
		super.onIntentReceived(context, intent);
	}

	protected void zoomToMyLocation(Location location) {
		zoomToMyLocation(location, null);
	}

	/**
	 * Builds a box around the location and fits the camera to it, so the zoom level comes from the
	 * box size and not from a fixed zoom value.
	 */
	protected void zoomToMyLocation(Location location, Location destination) {
		if (map != null) {
			final float mInDeg = 9.0000085e-06f;
			Location myLocation = location;
			if (!GeoUtils.noLocationAvailable(myLocation)) {

				// 500 * mInDeg is about 0.0045, added to both latitude and longitude. At latitude
				// 52.0, for example, the box runs from 51.9955 to 52.0045. The same offset in
				// longitude covers a smaller ground distance away from the equator.
				LatLng northeast = new LatLng(myLocation.getLatitude() + 500 * mInDeg,
						myLocation.getLongitude() + 500 * mInDeg);
				LatLng southwest = new LatLng(myLocation.getLatitude() - 500 * mInDeg,
						myLocation.getLongitude() - 500 * mInDeg);

				LatLngBounds.Builder builder = LatLngBounds.builder()
						.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())).include(northeast)
						.include(southwest);

				// A destination outside the box widens the bounds so both points are shown; inside
				// the box it changes nothing.
				if (destination != null) {
					builder.include(GeoUtils.locationToLatLng(destination));
				}

				LatLngBounds latLongBounds = builder.build();
				int screenWidth = SystemUtil.getWindowWidth(this);

				// pad the bounds by one-fifth of the screen width
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLongBounds, screenWidth / 5));

				// Set before the hook runs, so a subclass's onZoomedToMyLocation sees the activity
				// as already framed.
				mapZoomedToMyLocation = true;
				onZoomedToMyLocation(location);
			}
		}
	}
	
	/**
	 * Derived classes may override this to add custom initialisation based on
	 * having the user's own location available.
	 */
	protected void onZoomedToMyLocation(Location location) {
	}

	protected void moveToMyLocation(Location location) {
		if (map != null) {
			Location myLocation = location;
			if (!GeoUtils.noLocationAvailable(myLocation)) {
				// Pans without changing the zoom, unlike zoomToMyLocation.
				map.animateCamera(CameraUpdateFactory.newLatLng(GeoUtils.locationToLatLng(myLocation)));
				}
			}
		}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Derived classes may override this to add custom initialisation based on a
	 * loaded map.
	 */
	protected void onMapLoadingFinished() {
	}
	
	private class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
		@Override
		public void onMapLoaded() {
			// Set first so that location changes arriving after this point can move the camera.
			mapLoaded = true;
			Location myLocation = LocationManager.getInstance(MapActivity.this).getMyLocation();
			if (!GeoUtils.noLocationAvailable(myLocation)) {
				zoomToMyLocation(myLocation);
				}
			onMapLoadingFinished();

			// Runs on a background thread; updateAllMarkers below draws no place markers until a
			// response has been stored, and they are drawn once the lookup returns.
			getNearbyPlaces();

			updateBottomButtons();
			updateAllMarkers();
		}

	}
	
	private class MyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {

		@Override
		public boolean onMyLocationButtonClick() {
			mapFollowsMe = true;
			// Returning false lets the map run its own my-location move as well.
			return false;
		}

	}

	private class MyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
		@Override
		public void onMyLocationChange(Location location) {
			// only when an activity is loaded, zooming/moving to my location is
			// allowed
			if (isActive) {
				// The first usable update after loading frames the user; later ones only pan, and
				// only while follow mode is on.
				if (mapLoaded && !mapZoomedToMyLocation) {
					zoomToMyLocation(location);
				} else if (mapLoaded && mapZoomedToMyLocation) {
					if (mapFollowsMe) {
						moveToMyLocation(location);
					}
				}
			}
		}
	}

	@Background
	protected void getNearbyPlaces() {
		// 2000.0 is passed to the client as the int 2000.
		final double radius = 2000.0f;
		Location myLocation = LocationManager.getInstance(this).getMyLocation();
		if (!GeoUtils.noLocationAvailable(myLocation)) {
			try {
				// A failed request is logged and stored as null, so the old place markers stay
				// until the next redraw and no new ones are added.
				googlePlacesResponse = googlePlacesClient.getPlaces(myLocation.getLatitude(), myLocation.getLongitude(),
						(int) radius, "YOUR_GOOGLE_PLACES_API_KEY");
			} catch (Exception ex) {
				ex.printStackTrace();
				googlePlacesResponse = null;
			}

			// Only a response whose status is "OK" is passed to AlertManager and drawn; any other
			// status is stored, but updatePlaceMarkers is not called for it.
			if (googlePlacesResponse != null && "OK".equals(googlePlacesResponse.status)) {
				try {
					AlertManager.getInstance().setGooglePlacesResponse(googlePlacesResponse);
					updatePlaceMarkers();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * REUSE runs the body at once when already on the UI thread, as it is when called from
	 * updatePlaceMarkers, instead of posting it.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	protected void putPlacesMarkers(GooglePlacesResponse response) {
		for (GooglePlacesResponse.GSearchResult result : response.results) {
			// A result with both types gets only a hospital marker, since the hospital test comes
			// first. With hospitals off, it can still get a police marker if police is on.
			if (result.types.contains("hospital") && isHospitalsOn) {
				Marker marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(result.geometry.location.lat, result.geometry.location.lng))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_hospital)).title(result.name)
						.snippet(result.formattedAddress));
				placeMarkers.add(marker);
			} else if (result.types.contains("police") && isPoliceOn) {
				Marker marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(result.geometry.location.lat, result.geometry.location.lng))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_police)).title(result.name)
						.snippet(result.formattedAddress));
				placeMarkers.add(marker);
			}
		}
	}

	@UiThread
	protected void updateBottomButtons() {
		// The flags are reread from preferences here, so button colours follow the stored values
		// even if a field was changed elsewhere.
		SharedPreferences prefs = getSharedPreferences(MAP_PREFS_NAME, Context.MODE_PRIVATE);
		isPoliceOn = prefs.getBoolean(MAP_POLICE_KEY, true);
		isHospitalsOn = prefs.getBoolean(MAP_HOSPITALS_KEY, true);
		isZonesOn = prefs.getBoolean(MAP_ZONES_KEY, true);
		isTasksOn = prefs.getBoolean(MAP_TASKS_KEY, true);
		if (isPoliceOn) {
			btnEmergency.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackgroundSelected));
		} else {
			btnEmergency.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackground));
		}
		if (isZonesOn) {
			btnZones.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackgroundSelected));
		} else {
			btnZones.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackground));
		}
		if (isTasksOn) {
			btnTasks.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackgroundSelected));
		} else {
			btnTasks.setBackgroundColor(getResources().getColor(R.color.bottomMapButtonBackground));
		}
	}

	protected void updateAllMarkers() {
		updatePlaceMarkers();
		updateZoneMarkers();
		updateTaskMarkers();
	}
	@UiThread
	protected void updatePlaceMarkers() {
		// Old markers are always removed, even when the layer is now off; that removal is how
		// switching a layer off clears it.
		for (Marker marker : placeMarkers) {
			marker.remove();
		}
		placeMarkers.clear();

		// putPlacesMarkers itself checks the hospital and police flags, so this method draws
		// nothing when both are off.
		if (googlePlacesResponse != null) {
			try {
				putPlacesMarkers(googlePlacesResponse);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@UiThread
	protected void updateZoneMarkers() {
		for (DutyAreaPolygon poly : zoneMarkers) {
			poly.polygon.remove();
		}
		zoneMarkers.clear();

		if(isZonesOn) {
			// Any exception while building polygons is logged. Polygons added before it stay on
			// the map and in zoneMarkers, so the next redraw still removes them.
			try {
				UserData user = userManager.getPrimaryUser();
				for(DutyArea dutyArea : user.getDutyAreas()) {
					PolygonOptions opts = new PolygonOptions();
					for(DutyArea.DutyAreaPoint pt : dutyArea.coords) {
						opts.add(new LatLng(pt.latitude, pt.longitude));
					}
					// TYPE_DUTY_ZONE gets the duty colour. Any other type gets the notification colour.
					if(dutyArea.type == DutyArea.TYPE_DUTY_ZONE) {
						opts.fillColor(getResources().getColor(R.color.dutyAreaColor));
					} else {
						opts.fillColor(getResources().getColor(R.color.notificationAreaColor));
					}
					// Width 0 draws the areas with fill only and no outline.
					opts.strokeWidth(0);
					Polygon poly = map.addPolygon(opts);
					final DutyAreaPolygon zoneMarker = new DutyAreaPolygon(poly, dutyArea.title, dutyArea.description);
					zoneMarkers.add(zoneMarker);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@UiThread
	protected void updateTaskMarkers() {
		for (Marker marker : taskMarkers) {
			marker.remove();
		}
		taskMarkers.clear();

		if (isTasksOn) {
			tasks = taskManager.getTasks();
			for (Task task : tasks) {
				// Tasks without a usable location, or in any state other than "new", get no
				// marker.
				if (!GeoUtils.noLocationAvailable(task.getLocation()) && "new".equals(task.getState())) {
					Marker marker = map.addMarker(new MarkerOptions()
							.position(new LatLng(task.getLatLng().latitude, task.getLatLng().longitude))
							.icon(BitmapDescriptorFactory.defaultMarker()).title(getString(R.string.task))
							.snippet(task.getName()));
					taskMarkers.add(marker);
				}
			}
		}
	}
	
	private class OnGoogleMapClickListener implements GoogleMap.OnMapClickListener {
		@Override
		public void onMapClick(LatLng loc) {

			if(isZonesOn) {
				// Areas are tested in drawing order, and the dialog shows only the first one that
				// contains the tapped point.
				for(DutyAreaPolygon poly : zoneMarkers) {
					if(GeoUtils.pointInPolygon(loc, poly.polygon)) {
						showOneButtonDialog(poly.name, poly.description);
						break;
					}
				}
			}
		}
	}

	/**
	 * Touching the map stops it from following the user's location.
	 */
	private class OnMapTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only records the touch; returning false leaves the event unconsumed.
			v.performClick();
			mapFollowsMe = false;
			return false;
		}

	}

	TextView.OnEditorActionListener searchButtonListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Hardware Enter is handled on key down only, so one press searches once; the soft
			// keyboard's Done action also starts a search.
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
					|| actionId == EditorInfo.IME_ACTION_DONE) {
				performSearch(v.getText().toString());
			}
			// Returning false lets the editor run its default action handling as well.
			return false;
		}
	};

	public void performSearch(String search) {
		// At least three characters are needed: "abc" is searched, "ab" or null only shows a
		// toast.
		if (search != null && search.length() >= 3) {
			doSearchInBackground(search);
		} else {
			Toast.makeText(MapActivity.this, getString(R.string.pleaseEnterAtLeast3Letters), Toast.LENGTH_LONG).show();
		}
	}

	@Background
	protected void doSearchInBackground(String search) {
		try {
			// The search uses the user's current location; without one the user is told so. Any
			// other failure here is only logged, with no message to the user.
			if (GeoUtils.noLocationAvailable(LocationManager.getInstance(this).getMyLocation())) {
				showOneButtonDialog(getString(R.string.genericError), getString(R.string.locationNotFound));
				return;
			}
			// The location is read again for each coordinate.
			GooglePlacesResponse response = googlePlacesClient.searchPlace(search,
					"YOUR_GOOGLE_PLACES_API_KEY", LocationManager.getInstance(this).getMyLocation()
					.getLatitude(), LocationManager.getInstance(this).getMyLocation().getLongitude());
			processSearchResults(response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@UiThread
	protected void processSearchResults(GooglePlacesResponse response) {
		if (response != null && "OK".equals(response.status)) {
			if (response.results != null && response.results.length > 0) {
				// Only the first result is shown, even when several match.
				GooglePlacesResponse.GSearchResult result = response.results[0];
				if (searchMarker != null) {
					searchMarker.remove();
					searchMarker = null;
				}
				searchMarker = map.addMarker(new MarkerOptions()
						.position(new LatLng(result.geometry.location.lat, result.geometry.location.lng))
						.icon(BitmapDescriptorFactory.defaultMarker()).title(result.name)
						.snippet(result.formattedAddress));
				// Passes the result's position as the centre, so the same 500 * mInDeg box is
				// framed around the found place, and the first-framing flag is set.
				zoomToMyLocation(GeoUtils.createLocation(result.geometry.location.lat, result.geometry.location.lng), null);
			} else {
				Toast.makeText(MapActivity.this, getString(R.string.yourSearchGaveNoResults), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(MapActivity.this, getString(R.string.yourSearchGaveNoResults), Toast.LENGTH_LONG).show();
		}
	}
}
