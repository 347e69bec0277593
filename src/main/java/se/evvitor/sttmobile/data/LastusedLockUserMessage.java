/*
 * Queued message naming a LoggConsumer, with a wall-clock stamp of when it was queued.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import se.evvitor.sttmobile.activity.LoggConsumer;

public class LastusedLockUserMessage implements Serializable
{
	private static final long	serialVersionUID	= 6339400803732027637L;
	public LoggConsumer			consumer;
	private long				timeWhenPutIntoQueue;
	
	public void setWhenPutIntoQueueTime()
	{
		// Wall-clock milliseconds, so getTimeWhenPutIntoQueue gives a real date; before this runs,
		// the stamp is 0 and gives the epoch.
		timeWhenPutIntoQueue = Calendar.getInstance().getTimeInMillis();
	}
	
	public Date getTimeWhenPutIntoQueue()
	{
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}
}
