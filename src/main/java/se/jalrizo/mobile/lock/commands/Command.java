/*
 * Every lock command supplies a numeric id, writes its request onto a stream and runs over a
 * connection that sends it and reads the reply.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.TBDN;

public interface Command {
	int cmdId();
	void execute(TBDN tbdn, LockConnection connection) throws IOException;
	void writeToStream(DataOutputStream dos) throws IOException;
}
