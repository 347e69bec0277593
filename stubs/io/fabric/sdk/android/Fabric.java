/*
 * Stand-in for the Fabric SDK, which no registry here serves. with() only notes the kits in
 * android.util.Log; no reporting service is started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	/**
	 * The real with returns the Fabric instance; this one returns nothing.
	 */
	public static void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " (stand-in, sends nothing)");
		}
	}
}
