/*
 * Registers with the shared GeoLocationFinder and turns its location fixes and satellite status
 * events into broadcasts for GPSAppWidgetProvider. Each fix is broadcast at once and then starts
 * reverse geocoding and an altitude lookup, plus a what3words lookup when that display format is
 * selected. Each of these calls back into this service, which sends its result as a separate
 * broadcast. The listener is added in onCreate and removed in onDestroy, and satellite counts are
 * kept between events so that only changes are sent.
 */
package com.lorriro.gpswidget.lib;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lorriro.common.AltitudeRequest;
import com.lorriro.common.AltitudeRequestListener;
import com.lorriro.common.AsyncGeocoder;
import com.lorriro.common.AsyncGeocoderCallback;
import com.lorriro.common.GeoLocationFinder;
import com.lorriro.common.GeoLocationListener;
import com.lorriro.common.Utils;
import com.lorriro.common.What3WordsRequest;

import java.util.Iterator;
import java.util.List;

public class LocationListenerService extends Service implements GeoLocationListener, AsyncGeocoderCallback, AltitudeRequestListener, What3WordsRequest.What3WordsRequestListener {

	private Context mContext = this;
	private AltitudeRequest mAltitudeRequest;
	private What3WordsRequest mWhat3WordsRequest;
	

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service runs only as a started service.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log( "LocationListenerService", "onStartCommand" );
		// START_STICKY makes the system recreate the service after killing it, which runs onCreate
		// again and registers the listener again.
		return START_STICKY;
	}
	
	private AsyncGeocoder gc;
	
	@Override
	public void onCreate() {
	    Utils.log( "LocationListenerService", "onCreate" );
	    // The three request helpers must exist before the listener is added and before the replay
	    // below, because onGPSChanged uses all three.
	    mAltitudeRequest = new AltitudeRequest( this, this, 15000 );
	    mWhat3WordsRequest = new What3WordsRequest( this, this, 10000 );
	    gc = new AsyncGeocoder( this, 10000 );
	    GeoLocationFinder geoLocationFinder = GeoLocationFinder.getInstance();
	    geoLocationFinder.addListener( this, this );
	    
	    // Replays the last known location so the widget gets values without waiting for a new fix.
	    // The casts truncate, so an accuracy of 12.8 m is sent as 12.
	    Location l = GeoLocationFinder.getInstance().getLastKnownLocation();
		if( l != null ) {
			onGPSChanged( l.getLatitude(), l.getLongitude(), (int)l.getAccuracy(), (int)l.getAltitude() );
		}
	}
	
	@Override
	public void onDestroy() {
	    Utils.log( "LocationListenerService", "onDestroy" );
	    GeoLocationFinder geoLocationFinder = GeoLocationFinder.getInstance();
	    // Unregisters so that the singleton finder stops delivering callbacks to this destroyed
	    // instance.
	    geoLocationFinder.removeListener( this );
	}
	
	@Override
	public void onGPSChanged( double pLatitude, double pLongitude, int pAccuracy, int pAltitude ) {
		PendingIntent intent;
		Intent i = new Intent(mContext, GPSAppWidgetProvider.class);
		i.setAction(GPSAppWidgetProvider.ACTION_WIDGET_LOCATION_UPDATE);
		i.putExtra( Utils.getBundleKey( "latitude", mContext), pLatitude);
		i.putExtra( Utils.getBundleKey( "longitude", mContext), pLongitude);
		i.putExtra( Utils.getBundleKey( "accuracy", mContext), pAccuracy);
		i.putExtra( Utils.getBundleKey( "altitude", mContext), pAltitude);
		// Intent equality ignores extras, so every broadcast with this action reuses one
		// PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, so the newest values are the
		// ones sent.
		intent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			intent.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
		
		Utils.log( "Debug", "onGPSChanged" );
		// Asks for at most one address. The result arrives in getFromLocationCallback.
		gc.getFromLocation(pLatitude, pLongitude, 1, this );
		// The result arrives in setAltitude.
		mAltitudeRequest.sendRequest(pLatitude, pLongitude, false);
		
		// what3words lookup only when that display format is selected
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// An unset preference reads as "0", so the lookup is skipped until the user selects format
		// "4".
		String selectedFormat = prefs.getString("display_format", "0" );
		if( selectedFormat.equals("4") ) {
			mWhat3WordsRequest.sendRequest(pLatitude, pLongitude);
		}
	}

	@Override
	public boolean isAlertEnabled() {
		return false;
	}
	

	@Override
	public void getFromLocationCallback(List<Address> adressList) {
		PendingIntent intent;
    	Intent i = new Intent(mContext, GPSAppWidgetProvider.class);
    	
		String locationStreet = "";
		String locationPostalCode = "";
		String locationCity = "";
		// A null or empty list still sends the broadcast, with all three fields as empty strings.
		if(adressList!=null) {
			Utils.log( "Debug", "adressList.size() = " + adressList.size() );
			if(adressList.size()>0) {
				if(adressList.get(0).getAddressLine(0)!=null) {
					locationStreet = adressList.get(0).getAddressLine(0);
				}
				if(adressList.get(0).getPostalCode()!=null) {
					// A trailing space is appended, so "12345" is sent as "12345 ".
					locationPostalCode = adressList.get(0).getPostalCode() + " ";
				}
				if(adressList.get(0).getLocality()!=null) {
					locationCity = adressList.get(0).getLocality();
				}
			}
		}

    	// Satellite updates use this same action but put only the gpsfix extra.
    	i.setAction(GPSAppWidgetProvider.ACTION_WIDGET_ADDITIONALINFO_UPDATE);
    	
    	i.putExtra( Utils.getBundleKey( "locationstreet", mContext), locationStreet);
    	i.putExtra( Utils.getBundleKey( "locationpostalcode", mContext), locationPostalCode);
    	i.putExtra( Utils.getBundleKey( "locationcity", mContext), locationCity);

		intent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			intent.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void getFromLocationNameCallback(List<Address> adressList) {
	}

	@Override
	public void setAltitude(double altitude) {
		PendingIntent intent;
		Intent i = new Intent(mContext, GPSAppWidgetProvider.class);
		i.setAction(GPSAppWidgetProvider.ACTION_WIDGET_ALTITUDE_UPDATE);
		Utils.log( "AltitudeRequest", "putExtra: " + Double.toString(altitude) );
		// This reuses the "altitude" key from onGPSChanged, but here it holds a double under a
		// different action, where onGPSChanged puts an int.
		i.putExtra( Utils.getBundleKey( "altitude", mContext), altitude);
		intent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			intent.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setWhat3Words(String w3w) {
		PendingIntent intent;
		Intent i = new Intent(mContext, GPSAppWidgetProvider.class);
		i.setAction(GPSAppWidgetProvider.ACTION_WIDGET_W3W_UPDATE);
		i.putExtra( Utils.getBundleKey( "w3w", mContext), w3w);
		intent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			intent.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts are never negative, so the -1 starting values make the first status event always
	 * broadcast.
	 */
	private int mSatelliteCount = -1;
	private int mSatelliteFix = -1;
	@Override
	public void onGPSStatusChanged(GpsStatus status, int event ) {
		if( event != GpsStatus.GPS_EVENT_SATELLITE_STATUS ) {
			Utils.log( "Debug", "onGPSStatusChanged: " + event );
		}
		Iterator<GpsSatellite> sat = status.getSatellites().iterator();
		int satelliteCount = 0;
		int satelliteFix = 0;
		// When the event is GPS_EVENT_STOPPED the satellites are not counted, so the widget
		// receives "0 / 0" unless that was already the last value sent.
		if (event != GpsStatus.GPS_EVENT_STOPPED ) {
			while (sat.hasNext()) {
				GpsSatellite curSat  = sat.next();
				satelliteCount++;
				if( curSat.usedInFix() ) {
					satelliteFix++;
				}
			}
		}
		// only notify the widget when the satellite numbers changed
		if( mSatelliteCount != satelliteCount || mSatelliteFix != satelliteFix ) {
			mSatelliteCount = satelliteCount;
			mSatelliteFix = satelliteFix;
    		
			PendingIntent intent;
        	Intent i = new Intent(mContext, GPSAppWidgetProvider.class);
        	i.setAction(GPSAppWidgetProvider.ACTION_WIDGET_ADDITIONALINFO_UPDATE);
        	// With 7 satellites visible and 5 used in the fix, the text is the gpsfix resource
        	// string followed by " 5 / 7".
        	i.putExtra( Utils.getBundleKey( "gpsfix", mContext), Utils.getStringFromResource(R.string.gpsfix, mContext) + " " + satelliteFix + " / " + satelliteCount);

    		intent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    		try {
    			intent.send();
    		} catch (CanceledException e) {
    			e.printStackTrace();
    		}	    		
    	}
    }



}
