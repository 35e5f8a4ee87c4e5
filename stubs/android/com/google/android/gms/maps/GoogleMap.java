// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap. It renders no map:
// it keeps what a screen adds and removes (markers, polygons, polylines, circles, read back through
// getMarkers() and the like), the region the camera shows, and the info window shown. Its view turns
// a tap near a marker into that marker's info window (a second tap is a click on the window) and any
// other tap into a map click at that position; it reports loaded once laid out. With my location
// enabled it follows the platform's android.location.LocationManager and shows a my-location button.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final FrameLayout view;
	private final ImageButton myLocationButton;
	private final android.location.LocationManager platform;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private LatLngBounds shown = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 179.99999));
	private boolean loaded;
	private boolean myLocationEnabled;
	private Location myLocation;
	private Marker infoWindowMarker;
	private View infoWindow;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMapClickListener mapClickListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;

	private final Runnable dispatchMapLoaded = new Runnable() {
		@Override
		public void run() {
			OnMapLoadedCallback callback = mapLoadedCallback;
			mapLoadedCallback = null;
			if (callback != null) {
				callback.onMapLoaded();
			}
		}
	};

	private final android.location.LocationListener myLocationListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		platform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		view = new FrameLayout(context) {
			private float downX;
			private float downY;

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				if (!loaded && getWidth() > 0 && getHeight() > 0) {
					loaded = true;
					handler.post(dispatchMapLoaded);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					tap(Math.round(event.getX()), Math.round(event.getY()));
				}
				return true;
			}
		};
		myLocationButton = new ImageButton(context);
		myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
		myLocationButton.setContentDescription("My Location");
		myLocationButton.setVisibility(View.GONE);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// The camera centres on the user unless the listener says it handled the click.
				if ((myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) && myLocation != null) {
					animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
				}
			}
		});
		view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	/**
	 * Called once, after the map view is first laid out (now if it already was).
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (loaded) {
			handler.post(dispatchMapLoaded);
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (enabled) {
			for (String provider : platform.getAllProviders()) {
				if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					platform.requestLocationUpdates(provider, 0, 0, myLocationListener, Looper.getMainLooper());
				}
			}
		} else {
			platform.removeUpdates(myLocationListener);
			myLocation = null;
		}
	}

	/**
	 * The last fix seen since my location was enabled, or null.
	 */
	public Location getMyLocation() {
		return myLocation;
	}

	public void moveCamera(CameraUpdate update) {
		shown = update.apply(shown, view.getWidth(), view.getHeight());
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(shown.getCenter());
	}

	public Projection getProjection() {
		return new Projection(shown, view.getWidth(), view.getHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, polygons);
		polygons.add(polygon);
		return polygon;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	/** Stand-in only: the markers on the map now. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only: the polygons on the map now. */
	public List<Polygon> getPolygons() {
		return polygons;
	}

	/** Stand-in only: the polylines on the map now. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	/** Stand-in only: the circles on the map now. */
	public List<Circle> getCircles() {
		return circles;
	}

	/** Stand-in only: the marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Stand-in only: the view the info window adapter gave for the shown window, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	/** Stand-in only: shows the marker's info window (null hides it), asking the adapter for its view. */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (marker != null && infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	private void tap(int x, int y) {
		Projection projection = getProjection();
		int reach = Math.round(24 * view.getResources().getDisplayMetrics().density);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point pin = projection.toScreenLocation(marker.getPosition());
			// A pin stands above its point.
			if (Math.abs(x - pin.x) <= reach && y <= pin.y && pin.y - y <= 2 * reach) {
				if (!marker.isInfoWindowShown()) {
					marker.showInfoWindow();
				} else if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
				return;
			}
		}
		showInfoWindow(null);
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
		}
	}
}
