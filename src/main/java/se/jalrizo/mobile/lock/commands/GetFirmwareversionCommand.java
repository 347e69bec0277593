/*
 * Sends command 0x3c with no parameters and reads a LockFirmwareVersion from the reply into the
 * field named configuration. The inner response checks the status code before it reads the
 * version, so a failed reply leaves the field null. lastResponse is not set, so the battery
 * accessors keep their defaults.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockFirmwareVersion;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetFirmwareversionCommand extends BaseCommand{

	private LockFirmwareVersion configuration = null;
	
	@Override
	public int cmdId() {
		return 0x3c;
	}
	
	public LockFirmwareVersion getConfiguration() {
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
			configuration = new LockFirmwareVersion();
			configuration.readFromStream(dis);
			Log.debug(configuration.toString());
		}
		
	}
}
