/*
 * Sends task messages one at a time through the session's DM80 facade, taking them from a priority
 * queue ordered by the time each was put into the queue; storage holds the durable copy, deleted
 * only on acknowledgement. checkTmQueue sends only when logged in and no earlier post is pending,
 * then reschedules itself on the timer: ack and nack lead to a check after 500 ms, and abort or
 * idle to one after three minutes. A timer run that finds the queue empty and no post outstanding
 * reloads it from storage, which brings back nacked messages that left the queue but not storage.
 * checkTmQueueLoggedOff skips the login test and chains straight from the callbacks without the
 * timer.
 */
package se.evvitor.sttmobile;

import java.util.Date;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.evvitor.sttmobile.data.TaskMessage;
import se.evvitor.sttmobile.data.VisitTaskMessage;
import se.evvitor.sttmobile.dm80.TaskMessagePost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.TaskMessageStorage;
import se.evvitor.sttmobile.util.CalendarUtil;

public class TaskHandler {

	private TimerTask tmQueueTimerTask;
	private Timer timer = new Timer();
	private TaskMessageStorage tmStorage = new TaskMessageStorage();
	private Session session;
	/**
	 * 3 * 60 * 1000 = 180000 ms.
	 */
	private long queueCheckInterval = 3 * 60 * 1000;
	/**
	 * True while a post is outstanding; it stops timer runs from reloading the queue, which
	 * loadAllTaskMessages clears first.
	 */
	private boolean messageSent = false;
	PriorityQueue<TaskMessageRequest> priorityQueue;
	/**
	 * Sending is blocked until this time passes or a callback resets it to null.
	 */
	Date taskBeingSentRetryTime;

	public TaskHandler(Session session) {

		priorityQueue = new PriorityQueue<TaskMessageRequest>();
		this.session = session;
		loadAllTaskMessages();

	}

	/**
	 * Linear scan with TaskMessage.equals: a duplicate returns false and nothing is added.
	 * Synchronized together with getRequest on this handler.
	 */
	public synchronized boolean addRequest(TaskMessage msg, long time) {
		TaskMessageRequest request = new TaskMessageRequest(msg, time);
		TaskMessageRequest requestItem = null;

		boolean found = false;
		boolean result = false;

		Iterator<TaskMessageRequest> iter = priorityQueue.iterator();
		while (iter.hasNext()) {
			requestItem = iter.next();
			if (requestItem.msg.equals(msg)) {
				EventLog.add("!!!!!task handler found dont add ");
				found = true;
				result = false;
				break;
			}
		}
		if (!found) {
			result = true;
			priorityQueue.add(request);
		}

		return result;
	}

	private void addrequestback(TaskMessageRequest request) {
		priorityQueue.add(request);
	}

	public synchronized TaskMessageRequest getRequest() {

		// Removes the head, the request with the smallest time, or returns null on an empty queue.
		return priorityQueue.isEmpty() ? null : priorityQueue.remove();

	}

	public void sendTask(TaskMessage tm) {

		if (priorityQueue != null) {
			tm.setWhenPutIntoQueueTime();
			// Storage is written only when the request was newly queued.
			boolean isAdded = addRequest(tm, tm.getWhenPutInQueue());
			if (isAdded) {
				tmStorage.store(tm);
			}
			checkTmQueue();

		}

	}

	public void checkTmQueue() {
		EventLog.add("Checking TaskMessage Queue.");
		EventLog.add("task message queue size" + priorityQueue.size());
		// Cancelling first means the reschedule at the end leaves one pending check.
		cancelTmQueueCheck();

		if (session.isLoggedIn()) {

			if (priorityQueue.size() > 0
					&& (taskBeingSentRetryTime == null || taskBeingSentRetryTime
							.getTime() < CalendarUtil.getTime().getTime())) {
				EventLog.add("Found queued TaskMessage.");

				EventLog.add("Size of task message queue" + priorityQueue.size());
				TaskMessageRequest request = getRequest();

				if (request != null) {
					final TaskMessage tm = request.getMessage();

					if (tm != null) {
						// The queue is ordered by queue time, not timeToSend, so while the head is
						// not yet due no other message is tried in this check.
						if (tm.getTimeToSend().getTime() <= CalendarUtil
								.getTime().getTime()) {
							taskBeingSentRetryTime = CalendarUtil.addSeconds(
									CalendarUtil.getTime(), 5);
							messageSent = true;
							session.getDm80Facade().send(
									new TaskMessagePost(tm) {

										@Override
										public void onAck() {

											taskBeingSentRetryTime = null;
											EventLog.add("Removing TaskMessage from queue.");
											// The request already left the queue in getRequest; an
											// ack removes the stored copy too.
											tmStorage.delete(tm);
											messageSent = false;
											scheduleQueueCheck();
										}

										@Override
										public void onNack() {

											taskBeingSentRetryTime = null;
											EventLog.add("Scheduling the TaskMessage for later.");
											messageSent = false;
											// The nacked message is not put back in the queue; it
											// stays in storage and returns when a timer run
											// reloads an empty queue.
											scheduleQueueCheck();

										}

										@Override
										public void onAbort() {

											taskBeingSentRetryTime = null;
											EventLog.add("ABOrt Scheduling the TaskMessage for later.");
											messageSent = false;
											// An abort waits the full queueCheckInterval instead
											// of 500 ms.
											scheduleTmQueueCheck();

										}

										@Override
										public String toString() {
											return tm instanceof VisitTaskMessage ? "VisitTaskMessagePost"
													: "AlarmTaskMessagePost";
										}
									});
						} else {
							EventLog.add("The TaskMessage was scheduled to be sent later.");
							addrequestback(request);
							messageSent = false;
						}
					}
				}
			}
			// Runs after every logged-in check, including one that posts, until a callback
			// replaces it; when logged out nothing is scheduled and the chain stops.
			scheduleTmQueueCheck();
		}
	}

