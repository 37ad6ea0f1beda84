/*
 * Drives the settings screen and MoreAppsActivity as a user would. Choosing the second display
 * format in the list dialog must store 4 in place of the default 0. The more-apps screen must load
 * its vendor page with the app id and installer package in the URL, show its title and close on
 * the home button.
 */
package com.lorriro.gpswidget.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.lorriro.common.MoreAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void settingsStoreTheChosenDisplayFormat() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("0", prefs.getString("display_format", null));
		// Position 0 of the preference list is the display format, and clicking it opens the
		// dialog.
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(formats).clickOnItem(1);
		// the list posts its dismissal to the dialog's window, which Robolectric never runs
		formats.dismiss();
		shadowOf(getMainLooper()).idle();
		assertEquals("4", prefs.getString("display_format", null));
	}

	@Test
	public void moreAppsLoadsTheVendorPageAndHomeClosesIt() {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the installer so the page URL carries it as install_source.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		MoreAppsActivity moreApps = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		assertEquals("https://www.appvendor.example/moreapps/moreapps.php?app_id=com.example.gpswidgetpro&install_source=com.android.vending",
				shadowOf((WebView) moreApps.findViewById(com.lorriro.common.R.id.webview)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.appsbypixelclash), moreApps.getTitle());
		moreApps.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(moreApps.isFinishing());
	}
}
