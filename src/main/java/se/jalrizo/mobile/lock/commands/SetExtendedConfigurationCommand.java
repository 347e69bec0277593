/*
 * Sends lock command 0x37, whose parameter bytes are the extended lock configuration written
 * through a DataOutputStream; with no configuration the command carries null parameter data.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;

public class SetExtendedConfigurationCommand extends BaseCommand {
    private ExtendedLockConfiguration configuration;
    
    public SetExtendedConfigurationCommand(ExtendedLockConfiguration config)
    {
    	configuration = config;
    }
    
	@Override
	protected byte[] getParamData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The byte stream is created even when configuration is null, but it is only filled and
		// read when a configuration is present.
		return configuration == null ? null : configurationDataAsArray(bos);
	}

	private byte[] configurationDataAsArray(ByteArrayOutputStream bos)
			throws IOException {
		configuration.writeToStream(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public int cmdId() {
		return 0x37;
	}
}
