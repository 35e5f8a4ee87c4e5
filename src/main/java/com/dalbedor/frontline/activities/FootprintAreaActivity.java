/*
 * Shows the user's location on a map, with their duty areas drawn as polygons and the loaded
 * geofences drawn as circles, and explains any geofence the user taps. Setup happens once after
 * the views are bound. The map counts as usable only after MapLoadedCallback sets mapLoaded, and
 * zoomToMyLocation does nothing before that. While resumed, the activity listens to
 * LocationManager and zooms to the user on the first usable fix. A GEOFENCES_LOADED intent redraws
 * the circles, zooms again and updates the progress bar, which stays visible while the user's
 * geofences are marked invalid.
 */
package com.dalbedor.frontline.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.GeofenceRegion;
import com.dalbedor.frontline.entities.InstructionSpeaker;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.footprint_area_activity)
public class FootprintAreaActivity extends BaseActivity implements LocationListener {

    /**
     * Intent action that makes onIntentReceived redraw the map once the geofence list has loaded.
     */
    public final static String ACTION_GEOFENCES_LOADED = "com.panidguard.frontline.GEOFENCES_LOADED";
    private static final String TAG = "FootprintAreaActivity";
    public static final String NAVIGATION_PREFS_NAME = "navigation_prefs";
    public static final String NAVIGATION_SOUND = "navigation_sound";
    @Bean
    InstructionSpeaker speaker;
    @App
    FrontLineApplication application;
    @Bean
    NotifyManager notificationManager;
    @ViewById
    ProgressBar progressBar;
    GoogleMap map;
    SupportMapFragment mapFragment;
    /**
     * True between onResume and onPause; location updates outside that window are ignored.
     */
    private boolean isActive;
    /**
     * Set only when a zoom actually happens, so location updates keep trying until the map has
     * loaded and a location is known, then stop.
     */
    private boolean mapZoomedToMyLocation = false;
    private boolean mapLoaded = false;
    /**
     * Circles drawn for geofences, kept so the next drawDutyArea can remove them before drawing
     * again.
     */
    private ArrayList<Circle> dutyArea = new ArrayList<>();
    /**
     * Polygons drawn for the user's duty areas, kept so the next zoom can remove them.
     */
    private ArrayList<Polygon> dutyAreaPolygons = new ArrayList<>();

    @Click(R.id.btnBack)
    protected void btnBackOnClick(View v) {
        onBackPressed();
    }

