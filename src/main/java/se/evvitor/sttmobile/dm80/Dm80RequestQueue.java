/*
 * Keeps outgoing messages in a priority queue ordered by request time: addRequest wraps a message
 * and its time in a PriorityRequest, and getRequest removes the one with the smallest time, or
 * returns null when the queue is empty. Before adding, addRequest skips a TaskMessagePost or
 * RegistrationPost whose getMsgData() equals that of a queued message of the same class, and skips
 * any AuthRequiredRequest while another one is queued.
 */
package se.evvitor.sttmobile.dm80;

import java.util.PriorityQueue;

import se.evvitor.sttmobile.log.EventLog;

/**
 * Queue of outgoing requests, ordered by their request time.
 * Duplicate task messages, registrations and auth requests are not added.
 */
public class Dm80RequestQueue {
	/**
	 * Ordered by PriorityRequest.compareTo; requests with equal times come out in no guaranteed
	 * order.
	 */
	PriorityQueue<PriorityRequest> priorityQueue = new PriorityQueue<PriorityRequest>();

	public synchronized void addRequest(OutgoingMessage msg, long requestTimeMillis) {
		PriorityRequest mPriorityRequest = new PriorityRequest(msg, requestTimeMillis);
		boolean ismsgExist = false;
		if (msg instanceof TaskMessagePost) {
			// Linear scan over the queue; its iteration order is unsorted, which does not matter
			// for an equality check.
			for (PriorityRequest messages : priorityQueue) {
				if (messages.msg instanceof TaskMessagePost) {
					if (((TaskMessagePost) messages.msg).getMsgData().equals(((TaskMessagePost) msg).getMsgData())) {
						EventLog.add("!!!!!taskmessage found dont add in priorityQueue: " + msg.getMsg());
						ismsgExist = true;
						break;
					}
				}
			}
		}
		if (msg instanceof RegistrationPost) {
			for (PriorityRequest messages : priorityQueue) {
				if (messages.msg instanceof RegistrationPost) {
					if (((RegistrationPost) messages.msg).getMsgData().equals(((RegistrationPost) msg).getMsgData())) {
						EventLog.add("!!!!!RegistrationPost found dont add in priorityQueue: " + msg.getMsg());
						ismsgExist = true;
						break;
					}
				}
			}
		}
		// Unlike the two checks above, content is not compared: one queued AuthRequiredRequest
		// blocks every further one.
		if (msg instanceof AuthRequiredRequest) {
			for (PriorityRequest messages : priorityQueue) {
				if (messages.msg instanceof AuthRequiredRequest) {
					EventLog.add("!!!!!AuthRequiredRequest found dont add in priorityQueue: " + msg.getMsg());
					ismsgExist = true;
					break;
				}
			}
		}
		if (!ismsgExist) {
			priorityQueue.add(mPriorityRequest);
			EventLog.add("priorityQueue addRequest size is:_" + priorityQueue.size());
		}
	}

	public synchronized PriorityRequest getRequest() {

		EventLog.add("priorityQueue getRequest size is:_" + priorityQueue.size());
		return priorityQueue.isEmpty() ? null : priorityQueue.remove();
	}

	public int getsize() {
		return priorityQueue.isEmpty() ? 0 : priorityQueue.size();
	}

	public synchronized void removeAllElements() {
		priorityQueue.clear();
	}

	public class PriorityRequest implements Comparable<PriorityRequest> {
		private OutgoingMessage msg;
		private long time;

		public PriorityRequest(OutgoingMessage msg, long time) {
			this.msg = msg;
			this.time = time;
		}

		@Override
		public int compareTo(PriorityRequest obj) {
			PriorityRequest mObj = obj;
			// Compares the longs directly instead of subtracting, so a large gap cannot overflow
			// an int; e.g. times 5 and 9 give -1, so 5 is served first.
			return time > mObj.time ? 1 : time < mObj.time ? -1 : 0;
		}

		public OutgoingMessage getMessage() {
			return msg;
		}

		public long getTime() {
			return time;
		}

	}

}
