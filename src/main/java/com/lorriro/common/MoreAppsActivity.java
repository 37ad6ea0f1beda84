/*
 * Shows a page listing more apps in a full-screen WebView with JavaScript on. The page URL carries
 * this app's package name and the package that installed it. On API levels above 10 the action bar
 * home button is shown as Up, and pressing it closes the activity.
 */
package com.lorriro.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MoreAppsActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreapps);
		setTitle(Utils.getStringFromResource(R.string.appsbypixelclash, this));
		WebView myWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// May be null; Java string concatenation then puts the text "null" into the URL.
		String installationSource = getPackageManager().getInstallerPackageName(getPackageName());
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.loadUrl("https://www.appvendor.example/moreapps/moreapps.php?app_id="+getPackageName()+"&install_source="+installationSource);
		ActionBar actionBar = getActionBar();
		// The Up button setup runs only on API levels above GINGERBREAD_MR1 (10).
		if(actionBar != null && Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			actionBar.setHomeButtonEnabled(true);    
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          // Up just finishes the activity and returns to whatever started it.
          case android.R.id.home: {
              finish();
  			return true;
          }
          default:
              return super.onOptionsItemSelected(item);
        }
	}	
}
