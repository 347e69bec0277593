package se.jalrizo.mobile.lock.util;

import se.evvitor.sttmobile.data.LockInfo;

public class Gate {

	/*
	 Legacy device type 2 and device type 9 = Grind and gate (general access)
	 */

	public static boolean isGate(LockInfo li) {
		// A lock counts as a gate if either the legacy type or the current type matches; only one
		// needs to be set.
		return li.legacyDeviceType == 2 || li.deviceType == 9;
	}
}
