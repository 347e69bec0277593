/*
 * Wraps a StatusMessageClient and forwards disconnect, send and address changes to it. It
 * registers a listener that ignores every client event except debug text, which it writes to the
 * EventLog.
 */
package se.evvitor.sttmobile;

import se.evvitor.sttmobile.dm80.OutgoingMessage;
import se.evvitor.sttmobile.dm80.StatusMessageClient;
import se.evvitor.sttmobile.log.EventLog;

public class StatusMessageConnection {

	private StatusMessageClient mClient;

	public StatusMessageConnection() {
		mClient = new StatusMessageClient(
				new StatusMessageListener());
	}

	public void disconnect() {
		mClient.disconnect();
	}

	public void send(OutgoingMessage msg) {
		mClient.send(msg);
	}

	public void setPrimaryAddress(String address) {
		mClient.setAddress(address);
	}

	/**
	 * Handed to the client at construction; the empty methods mean connection changes, errors and
	 * received data cause no action here.
	 */
	private class StatusMessageListener implements
			StatusMessageClient.IStatusMessageListener {

		@Override
		public void dm80ClientConnecting() {

		}

		@Override
		public void dm80ClientConnected() {

		}

		@Override
		public void dm80ClientDisconnected() {

		}

		@Override
		public void dm80ClientReceivedData(Object data) {

		}

		@Override
		public void dm80ClientError(String text, Throwable error) {

		}

		@Override
		public void dm80ClientDebug(String text) {
			// The prefix marks these client debug lines in the shared event log.
			EventLog.add("StatusMessageConnection: " + text);
		}

		@Override
		public void setClient(StatusMessageClient client) {

		}

		@Override
		public void dm80ClientScheduleKeepAlive() {

		}

		@Override
		public void dm80ConnectionAttemptFailed(int counter) {

		}
	}
}
