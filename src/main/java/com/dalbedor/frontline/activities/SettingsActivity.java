package com.dalbedor.frontline.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dalbedor.frontline.R;

import org.androidannotations.annotations.EActivity;

/**
 * The settings built from R.xml.preferences: the distance unit, kept in the default preferences
 * GeoUtils reads, and the entries opening the activation and man-down settings.
 */
@EActivity
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
