/*
 * One lock event to be queued and sent: which lock, lock or unlock or battery change, result,
 * battery readings and personnel. It keeps its own queue timing, using a boot-relative stamp from
 * SystemClock.elapsedRealtime and a transient send time filled in on first read.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

import se.evvitor.sttmobile.util.CalendarUtil;

public class LockMessage implements Serializable
{
	private static final long	serialVersionUID	= -5484152178608469472L;
	public static final int		LOCK				= 1;
	public static final int		UNLOCK				= 0;
	public static final int		BATTERY_CHANGE		= 2;
	public static final int		BATTERY_CODE_GOOD	= 0;
	public static final int		BATTERY_CODE_LOW	= 1;
	public static final int		BATTERY_CODE_CRITICAL	= 2;
	public static final int		SUCCESS				= 0;
	public static final int		FAILURE				= 1;
	public String				lockAddress;
	public int					lockStatus;
	public String				time;
	public int					resultCode			= -1;
	public int					lockEvent;
	public String				personnelId;
	public int					batteryStatus;
	public int					batteryCode			= -1;
	public int					currentDraw			= -1;
	public int					temprature			= -100;
	public int					warning				= 0;
	
	private transient Date		timeToSend;
	private long				timeWhenPutIntoQueue;
	
	public int getTimeSpentInQueue()
	{
		// Returns 0 until setWhenPutIntoQueueTime has run. After that, the millisecond difference
		// from now is divided down to whole seconds.
		if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0) { return 0; }
		return (int) (SystemClock.elapsedRealtime() - timeWhenPutIntoQueue) / 1000;
	}

	public void setWhenPutIntoQueueTime()
	{
		timeWhenPutIntoQueue = SystemClock.elapsedRealtime();

	}

	public Date getTimeWhenPutIntoQueue()
	{
		Date date = new Date(timeWhenPutIntoQueue);
		return date;
	}

	public void setTimeToSend(Date timeToSend)
	{
		this.timeToSend = timeToSend;
	}

	public Date getTimeToSend()
	{
		// Since the field is transient, a deserialized message gets a new time here on its first
		// read, and that value then stays fixed.
		if (timeToSend == null)
		{
			this.timeToSend = CalendarUtil.getTime();
		}
		return timeToSend;

	}
}
