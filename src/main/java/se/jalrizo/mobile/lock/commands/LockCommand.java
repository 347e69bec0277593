/*
 * Locking request that then polls the lock's status until done.
 */
package se.jalrizo.mobile.lock.commands;

public class LockCommand extends LongRunningCommand {

	@Override
	public int cmdId() {
		return CMD_LOCK;
	}
}
