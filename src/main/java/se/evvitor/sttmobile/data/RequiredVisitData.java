/*
 * Bundle of reference data for visits: services, messages, reason and exception lists, planned
 * activities and the user. It also records, in boot-relative milliseconds, when it was queued.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class RequiredVisitData implements Serializable
{
	private static final long	serialVersionUID	= -6853981611213385765L;

	public ArrayList<Service>	serviceList;
	public Vector<TesMessage>	tesMessages;

	public Vector<TesListItem>	alarmReasons;
	public Vector<TesListItem>	visitExceptionCancel;
	public Vector<TesListItem>	visitExceptionMissed;

	public Vector<PersonnelActivity> plannedActivities;

	public User					user;

	public String				lastMessagesRequest;

	/**
	 * Transient, so a reloaded object starts with no unsaved changes.
	 */
	public transient boolean	hasUnsavedChanges	= false;

	private long				timeWhenPutIntoQueue;

	public int getTimeSpentInQueue()
		{
		// Returns 0 until setWhenPutIntoQueueTime has run, and otherwise gives whole seconds since
		// then.
		if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) { return 0; }
		return (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
		}
	
	public void setWhenPutIntoQueueTime()
		{
		timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
		
		}
	
	public Date getTimeWhenPutIntoQueue()
		{
		// Turns the boot-relative stamp into wall-clock time by subtracting the elapsed time from
		// now. For example, now 1,000,000 ms with 30,000 ms elapsed gives 970,000.
		Date date = new Date(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue));
		return date;
		}
}
