/*
 * Ties LocationListenerService to the widget's life: each widget update starts it, and removing
 * the last widget stops it. Each of the four custom actions fills only the fields its broadcast
 * carries into a fresh RemoteViews, reading extras under the package-prefixed keys of
 * Utils.getBundleKey. The result is applied as a partial update to every instance of this widget,
 * so the other fields keep their text.
 */
package com.lorriro.gpswidget.lib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lorriro.common.AltitudeRequest;
import com.lorriro.common.Utils;

/** The home-screen widget: runs LocationListenerService while placed and shows what it broadcasts. */
public class GPSAppWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_WIDGET_LOCATION_UPDATE = "com.lorriro.gpswidget.LOCATION_UPDATE";
	public static final String ACTION_WIDGET_ADDITIONALINFO_UPDATE = "com.lorriro.gpswidget.ADDITIONALINFO_UPDATE";
	public static final String ACTION_WIDGET_ALTITUDE_UPDATE = "com.lorriro.gpswidget.ALTITUDE_UPDATE";
	public static final String ACTION_WIDGET_W3W_UPDATE = "com.lorriro.gpswidget.W3W_UPDATE";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, LocationListenerService.class));
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, LocationListenerService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs first so the system's widget broadcasts still reach onUpdate and onDisabled; those
		// actions then fall to the last branch and leave the views alone.
		super.onReceive(context, intent);
		String action = intent.getAction();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		if (ACTION_WIDGET_LOCATION_UPDATE.equals(action)) {
			views.setTextViewText(R.id.latitude, Double.toString(intent.getDoubleExtra(Utils.getBundleKey("latitude", context), 0)));
			views.setTextViewText(R.id.longitude, Double.toString(intent.getDoubleExtra(Utils.getBundleKey("longitude", context), 0)));
			views.setTextViewText(R.id.accuracy, "± " + intent.getIntExtra(Utils.getBundleKey("accuracy", context), 0) + " m");
			views.setTextViewText(R.id.altitude, intent.getIntExtra(Utils.getBundleKey("altitude", context), 0) + " m");
		} else if (ACTION_WIDGET_ALTITUDE_UPDATE.equals(action)) {
			// A missing extra defaults to ERROR_VALUE, so it counts as a failed lookup and the
			// altitude already shown stays.
			double altitude = intent.getDoubleExtra(Utils.getBundleKey("altitude", context), AltitudeRequest.ERROR_VALUE);
			if (altitude == AltitudeRequest.ERROR_VALUE) {
				return;
			}
			// The cast truncates, so 519.8 is shown as 519 m.
			views.setTextViewText(R.id.altitude, (int) altitude + " m");
		} else if (ACTION_WIDGET_ADDITIONALINFO_UPDATE.equals(action)) {
			// When a status text is present, it is the only field this broadcast changes;
			// otherwise the broadcast is an address update.
			String gpsfix = intent.getStringExtra(Utils.getBundleKey("gpsfix", context));
			if (gpsfix != null) {
				views.setTextViewText(R.id.gpsfix, gpsfix);
			} else {
				views.setTextViewText(R.id.street, intent.getStringExtra(Utils.getBundleKey("locationstreet", context)));
				// Postal code and city are joined with no separator here, so any space between
				// them comes with the sender's value.
				views.setTextViewText(R.id.city, intent.getStringExtra(Utils.getBundleKey("locationpostalcode", context)) + intent.getStringExtra(Utils.getBundleKey("locationcity", context)));
			}
		} else if (ACTION_WIDGET_W3W_UPDATE.equals(action)) {
			views.setTextViewText(R.id.w3w, intent.getStringExtra(Utils.getBundleKey("w3w", context)));
		} else {
			return;
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A partial update applies just the fields set above and keeps the rest of each instance's
		// layout.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, GPSAppWidgetProvider.class)), views);
	}
}
