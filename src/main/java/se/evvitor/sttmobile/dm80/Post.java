package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.StringUtil;

/**
 * Outgoing messages to the server.
 */
public abstract class Post extends OutgoingMessage {

	private static final String TEMPLATE = "<Post>$MsgHeader<Data>$DataTag</Data></Post>";

	public Post() {
	}

	/**
	 * Header is built before data, so the message id is set even if data building fails.
	 */
	@Override
	public String getMsg() {
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
		msg = StringUtil.replace(msg, "$DataTag", getData());
		return msg;
	}

	/**
	 * Data used to compare this post with others, e.g. to detect duplicates.
	 *
	 * @return Data String to use for comparison.
	 */
	public abstract String getDataToCompare();

	/**
	 * Used by the request queue to find duplicates.
	 */
	public String getMsgData() {
		return getDataToCompare();
	}

	public void onAck() {
		EventLog.add("Received Ack, doing nothing.");
	}

	public void onNack() {
		EventLog.add("Received Nack, doing nothing.");
	}

	public abstract String getData();
}
