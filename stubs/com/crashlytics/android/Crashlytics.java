/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. It is not the real
 * service: it sends nothing and only writes what the app hands it to android.util.Log.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static Crashlytics instance;

	public final CrashlyticsCore core = new CrashlyticsCore();

	public Crashlytics() {
		instance = this;
	}

	public static synchronized Crashlytics getInstance() {
		// Builds a kit on demand, so no Fabric.with call is needed first, unlike the real
		// Crashlytics.
		if (instance == null) {
			instance = new Crashlytics();
		}
		return instance;
	}

	public static void logException(Throwable throwable) {
		getInstance().core.logException(throwable);
	}
}
