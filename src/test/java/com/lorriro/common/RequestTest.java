/*
 * Checks AltitudeRequest, AltitudeRequestMapQuest and AsyncGeocoder against StandInServer.
 * AsyncTasks are held on a paused executor, so each test can issue several calls before any
 * background work runs and then let HostShadows.settle run them to the end. Each test starts a
 * fresh server with an empty request log.
 */
package com.lorriro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final PausedExecutorService mBackground = new PausedExecutorService();
	private final LatLng mBerlin = new LatLng(52.5219, 13.4132);
	private final LatLng mEverest = new LatLng(27.9881, 86.925);

	@Before
	public void startServer() throws Exception {
		// Must come before any request, or its AsyncTask would not be held back.
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void altitudeRequestFillsEachMapAndQueuesOnlyWhenAsked() {
		AltitudeRequest request = new AltitudeRequest(mContext, null);
		Map<LatLng, Integer> first = new HashMap<LatLng, Integer>();
		Map<LatLng, Integer> queued = new HashMap<LatLng, Integer>();
		Map<LatLng, Integer> dropped = new HashMap<LatLng, Integer>();
		// All three calls are made while the first is still pending. The queued one is sent after
		// the first ends, while the unqueued one is dropped, so its map stays empty and the server
		// sees two requests.
		request.sendRequest(Arrays.asList(mBerlin, mEverest), first, false);
		request.sendRequest(Arrays.asList(mEverest), queued, true);
		request.sendRequest(Arrays.asList(mBerlin), dropped, false);
		HostShadows.settle(mBackground);
		assertEquals(Map.of(mBerlin, 34, mEverest, 8849), first);
		assertEquals(Map.of(mEverest, 8849), queued);
		assertTrue(dropped.isEmpty());
		assertEquals(2, StandInServer.requests.size());
	}

	@Test
	public void aRequestQueuedInsideTheIntervalIsSentWhenThePendingOneEnds() {
		Map<LatLng, Integer> google = new HashMap<LatLng, Integer>();
		Map<LatLng, Integer> mapQuest = new HashMap<LatLng, Integer>();
		AltitudeRequest request = new AltitudeRequest(mContext, null, 15000);
		AltitudeRequestMapQuest mapQuestRequest = new AltitudeRequestMapQuest(mContext, null, 15000);
		// The first call of each pair passes null as its map, so for both services only the queued
		// second call's result is checked.
		request.sendRequest(Arrays.asList(mBerlin), null, false);
		request.sendRequest(Arrays.asList(mEverest), google, true);
		mapQuestRequest.sendRequest(Arrays.asList(mBerlin), null, false);
		mapQuestRequest.sendRequest(Arrays.asList(mEverest), mapQuest, true);
		HostShadows.settle(mBackground);
		assertEquals(Map.of(mEverest, 8849), google);
		assertEquals(Map.of(mEverest, 8849), mapQuest);
	}

	@Test
	public void mapQuestPostsThePointsWithTheKeyAsGiven() {
		Map<LatLng, Integer> result = new HashMap<LatLng, Integer>();
		new AltitudeRequestMapQuest(mContext, null).sendRequest(Arrays.asList(mBerlin, mEverest), result, false);
		HostShadows.settle(mBackground);
		assertEquals(Map.of(mBerlin, 34, mEverest, 8849), result);
		// The key goes into the query unencoded, and the body lists the latitude and longitude of
		// each point, in order, flattened into one array.
		assertEquals("key=" + mContext.getString(R.string.MAPQUEST_KEY) + "&outFormat=xml&inFormat=json"
				+ " {latLngCollection:[52.5219,13.4132,27.9881,86.925],useFilter:true,shapeFormat:raw,outShapeFormat:none}", StandInServer.requests.get(0));
	}

	@Test
	public void placeNameLookupHandsOnTheAddressesOnce() {
		// Static, so this list stays set for later tests in the same run.
		HostShadows.AnyGeocoder.sFromLocationName = Arrays.asList(new Address(Locale.GERMANY));
		final List<List<Address>> got = new ArrayList<List<Address>>();
		AsyncGeocoderCallback callback = new AsyncGeocoderCallback() {
			@Override
			public void getFromLocationCallback(List<Address> adressList) {
			}

			@Override
			public void getFromLocationNameCallback(List<Address> adressList) {
				got.add(adressList);
			}
		};
		AsyncGeocoder geocoder = new AsyncGeocoder(mContext, 10000);
		// Of the two back-to-back lookups, only one reaches the callback, carrying the Geocoder's
		// list as given.
		geocoder.getFromLocationName("Alexanderplatz", 1, callback);
		geocoder.getFromLocationName("Marienplatz", 1, callback);
		HostShadows.settle(mBackground);
		// Arrays.asList of the one list builds the expected single-entry list of lists.
		assertEquals(Arrays.asList(HostShadows.AnyGeocoder.sFromLocationName), got);
	}
}
