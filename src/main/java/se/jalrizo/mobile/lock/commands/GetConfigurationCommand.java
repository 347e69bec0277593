/*
 * Sends command 0x32 with no parameters and parses a LockConfiguration from the reply. The
 * override reads the reply into an inner ConfigurationResponse, whose constructor reads the common
 * header, throws on an error status, then reads the configuration from the same stream into the
 * outer field. getConfiguration returns null until a reply has parsed without error.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetConfigurationCommand extends BaseCommand{

	private LockConfiguration configuration = null;
	
	@Override
	public int cmdId() {
		return 0x32;
	}
	
	public LockConfiguration getConfiguration() {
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
			// Set here because the override bypasses BaseCommand's private handler, which would
			// otherwise store the response for the battery accessors.
			lastResponse = this;
			throwLockExceptionIfStatusCodeWithError();
			configuration = new LockConfiguration();
			configuration.readFromStream(dis);
			Log.debug(configuration.toString());
		}
		
	}
}
