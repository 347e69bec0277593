/*
 * Carries one alarm update as a queued TaskMessage: alarm number and code, the personnel and
 * operator, a reason, a presence verification method and time spent. Queue timing is a
 * SystemClock.elapsedRealtime stamp that setWhenPutIntoQueueTime records and getTimeSpentInQueue
 * measures against. The send time is transient and gets a value on first read.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;

import java.util.Date;

import se.evvitor.sttmobile.util.CalendarUtil;

public class AlarmTaskMessage implements TaskMessage
{
	
	private static final long	serialVersionUID	= 6841548775293749343L;
	
	public String alarmNr;
	public String alarmCode;
	public String personnelId;
	public String operator;
	public String alarmReasonID;
	public String presenceVerificationMethod;
	public int timeSpentOnAlarm;
	private transient Date timeToSend;
	
	private long timeWhenPutIntoQueue;
	/**
	 * Transient, so a deserialized message reads as not yet sent.
	 */
	transient boolean isSuccessfullySent;
	
	@Override
	public void markAsSuccessfullySent() {
		isSuccessfullySent = true;
	}
	
	@Override
	public boolean isSuccessfullySent() {
		return isSuccessfullySent;
	}
	
	@Override
	public int getTimeSpentInQueue() {
		
		// Zero means setWhenPutIntoQueueTime has not run, so 0 seconds is reported. Otherwise the
		// result is whole seconds: stamped at 5,000 ms and now 17,500 ms gives 12,500 / 1000 = 12.
		if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) {
			return 0;
		}
		
		return (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
	}
	
	@Override
	public void setWhenPutIntoQueueTime() {
		timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
		
	}
	
	@Override
	public Date getTimeWhenPutIntoQueue() {
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}
	
	@Override
	public void setTimeToSend(Date timeToSend)
	{
		this.timeToSend = timeToSend;
	}

	@Override
	public Date getTimeToSend()
	{
		// Lazily fills the transient field with CalendarUtil.getTime(), so later calls return that
		// same value.
		if (timeToSend == null)
		{
			this.timeToSend = CalendarUtil.getTime();
		}
		return this.timeToSend;
		
	}
	
	@Override
	public long getWhenPutInQueue()
	{
		return timeWhenPutIntoQueue;
	}
	
}
