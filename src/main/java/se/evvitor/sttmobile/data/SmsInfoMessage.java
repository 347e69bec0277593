/*
 * Queued SMS payload with lock text and a target number, plus timing helpers: a boot-relative
 * queue stamp and a send time that defaults on first read.
 */
package se.evvitor.sttmobile.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

import se.evvitor.sttmobile.util.CalendarUtil;

public class SmsInfoMessage implements Serializable
{
    private static final long serialVersionUID = 6115186724649594083L;

    public String mLockInfo;
    public String phoneNumber;
    private long timeWhenPutIntoQueue;
    private transient Date timeToSend;

    /**
     * Returns whole seconds since setWhenPutIntoQueueTime, or 0 if it was never called; stamped at
     * 5000 ms and read at 12500 ms, it gives 7.
     */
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

    public Date getTimeWhenPutIntoQueue()
    {
        Date date = new Date(timeWhenPutIntoQueue);
        return date;
    }

    public void setTimeToSend(Date now)
    {
        timeToSend = now;

    }

    /**
     * Caches CalendarUtil.getTime() on the first call; timeToSend is transient, so it resets to
     * null after deserialization.
     */
    public Date getTimeToSend()
    {
        if (timeToSend == null)
            timeToSend = CalendarUtil.getTime();
        return timeToSend;
    }
}
