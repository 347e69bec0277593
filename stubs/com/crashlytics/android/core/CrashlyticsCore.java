/*
 * Stand-in for the Crashlytics core kit (see com.crashlytics.android.Crashlytics): log calls go to
 * android.util.Log and nowhere else.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

	private static final String TAG = "CrashlyticsCore";

	public void log(String message) {
		// Real Crashlytics keeps this message only for the crash report, not in Logcat.
		Log.d(TAG, message);
	}

	public void log(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}

	public void logException(Throwable throwable) {
		Log.w(TAG, "logged exception", throwable);
	}
}
