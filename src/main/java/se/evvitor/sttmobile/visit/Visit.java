/*
 * Holds one visit's state: identifiers, timings, the consumer and services, co-worker, lock and
 * contact details, plus a status with observers. The start time, started flag and expected
 * duration come from PersonnelActivity and feed getKey, the time strings and isPlanned. Status
 * changes made through setVisitStatus are logged and passed to every registered VisitObserver
 * along with the previous value. Identity in equals rests entirely on getKey.
 */
package se.evvitor.sttmobile.visit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.data.CoWorker;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.CalendarUtil;

public class Visit extends PersonnelActivity {

	private static final long serialVersionUID = -6822997312909571732L;
	public static final transient int STATUS_NO_ACTION = 0;
	public static final transient int STATUS_STARTED   = 1;
	public static final transient int STATUS_SERVICED  = 2;
	public static final transient int STATUS_FINISHED  = 3;
	public static final transient int STATUS_NOTE      = 4;
	
	/**
	 * Writing this field directly skips the logging and observer notification that setVisitStatus
	 * performs.
	 */
	public int status;

	public String serverId = null;
	public String instanceID = null;
	
	// Special notes for the visit.
	public String specialNotesVisit = "";
	
	public long timeSpentOnVisit;
	
	public CoWorker CoWorker;
	public String CoWorkerExist = "";
	public String CoWorkerVisitDescription = "";
	public String CoWorkerVisitPhone = "";
	public String CoWorkerTime = "";
	
	// Which way to authenticate the visit.
	public String presenceVerificationMethod = "None";
	public String btDeviceBatteryStatus = null;
	public String btDeviceAddress = null;
	
	public Date olddate = null;
	
	public boolean isUnlockedByPhoniroLock;
	public String exceptionGuid = null;
	
	public ServiceConsumer consumer;
	public ArrayList<Service> performedServices = null;
	public ArrayList<Service> plannedServices;
	public String noteDescription = "";
	public Date endTime;
	public boolean mainLock = false;
	public int mainLockValue = -1;
	public int visitLockBatteryLevel = -1;
	
	public String alarmCode = "";
	public String firstName = "";
	public String lastName = "";
	public String address = "";
	public String zipCode = "";
	public String city = "";
	public String doorCode = "";
	public String keyInfo = "";
	public String phoneNo = "";
	public String importantNotes = "";
	public String operator;
	public String routeDescription = "";
	public String nextPlannedVisitDescription;
	public String owner;
	public String person_ssn = "";
	public String person_server_id = "";
    public boolean isInfo;
	public Date lockedDate;
	public Date unlockedDate;
    
    private boolean isLocked = true;

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    @Override
    public String getKey() {
        // A serverId of "0" counts as not yet assigned. Without a server id, the key is the
        // formatted start time, or the current time for an unstarted visit, which can change
        // between calls.
        if (serverId != null && !serverId.equals("0")) {
            return serverId;
        } else if (started) {
            return CalendarUtil.getDateTimeString(startTime);
        } else {
            return CalendarUtil.getDateTimeString();
        }
    }
    
    public int getSecondsSpentOnVisit() {
    	// Returns zero if either time is missing. Otherwise it divides the milliseconds by 1000
    	// with truncation, so 90 minutes (5,400,000 ms) gives 5400.
    	return (endTime == null || startTime == null) ? 0 :
    		((int)(endTime.getTime() - startTime.getTime())) / 1000;
    }
    
    /**
     * The time between visit start and visit end.
     * 
     * @return A String on the form HH:mm-HH:mm, where the end is derived from
     *         the expected duration if the visit has no end time, or an empty
     *         string if the visit has no start time.
     */
    public String getTimeSpan() {
        if (startTime == null) {
            return "";
        } else {
            StringBuilder s = new StringBuilder();
            s.append(CalendarUtil.getFormattedTime(startTime));
            s.append('-');
            if (endTime == null) {
                // expectedDuration is in minutes, hence the factor 60: a start at 08:00 with 30
                // and no end gives "08:00-08:30".
                s.append(CalendarUtil.getFormattedTime(CalendarUtil.addSeconds(startTime, expectedDuration * 60)));
            } else {
                s.append(CalendarUtil.getFormattedTime(endTime));
            }
            return s.toString();
        }
    }
    /**
     * Works like getTimeSpan but starts from the given date. The end still comes from this visit's
     * endTime when set, otherwise from date plus expectedDuration.
     */
    public String calculateTime(Date date) {
    	if (date == null) {
            return "";
        } else {
            StringBuilder s = new StringBuilder();
            s.append(CalendarUtil.getFormattedTime(date));
            s.append('-');
            if (endTime == null) {
                s.append(CalendarUtil.getFormattedTime(CalendarUtil.addSeconds(date, expectedDuration * 60)));
            } else {
                s.append(CalendarUtil.getFormattedTime(endTime));
            }
            return s.toString();
        }
    }
	
    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return endTime;
    }
    
	public String getOperator(){
		return operator;
	}
	
    public String getPersonName() {
    	return (null != consumer) ? 
    			consumer.getName(): null;
    }
    
    public boolean isStarted() {
        return started;
    }
    
    public boolean isFinished() {
        // Finished means an end time is set, regardless of status.
        return endTime != null;
    }
    
    public boolean hasException() {
    	 // True only when exceptionGuid is neither null nor empty.
    	 boolean res = true;
    	 
    	 if(null == exceptionGuid) {
    		 res = false;
    	 } else { // exception exist 
    		 if(exceptionGuid.equals("")){
    			 res = false;
    		 }    		 
    	 }
    	 
        return res;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Two visits are equal when their keys match, and a non-Visit or null argument gives
        // false. Because unstarted visits without a server id take their key from the clock,
        // equality for them depends on when it is checked.
        if (o instanceof Visit) {
            String key = ((Visit) o).getKey();
            if (key != null) {
            	result = key.equals(this.getKey());
            }
        }
        return result;
    }
    
    public boolean isPlanned() {
    	// Planned means a positive expected duration; zero or a negative value means unplanned.
    	return expectedDuration > 0;
    }
    
    public interface TakeAlarmCallBack {
    	void onFailureOrTimeout();
    }

    public interface VisitObserver {
    	void visitStatusChanged(Visit visit, int previousStatus);
    }
    
    /**
     * Observers are only ever added, never removed, and a duplicate registration is notified
     * twice.
     */
    private Vector<VisitObserver> visitStatusObservers = new Vector<VisitObserver>();
    
    public void addVisitObserver(VisitObserver observer) {
    	visitStatusObservers.add(observer);
    }

	public boolean autoStart = false;

	public void setVisitStatus(int status) {		
		// Observers are notified in registration order, even when the new status equals the old
		// one.
		int previousStatus = this.status;
		this.status = status;
		EventLog.add("VisitStatusChanged: " + status);
		onVisitStatusChanged(previousStatus);
	}

	private void onVisitStatusChanged(int previousStatus) {
		for (VisitObserver observer : visitStatusObservers) {
			observer.visitStatusChanged(this, previousStatus);
		}
	}

	public long id = -1;
}
