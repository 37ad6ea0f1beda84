/*
 * GpsLocationManager bridges the app's GpsStatus.Listener onto GnssStatus callbacks, so simulated
 * satellite events reach it. WidgetManager applies partial widget updates onto each widget's view,
 * and AnyGeocoder answers every lookup from static lists. settle drives AsyncTask work held on a
 * paused executor to the end.
 */
package com.lorriro.common;

import android.appwidget.AppWidgetManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Android's part that Robolectric at sdk 35 leaves out: GpsStatus, partial widget updates, one Geocoder answer for every instance. */
public class HostShadows {

	/** Runs background work and the main looper until neither has anything left. */
	public static void settle(PausedExecutorService background) {
		// The main looper goes first so the tasks it posts reach the executor. Each background
		// pass may post onPostExecute back to the looper, so the loop repeats until a pass runs
		// nothing. One request takes two passes: the first runs doInBackground, and the second
		// runs onPostExecute and then finds the executor empty.
		do {
			shadowOf(getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	@Implements(LocationManager.class)
	public static class GpsLocationManager extends ShadowLocationManager {
		/**
		 * Keeps the callback built for each listener so removeGpsStatusListener can unregister
		 * that same object.
		 */
		private final Map<GpsStatus.Listener, GnssStatus.Callback> mCallbacks = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
		/**
		 * Starts with no satellites, so a status read before any satellite event is empty.
		 */
		private GnssStatus mStatus = new GnssStatus.Builder().build();

		@Implementation
		protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
			GnssStatus.Callback callback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
				}

				@Override
				public void onStopped() {
					listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// Stored before the listener is told, since the listener may call getGpsStatus
					// and must read this status.
					mStatus = status;
					listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
				}
			};
			mCallbacks.put(listener, callback);
			// Runnable::run delivers each callback at once, on the thread that reports the status.
			return registerGnssStatusCallback(Runnable::run, callback);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			unregisterGnssStatusCallback(mCallbacks.remove(listener));
		}

		@Override
		public List<GpsStatus.Listener> getGpsStatusListeners() {
			// Reports these registrations, which the widget test checks are gone once the service
			// is destroyed.
			return new ArrayList<GpsStatus.Listener>(mCallbacks.keySet());
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			return GpsStatus.create(mStatus, 0);
		}
	}

	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			for (int id : appWidgetIds) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	@Implements(Geocoder.class)
	public static class AnyGeocoder {
		/**
		 * Static, so one answer serves every Geocoder instance and stays set across tests until
		 * replaced. The arguments, maxResults included, are ignored.
		 */
		public static List<Address> sFromLocation = new ArrayList<Address>();
		public static List<Address> sFromLocationName = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return sFromLocation;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return sFromLocationName;
		}
	}
}
