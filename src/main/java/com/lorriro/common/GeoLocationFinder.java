/*
 * One shared GPS registration, reached through a lazily created singleton, serves every attached
 * listener and exists only while the list is non-empty. The first addListener registers for
 * location updates and GPS status events, and removing the last listener drops both. Each location
 * is stored as the last known one and passed on with accuracy and altitude truncated to whole
 * metres, so 4.7 becomes 4. Each status event is passed on with a freshly read GpsStatus.
 */
package com.lorriro.common;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Shares the GPS provider's fixes and status events among its listeners. */
public class GeoLocationFinder implements LocationListener, GpsStatus.Listener {

	private static GeoLocationFinder sInstance;
	private final List<GeoLocationListener> mListeners = new ArrayList<GeoLocationListener>();
	private LocationManager mLocationManager;
	private Location mLastKnownLocation;

	public static synchronized GeoLocationFinder getInstance() {
		if (sInstance == null) {
			sInstance = new GeoLocationFinder();
		}
		return sInstance;
	}

	/**
	 * The context is read only when the list is empty, which is when the registration is made. A
	 * listener added twice is called twice per event and needs two removals.
	 */
	public void addListener(Context context, GeoLocationListener listener) {
		if (mListeners.isEmpty()) {
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			mLastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Zero minimum time and distance ask for every update the provider produces.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			mLocationManager.addGpsStatusListener(this);
		}
		mListeners.add(listener);
	}

	public void removeListener(GeoLocationListener listener) {
		// Removing a listener that is not in the list, even before any add, returns false and so
		// never reaches mLocationManager.
		if (mListeners.remove(listener) && mListeners.isEmpty()) {
			mLocationManager.removeUpdates(this);
			mLocationManager.removeGpsStatusListener(this);
		}
	}

	public Location getLastKnownLocation() {
		return mLastKnownLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastKnownLocation = location;
		for (GeoLocationListener listener : mListeners) {
			listener.onGPSChanged(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy(), (int) location.getAltitude());
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		GpsStatus status = mLocationManager.getGpsStatus(null);
		for (GeoLocationListener listener : mListeners) {
			listener.onGPSStatusChanged(status, event);
		}
	}
}
