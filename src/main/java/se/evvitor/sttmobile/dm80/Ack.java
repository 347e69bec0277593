package se.evvitor.sttmobile.dm80;

/**
 *         Xml message sent to server to acknowledge a received incoming message
 */
public class Ack extends OutgoingMessage {

	/**
	 * The header carries the message id, time and personnel id, so each Ack gets its own id the
	 * first time it is built.
	 */
	@Override
	public String getMsg() {
		return "<Ack>" + getHeader() + "</Ack>";
	}

}
