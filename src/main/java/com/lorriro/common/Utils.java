package com.lorriro.common;

import android.content.Context;
import android.util.Log;

public class Utils {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static String getStringFromResource(int resId, Context context) {
		return context.getResources().getString(resId);
	}

	// sender and receiver of an extra build its key the same way
	public static String getBundleKey(String name, Context context) {
		return context.getPackageName() + "." + name;
	}
}
