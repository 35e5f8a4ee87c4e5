/*
 * Shows a map with seven agents placed at random within about a kilometre of the user, plus a
 * summary line counting agents by type. setSpinnerAdapter builds the type list, the agents, the
 * spinner, the map listeners and the summary. Location fixes arrive through LocationManager. The
 * camera moves and the markers are added only after both a location and the map-loaded callback
 * exist, because zoomToCurrentLocation is called from both paths. Each marker's snippet holds its
 * agent id, which the info window uses to find the agent and wire its call and SMS buttons.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Agent;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.view.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.officersnear_activity)
public class OfficersNearActivity extends BaseActivity implements LocationListener {

	@ViewById(R.id.mapWrapper)
	MapWrapperLayout mapWrapperLayout;
	@ViewById(R.id.agentTypeSpinner)
	Spinner agentTypeSpinner;
	@ViewById(R.id.agents_info)
	TextView agentsInfoField;

	GoogleMap map;
	SupportMapFragment mapFragment;
	String infoTemplate;
	private Location currentLocation;
	private ArrayList<String> officerTypes;
	private ArrayList<Agent> agents;
	private OnAgentClickListener onAgentClickListener;
	private boolean markersAdded;
	private boolean mapLoaded;
	private ArrayAdapter<String> adapter;

	/**
	 * Runs after view injection; its null guards let it run again without rebuilding state.
	 */
	@AfterViews
	protected void setSpinnerAdapter() {
		
		if(officerTypes == null) {
			officerTypes = new ArrayList<String>();
			officerTypes.add("All");
			officerTypes.add("Armed");
			officerTypes.add("Medical");			
		}

		if(agents == null) {
			agents = new ArrayList<Agent>();
			// Each agent is derived from its index i. For example, i = 0 gives number "0000",
			// badge 1, Armed, Vehicle, "Sam Keller", and i = 1 gives "0001", badge 2, Medical, On
			// Foot, "Alex Miller". Their locations stay empty until addMarkers places them.
			for(int i = 0; i < 7; i++) {
				String number = "000" + i;
				int badge = i+1; 
				String type = i % 2 == 0 ? "Armed" : "Medical";
				String subtype = i % 3 == 0 ? "Vehicle" : "On Foot";
				String firstname = i % 3 == 1 ? "Alex" : "Sam";
				String lastname  = i % 2 == 1 ? "Miller" : "Keller"; 
				String phone = i % 5 % 2 == 0 ? "123123123123" : "11111111111";
				agents.add(new Agent(number, badge, type, subtype, firstname + " " + lastname, phone, new Location("unknown")));
			}
		}
		
		if(infoTemplate == null) {
			infoTemplate = getResources().getString(R.string.marker_info_template);
		}
		
		if(this.adapter == null) { 
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, officerTypes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			agentTypeSpinner.setAdapter(adapter);
		}
		
		if(onAgentClickListener == null) {
			onAgentClickListener = new OnAgentClickListener();
		}
		
		if(mapFragment == null) { 
            // Registers the custom info window adapter, the my-location layer, the info window
            // click handler and the map-loaded callback, which sets mapLoaded.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);  
		    map = mapFragment.getMap();
		    map.setInfoWindowAdapter(new CustomInfoWindowAdapter(LayoutInflater.from(this)));
		    map.setMyLocationEnabled(true);
		    map.setOnInfoWindowClickListener(new OnMarkerClickListener());
		    map.setOnMapLoadedCallback(new MapLoadedCallback());
		}
		
		if(currentLocation == null) {
			// When no location is available yet, the first onLocationChanged fills this in and
			// triggers the zoom.
			currentLocation = map.getMyLocation();
		}
		
		if(mapWrapperLayout.getMap() == null) {
			// 59 dp is converted to pixels; at density 2.0 that is (int)(118 + 0.5) = 118.
			mapWrapperLayout.init(map, getPixelsFromDp(this, 59));
		}
		
		addOfficersText();
		
	}

	@AfterViews
	protected void startUpdatingLocation() { 
		// Registers for location fixes; onPause removes the listener.
		LocationManager.getInstance(this).addListener(this);
	}
	
	private void addOfficersText() {
		// The placeholders are replaced in turn. With the seven agents this gives NUM_AGENTS 7,
		// ENDING "s", NUM_ARMED 4 (i = 0, 2, 4, 6) and NUM_MEDICAL 3.
		String template = getResources().getString(R.string.agents_template);
		
		int numberOfAgents = agents.size();
		String ending = getEnding(numberOfAgents);
		
		// Fixed at 1 KM, the same radius used for the map bounds and the marker spread, shown in
		// the user's distance unit.
		int distance = 1;
		String distanceString = GeoUtils.getDistanceString(this, distance * 1000);
		
		int numberArmed   = getNumberOfAgentsType(agents, "Armed");
		int numberMedical = getNumberOfAgentsType(agents, "Medical");
		
		String result = template.replace("NUM_AGENTS", Integer.toString(numberOfAgents))
				 				.replace("ENDING", ending)
				                .replace("DIST", distanceString)
				                .replace("NUM_ARMED", Integer.toString(numberArmed))
				                .replace("NUM_MEDICAL", Integer.toString(numberMedical));		                
				 				
		agentsInfoField.setText(result);		
	}

	private String getEnding(int numberOfOfficers) {
		
		// Returns "" only for exactly one agent, so 0 also gets "s".
		return numberOfOfficers == 1 ? "" : "s";
	}
	
	
    /* (non-Javadoc)
	 * @see com.google.android.gms.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		// Only the first fix moves the camera, or the map loading does if it comes later; later
		// fixes just update currentLocation.
		if(currentLocation == null) {
			currentLocation = location;
			zoomToCurrentLocation();
		} else {
			currentLocation = location;
		}
	}
    
    private void zoomToCurrentLocation() {
    	
    	// Called both for the first fix and when the map has loaded. It does something only once
    	// the map has loaded and a location exists. newLatLngBounds with padding alone needs the
    	// map to have been laid out, which the loaded callback ensures.
    	if(currentLocation != null && map != null && mapLoaded) {
	    	// roughly one kilometre expressed in degrees
    		float kmInDeg = 0.009000009f;
    		
    		// Opposite corners lie kmInDeg away on both axes; at latitude 10.0 the box spans
    		// 9.990999991 to 10.009000009. The camera fits that box with 1 px padding.
    		LatLng point1 = new LatLng(currentLocation.getLatitude() + kmInDeg, currentLocation.getLongitude() + kmInDeg);
        	LatLng point2 = new LatLng(currentLocation.getLatitude() - kmInDeg, currentLocation.getLongitude() - kmInDeg);
        	LatLngBounds latLongBounds = LatLngBounds.builder()
        								 .include(point1)
        								 .include(point2)
        								 .build();  
        	map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLongBounds, 1));
        	// Markers are placed only after the camera move, since their positions come from
        	// currentLocation.
        	addMarkers();
    	}
    }

    private void addMarkers() {
    	
    	// markersAdded makes this a one-time step. Each agent gets a random nearby position, which
    	// is also stored as its location, and a marker whose snippet is the agent id for later
    	// lookup.
    	if(map != null && currentLocation != null && !markersAdded) {
 	        for(Agent agent : agents) {
				LatLng position = getRandomMarkerPosition();
				agent.setLocation(GeoUtils.createLocation(position.latitude, position.longitude));
				map.addMarker(new MarkerOptions().position(position).title("Agent " + agent.getNumber()).snippet(agent.getId()));
				markersAdded = true;
				
			}
		}
    }
    
    /**
     * The baseline is the negated ascent, since ascent is negative. Height is the baseline plus
     * the descent, and width is the measured text width. With CENTER alignment the text is drawn
     * at width / 2 so that it fills the bitmap.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
    	    Paint paint = new Paint();
    	    paint.setTextSize(textSize);
    	    paint.setColor(textColor);
    	    paint.setTextAlign(Paint.Align.CENTER);
    	    float baseline = (int) (-paint.ascent() + 0.5f); // round
    	    int width = (int) (paint.measureText(text) + 0.5f); // round
    	    int height = (int) (baseline + paint.descent() + 0.5f);
    	    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	    Canvas canvas = new Canvas(image);
    	    canvas.drawText(text, width / 2f, baseline, paint);
    	    return image;
    	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// Registers again on each resume, paired with the removal in onPause.
		LocationManager.getInstance(this).addListener(this);
	}

    @Override
	protected void onPause() {
		super.onPause();
		LocationManager.getInstance(this).removeListener(this);
	}

	private LatLng getRandomMarkerPosition() {
    	// random offset of up to roughly one kilometre in each direction
    	float kmInDeg = 0.009000009f;
    	Random random = new Random();
    	// nextFloat is in [0, 1), so (x * 2 - 1) is in [-1, 1) and each offset is in [-kmInDeg,
    	// kmInDeg). Each axis is drawn independently, so the spread is a square, not a circle.
    	float latOffset = (random.nextFloat() * 2 - 1) * kmInDeg;
    	float longOffset = (random.nextFloat() * 2 - 1) * kmInDeg;
    	
    	LatLng position = new LatLng(currentLocation.getLatitude() + latOffset, currentLocation.getLongitude() + longOffset);
    	return position;
    }

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		LayoutInflater mInflater;
		
		
		public CustomInfoWindowAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}
	    @Override
	    @SuppressLint("InflateParams")
	    public View getInfoContents(Marker marker) {

	    	// Inflated on each request. If no agent matches the snippet, the view is returned
	    	// without text or button listeners.
	    	View v  = mInflater.inflate(R.layout.markerinfoview, null);
			String id = marker.getSnippet();
			Agent agent = getAgentById(id);
			if(agent != null) {
				TextView infoField = (TextView)v.findViewById(R.id.infoField);
				String infoText = infoTemplate.replace("NUMBER", Integer.toString(agent.getNumber()))
											  .replace("TYPE", agent.getType())
						                      .replace("SUBTYP", agent.getSubtype())
						                      .replace("NAME", agent.getName());
				infoField.setText(infoText);
				Button btnCall = (Button)v.findViewById(R.id.btnCall);
				// Both buttons carry the agent id and share one listener, which tells them apart
				// by view id.
				btnCall.setTag(agent.getId());
				btnCall.setOnClickListener(onAgentClickListener);
				ImageButton btnSMS = (ImageButton)v.findViewById(R.id.btnSMS);
				btnSMS.setTag(agent.getId());
				btnSMS.setOnClickListener(onAgentClickListener);
			} 
			// Registers the marker and view with the wrapper layout before returning.
			mapWrapperLayout.setMarkerWithInfoWindow(marker, v);
			return v;
	    }

	    @Override
	    public View getInfoWindow(Marker marker) {
	        // Returning null keeps the default window frame, with getInfoContents supplying the
	        // inside.
	        return null;
	    }
	    
	}
    
    private class OnMarkerClickListener implements GoogleMap.OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker marker) {
		}
		
	}
    
    /**
     * Linear search by id; returns null when no agent matches.
     */
    private Agent getAgentById(String id) {
    	
    	for(Agent a : agents) {
    		if(a.getId().equals(id)) {
    			return a;
    		}
    	}
    	return null;
    }
    
    /**
     * A null type counts as 0 matches.
     */
    private int getNumberOfAgentsType(ArrayList<Agent> agents, String type) {
    	
    	int number= 0;
    	if(type == null) {
    		return 0;
    	}
    	for(Agent agent : agents) {
    		if(type.equals(agent.getType())) {
    			number++;
    		}
    	}
    	
    	return number;
    }

    private class OnAgentClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reads the agent id that getInfoContents stored in the button's tag.
			String id = (String) v.getTag();
			Agent agent = getAgentById(id);
			if(agent != null) {
				if(v.getId() == R.id.btnCall) {
					callPhone(agent.getPhone());
				} else if(v.getId() == R.id.btnSMS) {
					sendSMS(agent.getPhone());
				}
			}
		}
	}

	private void sendSMS(String phone) {
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
		// ACTION_VIEW with an sms: URI hands the number to whichever app handles that scheme.
		sendIntent.setData(Uri.parse("sms:" + phone));         
		startActivity(sendIntent);	
	}

	private void callPhone(String phone) {

		Intent callIntent = new Intent(Intent.ACTION_VIEW);
		// Also uses ACTION_VIEW, here with a tel: URI.
		callIntent.setData(Uri.parse("tel:" + phone));
		startActivity(callIntent);		
	}
    
    public static int getPixelsFromDp(Context context, float dpRepresentation) {
	    // Rounds to the nearest pixel; 59 dp at density 1.5 gives (int)(88.5 + 0.5) = 89.
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpRepresentation * scale + 0.5f);
	}

    private class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {

		@Override
		public void onMapLoaded() {
			// The flag is set before the zoom because zoomToCurrentLocation checks it.
			mapLoaded = true;
			zoomToCurrentLocation();
		}
    	
    }
}
