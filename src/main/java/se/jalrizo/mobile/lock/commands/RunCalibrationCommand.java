/*
 * Calibration request 0x33, which polls status until the calibration finishes.
 */
package se.jalrizo.mobile.lock.commands;

public abstract class RunCalibrationCommand extends LongRunningCommand {

	@Override
	public int cmdId() {
		return 0x33;
	}
}
