/*
 * A visit report queued for sending: who reported, which consumer, status, start, stop and note
 * times, services performed and lock data. It implements TaskMessage with a sent flag that is
 * transient, so it reads false after the message is reloaded. Queue stamps come from one
 * class-wide counter, which makes them strictly increasing across all instances in the process.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.util.CalendarUtil;

public class VisitTaskMessage implements TaskMessage
{
    private static final long serialVersionUID = 2899205563526466709L;

    public String ssn;
    public String operator;
    public String personnelId;
    public String exceptionGuid;
    public int status;
    public Date visitStartTime;
    public Date visitStopTime;
    public Date noteTime;
    public String visitId;
    public String presenceVerificationMethod;
    public ArrayList<String> performedServices;
    public String btDeviceBatteryStatus;
    public Vector<LockInfo> locks;
    public String noteMessage;
    public String teamID;
    public boolean timeChanged;
    transient boolean isSuccessfullySent;

    private long timeWhenPutIntoQueue;
    /**
     * Shared by every instance and guarded by the class lock in setWhenPutIntoQueueTime; being
     * static, it is not serialized and restarts at 0 in a new process.
     */
    private static long lastQueueTime;
    private transient Date timeToSend;

    public VisitTaskMessage()
    {
        ssn = "";
        operator = "";
        personnelId = "";
        exceptionGuid = "";
        noteMessage = "";
        presenceVerificationMethod = "";
        visitId = "";
    }

    public void markAsSuccessfullySent()
    {
        isSuccessfullySent = true;
    }

    public boolean isSuccessfullySent()
    {
        return isSuccessfullySent;
    }

    /**
     * The class does not override hashCode, so two messages with the same ssn and status usually
     * still print differently.
     */
    public String toString()
    {
        return hashCode() + ":" + ssn + ":" + status;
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
        // Each message gets its own queue time (it names the stored file and orders the queue),
        // also when several are queued within the same millisecond.
        synchronized (VisitTaskMessage.class) {
            // Two calls at elapsed 1000 ms give 1000, then 1001; a later call at 1500 ms gives
            // 1500.
            timeWhenPutIntoQueue = lastQueueTime = Math.max(SystemClock.elapsedRealtime(), lastQueueTime + 1);
        }
    }

    public Date getTimeWhenPutIntoQueue()
    {
        Date date = new Date(timeWhenPutIntoQueue);
        return date;
    }

    /**
     * Falls back to visitStartTime formatted by CalendarUtil when visitId is null or empty.
     */
    public String getVisitId()
    {
        if (visitId != null && !TextUtils.isEmpty(visitId))
            return visitId;
        else
            return CalendarUtil.getDateTimeString(visitStartTime);
    }

    public void setTimeToSend(Date now)
    {
        timeToSend = now;

    }

    public Date getTimeToSend()
    {
        if (timeToSend == null)
        {
            timeToSend = CalendarUtil.getTime();
        }
        return timeToSend;
    }

    public long getWhenPutInQueue()
    {
        return timeWhenPutIntoQueue;
    }
}
