/*
 * Unlock request, sent as a long-running command with id 0x28.
 */
package se.jalrizo.mobile.lock.commands;

public class UnlockCommand extends LongRunningCommand {

	@Override
	public int cmdId() {
		
		return 0x28;
		
	}

}
