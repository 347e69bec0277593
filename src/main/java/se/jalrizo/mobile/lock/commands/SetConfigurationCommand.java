/*
 * Writes a LockConfiguration to the lock under id 0x33, the same id RunCalibrationCommand uses.
 * The parameter bytes are what the configuration's writeToStream produces, and BaseCommand adds
 * the length prefix and reads the reply.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConfiguration;

public class SetConfigurationCommand extends BaseCommand {

	private LockConfiguration configuration;
	
	public SetConfigurationCommand(LockConfiguration config) {
		configuration = config;
	}	
	
	@Override
	protected byte[] getParamData() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		configuration.writeToStream(new DataOutputStream(bos));
		return bos.toByteArray();
	}
	
	@Override
	public int cmdId() {
		return 0x33;
	}
}
