/*
 * Base for lock commands. Each request is framed as a two-byte command id, an int length, that
 * many parameter bytes and one trailing indicator byte. execute sends the frame through the
 * connection, then reads one CommandResponse, stores it as lastResponse and throws if its status
 * code signals an error. Subclasses change the id, parameter bytes, indicator or response
 * handling, and the battery accessors read from the stored response.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.ClassUtil;
import se.jalrizo.mobile.lock.util.Log;

public abstract class BaseCommand implements Command {

	
	public static final int CMD_UNLOCK = 0x28;
	public static final int CMD_LOCK = 0x29;

	protected static final int MAX_RESPONSE_TIME = 10000;
	
	protected CommandResponse lastResponse;
	
	protected byte[] getParamData() throws IOException {
		return null;
	}
	
	protected void writeParamData(DataOutputStream dos) throws IOException {
		final byte[] paramData = getParamData();
		if (paramData != null) {
			// Example: three parameter bytes give a frame of 2 + 4 + 3 + 1 = 10 bytes, and no
			// parameters give 2 + 4 + 1 = 7.
			dos.writeInt(paramData.length);
			dos.write(paramData);
		} else {
			dos.writeInt(0);
		}
	}

	protected int additionalCommandsIndicator() {
		return 0;
	}

	public void writeToStream(DataOutputStream dos) throws IOException {
		Log.debug("Writing " + ClassUtil.getClassName(this));
		dos.writeShort(cmdId());
		writeParamData(dos);
		dos.write(additionalCommandsIndicator());
	}
	
	public void execute(TBDN tbdn, LockConnection connection) throws IOException {
		connection.writeRequest(this);
		handleResponse(tbdn, connection);
	}
	
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		// The local name hides the field, which only the private overload below assigns.
		final CommandResponse lastResponse = new CommandResponse(connection.inputStream());
		handleResponse(lastResponse);
	}

	private void handleResponse(CommandResponse cmdResponse) throws IOException {
		lastResponse = cmdResponse;
		cmdResponse.throwLockExceptionIfStatusCodeWithError();
	}
	
	public int lastBatteryStatus() {
		// Returns -1 until a response has been stored.
		return lastResponse != null ? lastResponse.getBatteryLevel() : -1;
	}
	
	public boolean isBadBattery() {
		return lastResponse != null ? lastResponse.getBatteryBad() : false;
	}
	public boolean islowBattery() {
		return lastResponse != null ? lastResponse.getBatteryLow() : false;
	}
}
