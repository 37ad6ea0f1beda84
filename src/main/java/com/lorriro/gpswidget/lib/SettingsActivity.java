package com.lorriro.gpswidget.lib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The launcher screen: the display format that LocationListenerService reads. */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
