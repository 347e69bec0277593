package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.StringUtil;

/**
 * Outgoing messages to the server
 *
 */
public abstract class OutgoingMessage {

	/**
	 * Ids count up from 0 per process and are not synchronized.
	 */
	protected static long nextUniqueMsgId = 0;

	public abstract String getMsg();


	private static final String HEADER_TEMPLATE = "<MessageID>$MessageID</MessageID><DateTime>$DateTime</DateTime><PersonnelID>$PersonnelID</PersonnelID>";
	private Dm80Client sender;
	protected String msgId;
	private long timeout = -1;
	private int maxRetryCount = -1;

	public OutgoingMessage() {

	}

	public void setSender(Dm80Client sender) {
		this.sender = sender;
	}

	public Dm80Client getSender() {
		EventLog.add("getsender++++++++");
		return sender;
	}

	/**
	 * The message id is fixed on the first call, so a resend keeps its id while the time is
	 * renewed on every call.
	 */
	public String getHeader() {
		String header = HEADER_TEMPLATE;
		if (msgId == null) {
			msgId = String.valueOf(nextUniqueMsgId++);
		}
		header = StringUtil.replace(header, "$MessageID", msgId);
		header = StringUtil.replace(header, "$DateTime", CalendarUtil.getDateTimeString());
		String personnelId = "";
		ApplicationState appState = (ApplicationState) ApplicationState.getContext();
		if (appState != null) {
			Session session = appState.session();
			if (session != null) {
				personnelId = session.getPersonnelId();
			}
		}
		// Personnel id falls back to empty when there is no app state, session or id.
		if (personnelId == null) {
			personnelId = "";
		}
		header = StringUtil.replace(header, "$PersonnelID", personnelId);

		return header;
	}

	/**
	 * Gets the timeout time.
	 *
	 * @return The amount of time after which this message should be regarded timed out, -1 means use default value.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Sets the timeout for this message after which it should be regarded timed out.
	 *
	 * @param timeout
	 *            Time before this message times out. -1 means using default value.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * -1 means the sender's default is used; 0 means no retries.
	 */
	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 * Called when message fails or times out.
	 */
	public void onFailureOrTimeout() {
	}

	public void onSuccessfulSend() {
	}

	public void onAbort() {
	}

	@Override
	public String toString() {
		return StringUtil.getClassName(getClass().getName());
	}
}
