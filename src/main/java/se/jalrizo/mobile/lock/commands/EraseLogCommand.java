/*
 * Command 0x15, with no parameters, using BaseCommand's default framing and response handling.
 */
package se.jalrizo.mobile.lock.commands;

public class EraseLogCommand extends BaseCommand {

	@Override
	public int cmdId() {
		return 0x15;
	}

}
