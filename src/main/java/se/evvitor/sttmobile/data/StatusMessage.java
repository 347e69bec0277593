/*
 * Snapshot of device and network status for one user and phone: paired-device names and connection
 * flags, wifi and mobile network details, and a time text. Every text field starts as "" and every
 * flag as false, so a fresh instance holds no null fields except the send time. The queue and
 * send-time helpers work like those of the SMS message: a boot-relative queue stamp read back in
 * seconds, and a send time that defaults on first read.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

import se.evvitor.sttmobile.util.CalendarUtil;

public class StatusMessage implements Serializable
{
	private static final long serialVersionUID = 7490469006575853504L;

	public String user;
 	public String phoneNumber;
	public String DM80_1;
	public String DM80_2;
	
	public boolean DM80_connected;
	public boolean DM80_2_connected;
	public boolean wifiConnected;
	public String wifiConnectionDetailState;
	public boolean connected;
	public boolean isAvailable;
	public boolean isRomaing;
	public String detailedState;
	public String networkoperatorname;
	public String networkType;
	public String mccmnc;
	public String simMccMnc;
	public String time;
	private long timeWhenPutIntoQueue;
    private transient Date timeToSend;
	     
	public StatusMessage()
	{
		user = "";
 		phoneNumber = "";
	    DM80_1 = "";
	    DM80_2 = "";
	     
	    DM80_connected = false;
	    DM80_2_connected = false;
	    wifiConnected = false;
	    wifiConnectionDetailState = "";
	    connected = false;
	    isAvailable = false;
	    isRomaing = false;
	    detailedState = "";
	    networkoperatorname = "";
	    networkType = "";
	    mccmnc = "";
	    simMccMnc = "";
	    time = "";
	}

	public int getTimeSpentInQueue()
    {
        if (timeWhenPutIntoQueue == 0 && timeWhenPutIntoQueue >= 0)
            return 0;
        long timeInQueue = SystemClock.elapsedRealtime() - timeWhenPutIntoQueue;
        return (int)timeInQueue / 1000;
    }

    public void setWhenPutIntoQueueTime()
    {
        timeWhenPutIntoQueue = SystemClock.elapsedRealtime();
    }

    /**
     * Wraps the raw elapsedRealtime milliseconds, so the Date counts from device boot rather than
     * from the epoch.
     */
    public Date getTimeWhenPutIntoQueue()
    {
        Date date = new Date(timeWhenPutIntoQueue);
        return date;
    }

    public void setTimeToSend(Date now)
    {
        timeToSend = now;

    }

    public Date getTimeToSend()
    {
        if (timeToSend == null)
            timeToSend = CalendarUtil.getTime();
        return timeToSend;
    }
}