    @AfterViews
    protected void afterViews() {
        // The null check limits map setup to the first pass, so the callbacks are registered only
        // once.
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            map = mapFragment.getMap();

            map.setMyLocationEnabled(true);

            map.setOnMapLoadedCallback(new MapLoadedCallback());

            map.setOnMapClickListener(new MapClickListener());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first usable update zooms; later ones leave the camera where it is.
        if (isActive && mapLoaded && mapZoomedToMyLocation == false) {
            zoomToMyLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        // Registered only while resumed; onPause removes it again.
        LocationManager.getInstance(this).addListener(this);

        updateProgressBarState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        LocationManager.getInstance(this).removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        super.onIntentReceived(context, intent);

        // This path calls zoomToMyLocation regardless of mapZoomedToMyLocation, so newly loaded
        // geofences re-centre the camera even after the first zoom.
        if (ACTION_GEOFENCES_LOADED.equals(intent.getAction())) {
            drawDutyArea();
            zoomToMyLocation();
            updateProgressBarState();
        }
    }

    private void zoomToMyLocation() {
        Location currentLocation = LocationManager.getInstance(this).getMyLocation();

        // Bounds need a laid-out map, so nothing moves before it has loaded; the loaded callback
        // zooms then.
        if (map != null && mapLoaded && GeoUtils.noLocationAvailable(currentLocation) == false) {
            // Approximately one metre in degrees
            float mInDeg = 9.0000085e-06f;

            // Each corner is 500 steps of about one metre, about 0.0045 degrees, from the user.
            // The same offset in degrees of longitude covers fewer metres away from the equator,
            // so on the ground the box is narrower east-west than north-south.
            LatLng northEast = new LatLng(currentLocation.getLatitude() + 500 * mInDeg,
                    currentLocation.getLongitude() + 500 * mInDeg);
            LatLng southWest = new LatLng(currentLocation.getLatitude() - 500 * mInDeg,
                    currentLocation.getLongitude() - 500 * mInDeg);

            // The bounds hold the user and two opposite corners, which gives a box centred on the
            // user.
            LatLngBounds latLongBounds = LatLngBounds.builder()
                    .include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .include(northEast).include(southWest).build();

            try {
                // The polygons drawn last time go first, so a reload shows only the current areas.
                for (Polygon polygon : dutyAreaPolygons) {
                    polygon.remove();
                }
                dutyAreaPolygons.clear();
                // Each duty area's coords become polygon vertices in order. Any exception while
                // drawing is printed, and the camera still moves below.
                for (DutyArea dutyArea : userManager.getPrimaryUser().getDutyAreas()) {
                    PolygonOptions opts = new PolygonOptions();

                    for (DutyArea.DutyAreaPoint pt : dutyArea.coords) {
                        opts.add(new LatLng(pt.latitude, pt.longitude));
                    }

                    // TYPE_DUTY_ZONE areas get dutyAreaColor and every other type gets
                    // notificationAreaColor; a stroke width of zero draws the fill only.
                    opts.fillColor(getResources().getColor(dutyArea.type == DutyArea.TYPE_DUTY_ZONE ? R.color.dutyAreaColor : R.color.notificationAreaColor));
                    opts.strokeWidth(0);

                    dutyAreaPolygons.add(map.addPolygon(opts));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            int screenWidth = SystemUtil.getWindowWidth(this);

            // The padding is a fifth of the window width, for example 216 px on a window 1080 px
            // wide, so the box sits inside the map's edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLongBounds, screenWidth / 5));

            mapZoomedToMyLocation = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Removes the listener here as well as in onPause.
        LocationManager.getInstance(this).removeListener(this);
    }

    /**
     * Reads the current geofence list from GeofenceManager; a null list leaves no circles on the
     * map once the old ones are removed.
     */
    private void drawDutyArea() {
        removeOldCircles();

        List<GeofenceRegion> geofences = GeofenceManager.getInstance(this).getGeofenceRegions();

        if (geofences != null) {
            for (GeofenceRegion geofence : geofences) {
                dutyArea.add(drawCircleOnMap(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius()));
            }
        }
    }

    private void removeOldCircles() {
        for (Circle circle : dutyArea) {
            circle.remove();
        }

        dutyArea.clear();
    }

    private Circle drawCircleOnMap(double latitude, double longitude, float radius) {
        LatLng currentLocation = new LatLng(latitude, longitude);
        CircleOptions circleOption = new CircleOptions();

        circleOption.fillColor(getResources().getColor(R.color.greenDutyArea));
        circleOption.strokeWidth(0);
        circleOption.center(currentLocation);
        // The radius goes to the map in metres, the same unit that onMapClick compares with
        // distanceTo.
        circleOption.radius(radius);

        return map.addCircle(circleOption);
    }

    private void updateProgressBarState() {
        UserData user = userManager.getPrimaryUser();

        // Does nothing before the progress bar is bound or when there is no primary user.
        if (progressBar != null && user != null) {
            if (user.areGeofencesInvalid()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
        @Override
        public void onMapLoaded() {
            // mapLoaded has to be set first; otherwise zoomToMyLocation sees an unloaded map and
            // returns without zooming.
            mapLoaded = true;
            zoomToMyLocation();
            drawDutyArea();
        }
    }

    /**
     * The positive button opens the link in whatever app handles the URI, if one does; any button
     * dismisses the dialog.
     */
    private class VisitLinkClickListener implements DialogInterface.OnClickListener {

        private Uri uri;

        public VisitLinkClickListener(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(DialogInterface dlg, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    FootprintAreaActivity.this.startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    // A missing handler only prints the stack trace; the dialog is still
                    // dismissed.
                    e.printStackTrace();
                }
            }
            dlg.dismiss();
        }
    }

    private class MapClickListener implements GoogleMap.OnMapClickListener {

        /**
         * Checks geofences in list order and explains only the first whose centre lies strictly
         * closer than its radius to the tapped point, so overlapping geofences later in the list
         * are not shown. A missing description shows as an empty message, and a link adds a
         * visit-link button.
         */
        @Override
        public void onMapClick(LatLng point) {
            Location location = GeoUtils.createLocation(point.latitude, point.longitude);

            List<GeofenceRegion> geofences = GeofenceManager.getInstance(FootprintAreaActivity.this).getGeofenceRegions();

            if (geofences != null) {
                for (GeofenceRegion geofence : geofences) {
                    Location center = GeoUtils.createLocation(geofence.getLatitude(), geofence.getLongitude());

                    double dist = center.distanceTo(location);

                    if (dist < geofence.getRadius()) {
                        String title = getString(R.string.dutyArea);

                        String message;

                        if (geofence.getDescription() != null) {
                            message = geofence.getDescription();
                        } else {
                            message = "";
                        }

                        // Check for link
                        Uri uri = null;

                        if (geofence.getLink() != null) {
                            uri = Uri.parse(geofence.getLink());
                        }

                        if (uri != null) {
                            showTwoButtonDialog(title, message, R.string.visitLink,
                                    android.R.string.ok, new VisitLinkClickListener(
                                            uri), true);
                        } else {
                            showOneButtonDialog(title, message);
                        }

                        break;
                    }
                }
            }
        }
    }
}
