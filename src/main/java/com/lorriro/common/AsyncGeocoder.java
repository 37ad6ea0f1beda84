/*
 * Runs reverse and forward geocoding with Android's Geocoder on an AsyncTask and hands the address
 * list to an AsyncGeocoderCallback. Each kind of lookup has its own pending flag, but both share
 * one last-request time, so a call of either kind restarts the interval for both. A call made
 * while its kind is pending, or within the interval, returns with no callback at all. Reverse
 * lookups also copy street, postal code and city from later results into the first one.
 */
package com.lorriro.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

public class AsyncGeocoder {

	private boolean mPendingFromLocationRequest = false;
	private boolean mPendingFromLocationNameRequest = false;
	private final Context mContext;
	private long minRequestInterval = 0;
	private long lastRequestTime = 0;

	public AsyncGeocoder(Context context, long minRequestInterval) {
		mContext = context;
		this.minRequestInterval = minRequestInterval;
	}

	public void getFromLocation(final double latitude, final double longitude,
			int maxResults, final AsyncGeocoderCallback callback) {
		// With an interval of 2000 ms and the other lookup sent 500 ms ago, 500 > 2000 is false
		// and this call is dropped.
		boolean intervalElapsed = (System.currentTimeMillis() - lastRequestTime > minRequestInterval);
		if (mPendingFromLocationRequest || !intervalElapsed) {
			return;
		}
		mPendingFromLocationRequest = true;
		lastRequestTime = System.currentTimeMillis();
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... dummy) {
				Geocoder gc = new Geocoder(mContext);
				List<Address> addresses;
				try {
					// Asks for up to 10 results.
					addresses = gc.getFromLocation(latitude, longitude, 10);
					mergeAddresses(addresses);
				} catch (Exception e1) {
					e1.printStackTrace();
					addresses = null;
				}
				return addresses;
			}

			// fills street, postal code and city of the first address from the first results that have them
			private void mergeAddresses(List<Address> addressList) {
				String street = null;
				String postalCode = null;
				String city = null;
				if (addressList != null) {
					int i = 0;
					// Stops at the first result whose first address line is not null.
					while (street == null && i < addressList.size()) {
						street = addressList.get(i).getAddressLine(0);
						i++;
					}
					i = 0;
					while (postalCode == null && i < addressList.size()) {
						if (addressList.get(i).getPostalCode() != null) {
							postalCode = addressList.get(i).getPostalCode();
						}
						i++;
					}
					i = 0;
					while (city == null && i < addressList.size()) {
						city = addressList.get(i).getLocality();
						i++;
					}
					// Only the first address is changed; the merged values are written only where
					// a value was found.
					if (addressList.size() > 0) {
						if (street != null) {
							addressList.get(0).setAddressLine(0, street);
						}
						if (postalCode != null) {
							addressList.get(0).setPostalCode(postalCode);
						}
						if (city != null) {
							addressList.get(0).setLocality(city);
						}
					}
				}
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				// Runs on the main thread; the pending flag is cleared only after the callback
				// returns.
				callback.getFromLocationCallback(addresses);
				mPendingFromLocationRequest = false;
			}
		}.execute();
	}

	public void getFromLocationName(final String locationName,
			final int maxResults, final AsyncGeocoderCallback callback) {
		boolean intervalElapsed = (System.currentTimeMillis() - lastRequestTime > minRequestInterval);
		if (mPendingFromLocationNameRequest || !intervalElapsed) {
			return;
		}
		mPendingFromLocationNameRequest = true;
		lastRequestTime = System.currentTimeMillis();
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... dummy) {
				Geocoder gc = new Geocoder(mContext);
				List<Address> addresses;
				try {
					// Forwards the caller's maxResults to the geocoder.
					addresses = gc.getFromLocationName(locationName,
							maxResults);
				} catch (Exception e1) {
					e1.printStackTrace();
					addresses = null;
				}
				return addresses;
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				callback.getFromLocationNameCallback(addresses);
				// Cleared after the callback, so a new name lookup made from inside the callback
				// is still blocked.
				mPendingFromLocationNameRequest = false;
			}
		}.execute();
	}
}
