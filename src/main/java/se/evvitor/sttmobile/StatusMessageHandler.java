/*
 * Keeps status messages in an in-memory queue ordered by send time, mirrored in
 * StatusMessageStorage, and sends them in batches of at most twenty as one
 * MultiStatusMessageRequest over the session's status connection. The queue is loaded from storage
 * at construction. A batch leaves the queue and storage only in onSuccessfulSend, so an aborted
 * batch is sent again by the next check. The field size carries the batch length from
 * checkmsgQueue to that callback.
 */
package se.evvitor.sttmobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import se.evvitor.sttmobile.data.StatusMessage;
import se.evvitor.sttmobile.dm80.MultiStatusMessageRequest;
import se.evvitor.sttmobile.dm80.StatusMessageRequest;
import se.evvitor.sttmobile.storage.StatusMessageStorage;

public class StatusMessageHandler {

	private static final int QUEUE_SIZE = 20;
	private StatusMessageStorage msgStorage = new StatusMessageStorage();
	private Vector<StatusMessage> msgQueue;
	private Session session;
	int size = 0;

	Date taskBeingSentRetryTime;

	public StatusMessageHandler(Session session) {
		this.session = session;
		msgQueue = msgStorage.loadAll();

	}

	public void storeStatusMessage(StatusMessage message) {

		// If loadAll returned null, the message is neither stored nor queued.
		if (msgQueue != null) {
			message.setWhenPutIntoQueueTime();
			msgStorage.store(message);
			addToQueueAccordingToSendTime(message);
		}

	}

	public void sendStatusMessage() {

		checkmsgQueue();

	}

	/**
	 * Inserts before the first entry with a strictly later send time. With queued times 10, 20,
	 * 30, a new message at 20 goes to index 2, after the existing 20, so equal times keep arrival
	 * order.
	 */
	protected void addToQueueAccordingToSendTime(StatusMessage msg) {

		int index = 0;
		StatusMessage t;

		Enumeration<StatusMessage> e = msgQueue.elements();

		while (e.hasMoreElements()) {
			t = e.nextElement();
			if (t.getTimeToSend().getTime() > msg.getTimeToSend().getTime()) {
				msgQueue.insertElementAt(msg, index);
				return;
			}

			index++;

		}

		msgQueue.addElement(msg);
	}

	public int getQueueSize() {

		return msgQueue.size();
	}

	public void checkmsgQueue() {
		{

			if (session.isLoggedIn() && msgQueue != null && msgQueue.size() > 0) {

				// Caps a batch at QUEUE_SIZE: with 25 queued, size is 20, and the other 5 wait for
				// a later check.
				if (msgQueue.size() > QUEUE_SIZE) {

					size = QUEUE_SIZE;

				} else {

					size = msgQueue.size();
				}

				StatusMessageRequest[] statusRequest = new StatusMessageRequest[size];

				for (int k = 0; k < size; k++) {

					statusRequest[k] = new StatusMessageRequest(
							msgQueue.get(k));

				}

				session.getStatusMessageConnection().send(
						new MultiStatusMessageRequest(statusRequest) {
							@Override
                            public void onSuccessfulSend() {

								if (msgQueue != null && msgQueue.size() > 0) {

									// Removes from the highest index down so lower indices do not
									// shift mid-loop; the first size entries are taken to be the
									// batch just sent.
									for (int k = size - 1; k >= 0; k--) {

										msgStorage.delete(msgQueue.get(k));
										msgQueue.remove(k);

									}

								}
							}

							@Override
                            public void onAbort() {
								// The batch was not sent: it stays queued and stored, and goes
								// with the next check.
							}
						});

				// The in-memory queue keeps the batch until a callback removes it.
			}

		}

	}

	/**
	 * Clears storage only; the in-memory queue keeps its messages.
	 */
	public void deleteAllTasks() {
		msgStorage.deleteAllMessages();
	}

	/**
	 * Appends stored messages that are not already queued, using equals through contains; they go
	 * to the end, not by send time.
	 */
	public void loadAllStatusMessages() {

		Vector<StatusMessage> statusMessages = msgStorage.loadAll();

		if (statusMessages != null && statusMessages.size() > 0) {
			int size = statusMessages.size();

			for (int i = 0; i < size; i++) {

				StatusMessage msg = statusMessages.elementAt(i);
				if (!msgQueue.contains(msg)) {
					msgQueue.add(msg);

				}

			}
		}
	}

}
