/*
 * Contract for queued, serializable task messages: a sent flag, a queue-entry stamp readable as a
 * raw value, as seconds waited or as a Date, and a send time.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Date;

public interface TaskMessage extends Serializable
{

    public abstract boolean isSuccessfullySent();

    public abstract void markAsSuccessfullySent();

    public abstract void setWhenPutIntoQueueTime();

    public abstract long getWhenPutInQueue();

    public abstract int getTimeSpentInQueue();

    public abstract Date getTimeWhenPutIntoQueue();

    public abstract void setTimeToSend(Date now);

    public abstract Date getTimeToSend();

}
