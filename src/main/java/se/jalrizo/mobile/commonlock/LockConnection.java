/*
 * Abstract transport to a lock: callers send Command objects through writeRequest and read replies
 * from inputStream, with close and separate reopen variants for normal and upgrade sessions.
 */
package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.commands.Command;

public abstract class LockConnection {
	abstract public void close();

	abstract public void reopenUpgradeAfterFail() throws IOException;

	abstract public void reopenUpgrade() throws IOException;

	abstract public void reopen() throws IOException;

	abstract public DataInputStream inputStream();

	abstract public void writeRequest(Command request) throws IOException;
}
