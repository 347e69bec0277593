/*
 * Supplies a firmware image as a stream plus its size, and builds a Firmware.
 */
package se.jalrizo.mobile.commonlock;

import java.io.IOException;
import java.io.InputStream;

public interface FirmwareReader {
	public InputStream openStream() throws IOException;
	public int size();
	Firmware firmware() throws IOException;
}
