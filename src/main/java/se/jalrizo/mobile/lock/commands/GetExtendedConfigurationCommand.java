/*
 * Sends command 0x36 with no parameters and parses an ExtendedLockConfiguration from the reply.
 * The inner ConfigurationResponse reads the common header, throws on an error status and only then
 * reads the configuration into the outer field. Unlike GetConfigurationCommand, it does not set
 * lastResponse, so the battery accessors keep returning -1 and false.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetExtendedConfigurationCommand extends BaseCommand{

	private ExtendedLockConfiguration configuration = null;
	
	@Override
	public int cmdId() {
		return 0x36;
	}
	
	public ExtendedLockConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The cmdIds argument is ignored.
	 */
	protected void handleResponse(TBDN tbdn, LockConnection connection, int[] cmdIds) throws IOException {
		handleResponse(tbdn, connection);
	}
	
	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		final ConfigurationResponse lastResponse = new ConfigurationResponse(connection.inputStream());
		lastResponse.throwLockExceptionIfStatusCodeWithError();
	}
	
	public class ConfigurationResponse extends CommandResponse {

		public ConfigurationResponse(DataInputStream dis) throws IOException {
			super(dis);
			throwLockExceptionIfStatusCodeWithError();
			configuration = new ExtendedLockConfiguration();
			configuration.readFromStream(dis);
			Log.debug(configuration.toString());
		}
		
	}
}
