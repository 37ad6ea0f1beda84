/*
 * Receives positions and GPS status events, with accuracy and altitude in whole metres, and
 * answers whether alerts are enabled.
 */
package com.lorriro.common;

import android.location.GpsStatus;

public interface GeoLocationListener {
	public void onGPSChanged(double pLatitude, double pLongitude, int pAccuracy, int pAltitude);

	public boolean isAlertEnabled();

	public void onGPSStatusChanged(GpsStatus status, int event);
}
