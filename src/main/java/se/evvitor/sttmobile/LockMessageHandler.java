/*
 * Keeps lock messages in a queue ordered by send time, backed by LockMessageStorage and loaded
 * from it at construction. sendTask stores a message, inserts it in order and runs checklmQueue.
 * That check sends the head when it is due and no earlier send is still pending, then sets a
 * one-shot three-minute timer to check again. A sent message leaves the memory queue at once but
 * is deleted from storage only on ack, so a nacked message returns when the timer reloads storage
 * into an empty queue.
 */
package se.evvitor.sttmobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.evvitor.sttmobile.data.LockMessage;
import se.evvitor.sttmobile.dm80.LockMessagePost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockMessageStorage;
import se.evvitor.sttmobile.util.CalendarUtil;

public class LockMessageHandler {

	/**
	 * A single Timer thread runs every scheduled check, so checklmQueue can run on it as well as
	 * on callers' threads.
	 */
	private Timer timer = new Timer();
	private Vector<LockMessage> lmQueue;
	private LockMessageStorage lmStorage = new LockMessageStorage();

	private TimerTask lmQueueTimerTask;
	private long queueCheckInterval = 180 * 1000; //  180 sec (3 min) 180 000 ms
	
	/**
	 * While set and in the future, nothing else is sent; it is set 5 minutes ahead on send and
	 * cleared on ack or nack, so an unanswered post blocks the queue for at most 5 minutes.
	 */
	Date taskBeingSentRetryTime;
	
	/**
	 * True from send until ack or nack; it keeps the timer from reloading storage while a message
	 * is in flight.
	 */
	private boolean messageSent = false;
	private Session session;

	public LockMessageHandler(Session session) {
		
		this.session = session;
		lmQueue = lmStorage.loadAll();
	}

	public void sendTask(LockMessage lm) {
		
		// If loading at construction gave null, the message is neither queued nor stored.
		if (lmQueue != null)
		{
			lm.setWhenPutIntoQueueTime();
			
			addToQueueAccordingToSendTime(lm);

			lmStorage.store(lm);
			
			checklmQueue();
		}
	}
	
	/**
	 * Inserts before the first strictly later message, so equal times keep arrival order: with
	 * times 10, 20, 20, 30, a new 20 goes to index 3.
	 */
	protected void addToQueueAccordingToSendTime(LockMessage lm) {
		int index = 0;
		Enumeration<LockMessage> e = lmQueue.elements();
		while(e.hasMoreElements()) {
		    LockMessage t = e.nextElement();
		    if (t.getTimeToSend().getTime() > lm.getTimeToSend().getTime()) {
		        lmQueue.insertElementAt(lm, index);
		        return;
		    }
		    index++;
		}
		
		// it's the last one
		lmQueue.addElement(lm);
	}

	public int getQueueSize() {
		return lmQueue.size();
	}
	
	public void checklmQueue() {

		EventLog.add("Checking LockMessage Queue.");

		// Cancelling first ensures at most one pending timer check.
		cancelLmQueueCheck();
		
		// When logged out nothing is sent or rescheduled, so checks stop until called again.
		if (session.isLoggedIn())
		{
			if (lmQueue.size() > 0) {
	
				if (taskBeingSentRetryTime == null
						|| taskBeingSentRetryTime.getTime() < CalendarUtil.getTime()
								.getTime()) {
	
					EventLog.add("Found queued LockMessage.");
	
					LockMessage lm = lmQueue.firstElement();
					
					// The queue is sorted, so if the head is not due, no later message is due
					// either.
					if (lm.getTimeToSend().getTime() <= CalendarUtil.getTime().getTime())
					{
	
						taskBeingSentRetryTime = CalendarUtil.addSeconds(
								CalendarUtil.getTime(), 5 * 60);
						messageSent = true;
						session.getDm80Facade().send(new LockMessagePost(lm) {
	
							@Override
							public void onAck() {
								taskBeingSentRetryTime = null;
								
								lmStorage.delete(this.lm);
								messageSent = false;
								checklmQueue();
							}
	
							@Override
							public void onNack() {
								taskBeingSentRetryTime = null;
								EventLog.add("Scheduling the LockMessage for later.");
								messageSent = false;
								checklmQueue();
							}
	
							@Override
							public String toString() {
								return "LockMessagePost";
							}
	
						});
						
						// Only the memory copy is removed here; the stored copy stays until onAck
						// deletes it.
						lmQueue.removeElement(lm);
					
					} else {
						
						EventLog.add("The LockMessage was scheduled to be sent later.");
						
						messageSent = false;
					}
				}
			}
			
			scheduleLmQueueCheck();
		}
	}

	void scheduleLmQueueCheck() {

		cancelLmQueueCheck();

		lmQueueTimerTask = new TimerTask() {
			@Override
			public final void run() {

				// Reloaded messages that are not already queued, judged by contains, are appended
				// in storage order rather than by send time.
				if(lmQueue.size() == 0 && ! messageSent) 
				{
					loadAllLockMessages();
				}
				
				checklmQueue();
			}
		};

		// A one-shot task; each run reschedules itself through checklmQueue.
		timer.schedule(lmQueueTimerTask, queueCheckInterval);
	}

	public void cancelLmQueueCheck() {

		if (lmQueueTimerTask != null) {
			lmQueueTimerTask.cancel();
			lmQueueTimerTask = null;
		}
	}
	
	public void deleteAllTasks()
	{
		// Only stored copies are deleted; the memory queue keeps its messages.
		lmStorage.deleteAllTasks();
	}
	
	public void loadAllLockMessages(){
		
		Vector<LockMessage> LockMessages = lmStorage.loadAll();
		
		int size = LockMessages != null ? LockMessages.size() : 0;
		
		if (LockMessages != null && size > 0)
		{
			for ( int i = 0; i < size ; i++) 
			{
				LockMessage msg = LockMessages.elementAt(i);
				if(!lmQueue.contains(msg)) 
				{
					lmQueue.add(msg);
				}
			}
		}
	}

}
