// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.SupportMapFragment: a
// support-v4 Fragment whose view is its GoogleMap's (see that stand-in).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(getActivity());
		return map.view;
	}

	@Override
	public void onDestroyView() {
		map.setMyLocationEnabled(false);
		super.onDestroyView();
	}

	/**
	 * Null until the fragment's view exists.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