	void scheduleQueueCheck() {
		cancelTmQueueCheck();
		tmQueueTimerTask = new TimerTask() {

			@Override
			public final void run() {
				// Reloads only when the queue is empty and no post is outstanding, since a reload
				// clears the queue.
				if (priorityQueue.size() == 0 && !messageSent) {
					loadAllTaskMessages();
				}
				checkTmQueue();
			}
		};
		timer.schedule(tmQueueTimerTask, 500);
	}

	void scheduleTmQueueCheck() {
		cancelTmQueueCheck();
		tmQueueTimerTask = new TimerTask() {

			@Override
			public final void run() {
				if (priorityQueue.size() == 0 && !messageSent) {
					loadAllTaskMessages();
				}
				checkTmQueue();
			}
		};
		timer.schedule(tmQueueTimerTask, queueCheckInterval);
	}

	/**
	 * Runs the logged-off check at once on the caller's thread, without the timer.
	 */
	public void scheduleTmQueueCheckOFF() {

		if (priorityQueue.size() == 0 && !messageSent) {
			loadAllTaskMessages();
		}
		checkTmQueueLoggedOff();
	}

	public void cancelTmQueueCheck() {
		if (tmQueueTimerTask != null) {
			tmQueueTimerTask.cancel();
			tmQueueTimerTask = null;
		}
	}

	public void deleteAllTasks() {
		tmStorage.deleteAllTasks();
	}

	/**
	 * Rebuilds the queue from storage, keyed by each message's whenPutInQueue; entries that equal
	 * one already queued are skipped by addRequest.
	 */
	public void loadAllTaskMessages() {

		Vector<TaskMessage> taskMessages = tmStorage.loadAll();
		int size = taskMessages.size();
		priorityQueue.clear();

		EventLog.add("taskmessages size = " + size);

		if (taskMessages != null && size > 0) {
			for (int i = 0; i < size; i++) {
				TaskMessage msg = taskMessages.elementAt(i);
				addRequest(msg, msg.getWhenPutInQueue());

			}
		}
	}

	/**
	 * Each callback calls this directly, so sending continues until the queue is empty or its head
	 * is not yet due; in that case the head is put back and nothing is scheduled.
	 */
	private void checkTmQueueLoggedOff() {

		EventLog.add("Checking TaskMessage Queue.");
		if (priorityQueue.size() != 0) {

			if (priorityQueue.size() > 0
					&& (taskBeingSentRetryTime == null || taskBeingSentRetryTime
							.getTime() < CalendarUtil.getTime().getTime())) {
				EventLog.add("Found queued TaskMessage.");

				EventLog.add("Size of task message queue" + priorityQueue.size());
				TaskMessageRequest request = getRequest();

				if (request != null) {
					final TaskMessage tm = request.getMessage();

					if (tm != null) {
						if (tm.getTimeToSend().getTime() <= CalendarUtil
								.getTime().getTime()) {
							taskBeingSentRetryTime = CalendarUtil.addSeconds(
									CalendarUtil.getTime(), 5);
							messageSent = true;
							session.getDm80Facade().send(
									new TaskMessagePost(tm) {

										@Override
										public void onAck() {

											taskBeingSentRetryTime = null;
											EventLog.add("Removing TaskMessage from queue.");
											tmStorage.delete(tm);
											messageSent = false;
											checkTmQueueLoggedOff();
										}

										@Override
										public void onNack() {

											taskBeingSentRetryTime = null;
											EventLog.add("Scheduling the TaskMessage for later.");
											messageSent = false;
											checkTmQueueLoggedOff();

										}

										@Override
										public void onAbort() {

											taskBeingSentRetryTime = null;
											EventLog.add("ABOrt Scheduling the TaskMessage for later.");
											messageSent = false;
											checkTmQueueLoggedOff();

										}

										@Override
										public String toString() {
											return tm instanceof VisitTaskMessage ? "VisitTaskMessagePost"
													: "AlarmTaskMessagePost";
										}
									});
						} else {
							EventLog.add("The TaskMessage was scheduled to be sent later.");
							addrequestback(request);

						}
					}
				}
			}
		}
	}

	/**
	 * Pairs a message with its sort key; compareTo of times 100 and 200 gives -1, so 100 is
	 * removed first, and equal times compare as 0.
	 */
	private class TaskMessageRequest implements Comparable<TaskMessageRequest> {

		private TaskMessage msg;
		private long time;

		public TaskMessageRequest(TaskMessage msg, long time) {
			this.msg = msg;
			this.time = time;
		}

		@Override
		public int compareTo(TaskMessageRequest obj) {
			long thisTime = time;
			long otherTime = obj.time;
			// Comparing instead of subtracting avoids overflow when narrowing the long difference
			// to int.
			return thisTime > otherTime ? 1 : (thisTime < otherTime ? -1 : 0);
		}

		public TaskMessage getMessage() {
			return msg;
		}
	}

}
