/*
 * Each test places one widget, whose placement asks for LocationListenerService, then creates that
 * service by hand because Robolectric only records started services. Positions and satellite
 * status go in through ShadowLocationManager. HostShadows.settle runs the resulting background and
 * main-thread work, and the texts are read back from the widget's view. Only tests that start
 * StandInServer get answers to elevation and what3words requests; in the rest those requests fail.
 */
package com.lorriro.gpswidget.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorriro.common.AltitudeRequest;
import com.lorriro.common.HostShadows;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The widget placed, its service started as the system does, fixes and GPS status fed as the host does. */
@RunWith(RobolectricTestRunner.class)
public class GPSAppWidgetProviderTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the same LocationManager the app gets from getSystemService, so simulated
	 * positions and statuses reach its listeners.
	 */
	private final ShadowLocationManager mGps = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
	private final PausedExecutorService mBackground = new PausedExecutorService();
	private int mWidget;
	private ServiceController<LocationListenerService> mService;

	@Before
	public void placeWidget() {
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		mWidget = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(GPSAppWidgetProvider.class, R.layout.widget);
	}

	@After
	public void stopService() {
		// Tests that destroy the service themselves set mService to null so it is not destroyed
		// twice.
		if (mService != null) {
			mService.destroy();
		}
	}

	private void startService() {
		// Consumes the start request the placed widget made; create() then runs only onCreate.
		assertEquals(LocationListenerService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		mService = Robolectric.buildService(LocationListenerService.class).create();
		HostShadows.settle(mBackground);
	}

	private static Location location(double latitude, double longitude, float accuracy, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setAltitude(altitude);
		return location;
	}

	private void fix(double latitude, double longitude, float accuracy, double altitude) {
		mGps.simulateLocation(location(latitude, longitude, accuracy, altitude));
		HostShadows.settle(mBackground);
	}

	private String shown(int id) {
		// The view Robolectric keeps for the widget, onto which HostShadows.WidgetManager
		// reapplies each partial update.
		return ((TextView) shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(mWidget).findViewById(id)).getText().toString();
	}

	@Test
	public void theServiceRunsWhileAWidgetIsPlaced() {
		// Set before the start, so the latitude shows without any new position.
		mGps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.5219, 13.4132, 8, 40));
		startService();
		assertEquals("52.5219", shown(R.id.latitude));
		// The disable broadcast reaches onDisabled, which only records a stop request, so the
		// service is destroyed by hand. Afterwards the location and status listener lists must
		// both be empty.
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(mApp, GPSAppWidgetProvider.class));
		HostShadows.settle(mBackground);
		assertEquals(LocationListenerService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		mService.destroy();
		mService = null;
		assertTrue(mGps.getLocationUpdateListeners().isEmpty());
		assertTrue(mGps.getGpsStatusListeners().isEmpty());
	}

	@Test
	public void eachFixShowsPositionAccuracyAndGpsAltitude() {
		startService();
		fix(48.1374, 11.5755, 12, 530);
		// The second position replaces the first, and accuracy 4.7 is truncated to 4. With no
		// server running, the elevation request fails and the GPS altitude of 2950 stays.
		fix(47.4211, 10.9853, 4.7f, 2950);
		assertEquals("47.4211", shown(R.id.latitude));
		assertEquals("10.9853", shown(R.id.longitude));
		assertEquals("± 4 m", shown(R.id.accuracy));
		assertEquals("2950 m", shown(R.id.altitude));
	}

	private static Address address(String street, String postalCode, String city) {
		Address address = new Address(Locale.GERMANY);
		address.setAddressLine(0, street);
		address.setPostalCode(postalCode);
		address.setLocality(city);
		return address;
	}

	@Test
	public void theAddressIsMergedFromTheGeocodersResults() {
		// Neither address is complete: the street and city come from the first and the postal code
		// from the second, as 10178 Berlin shows.
		HostShadows.AnyGeocoder.sFromLocation = Arrays.asList(address("Alexanderplatz 1", null, "Berlin"), address("Dircksenstraße 2", "10178", "Berlin-Mitte"));
		startService();
		fix(52.5219, 13.4132, 8, 40);
		assertEquals("Alexanderplatz 1", shown(R.id.street));
		assertEquals("10178 Berlin", shown(R.id.city));
		// A null address list clears both lines.
		mService.get().getFromLocationCallback(null);
		HostShadows.settle(mBackground);
		assertEquals("", shown(R.id.street));
		assertEquals("", shown(R.id.city));
	}

	@Test
	public void satellitesShowUsedAndSeenWhenTheyChange() {
		startService();
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int i = 1; i <= 3; i++) {
			// The eighth argument is usedInFix, true for satellites 1 and 2 only, so 2 of the 3
			// seen are used.
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i < 3, false, 0, false, 0);
		}
		mGps.simulateGnssStatus(satellites.build());
		HostShadows.settle(mBackground);
		assertEquals(mApp.getString(R.string.gpsfix) + " 2 / 3", shown(R.id.gpsfix));
		// After a stop the line shows 0 / 0; a second stop changes nothing and sends no broadcast.
		mGps.simulateGnssStatusStopped();
		HostShadows.settle(mBackground);
		assertEquals(mApp.getString(R.string.gpsfix) + " 0 / 0", shown(R.id.gpsfix));
		int sent = shadowOf(mApp).getBroadcastIntents().size();
		mGps.simulateGnssStatusStopped();
		HostShadows.settle(mBackground);
		assertEquals(sent, shadowOf(mApp).getBroadcastIntents().size());
	}

	@Test
	public void theElevationServiceGivesTheAltitude() throws Exception {
		StandInServer.start();
		try {
			startService();
			// The server's nearest place gives 519 m, replacing the GPS altitude of 600.
			fix(48.1374, 11.5755, 5, 600);
			assertEquals("519 m", shown(R.id.altitude));
			for (String request : StandInServer.requests) {
				assertFalse(request.contains("language="));
			}
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void what3wordsFormatShowsTheWords() throws Exception {
		// Display format 4, the value ScreensTest stores for the second list item, makes the
		// service ask for the three words.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("display_format", "4").commit();
		StandInServer.start();
		try {
			startService();
			fix(52.5219, 13.4132, 8, 40);
			assertEquals(StandInServer.words(52.5219, 13.4132), shown(R.id.w3w));
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void failedRequestsKeepTheGpsAltitudeAndShowTheErrorToast() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("display_format", "4").commit();
		// No server runs here, so both requests fail and the http_error toast is shown.
		startService();
		fix(52.5219, 13.4132, 8, 40);
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// The last broadcast is the altitude update carrying ERROR_VALUE, which the widget
		// ignores, keeping the GPS value of 40 m.
		Intent altitude = sent.get(sent.size() - 1);
		assertEquals(GPSAppWidgetProvider.ACTION_WIDGET_ALTITUDE_UPDATE, altitude.getAction());
		assertEquals(AltitudeRequest.ERROR_VALUE, altitude.getDoubleExtra(mApp.getPackageName() + ".altitude", 0), 0);
		assertEquals("40 m", shown(R.id.altitude));
		assertEquals(mApp.getString(R.string.http_error), ShadowToast.getTextOfLatestToast());
	}
}
