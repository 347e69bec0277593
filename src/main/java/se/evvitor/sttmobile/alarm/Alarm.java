/*
 * Holds one alarm's data and drives its handling: taking, rejecting and signing it, each of which
 * stamps a time, sets the status and sends a post through a Dm80Client. Status changes made
 * through setAlarmStatus are pushed to the registered AlarmObserver instances. setStatus and the
 * direct assignments in takeAlarm and reject change the status without telling them. signAlarm
 * builds an AlarmTaskMessage from the stored fields and sends it through sender or, when sender is
 * null, through the primary or secondary DM80 client that dm80Source selects.
 */
package se.evvitor.sttmobile.alarm;

import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.AlarmTaskMessage;
import se.evvitor.sttmobile.data.LatestAlarm;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.dm80.AlarmHandlingPost;
import se.evvitor.sttmobile.dm80.Dm80Client;
import se.evvitor.sttmobile.dm80.TaskMessagePost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;

public class Alarm {

    public Vector<Service>     serviceList;
    public Vector<Visit>       plannedVisits;
    public Vector<Visit>       latestVisits;
    public ServiceConsumer     consumer       = new ServiceConsumer();

    public String              senderId;
    public String              description;
    public String              message;
    public String              alarmCode;
    public String              alarmNr;
    public String              nextVisitList;
    public String              presenceVerificationMethod;

    public boolean             voiceAlarm;
    public String              senderIpAddress;
    public String              senderPort;

    public Date                timeRegistered;
    public Date                timeAnswered;
    public Date                timeVisitStarted;
    public Date                timeClosed;
    public String              alarmReasonID;
    public String              reasonText;
    public String              dm80Source;
    public boolean             IPACSenabled;
    public Vector<Service>     performedServices;
    /**
     * Transient, so it is left out of Java serialization. signAlarm falls back to the session's
     * DM80 clients when it is null, but takeAlarm and reject call it directly, so it must be set
     * before they run.
     */
    public transient Dm80Client sender;
    public String              status;
    public Vector<LatestAlarm> latestAlarms;

    // currrent operator
    public String mOperator;

    // personnel who wants to handle the alarm
    public String personnel;
    
    public boolean isMonitored;
    public String callbackNumber = "";
    
    /**
     * Observers that setAlarmStatus notifies; add and remove lock the list, and adding an observer
     * that is already present does nothing.
     */
    private Vector<AlarmObserver> alarmStatusObservers = new Vector<AlarmObserver>();
    public Alarm() {
        IPACSenabled = false;
    }
    
	public boolean isVoiceAlarm() {
		return voiceAlarm;
	}
	
	/**
	 * True when the alarm has no sender IP address but does have a registration time.
	 */
	public boolean isDm80Alarm() {
		return senderIpAddress == null && timeRegistered != null;
	}

    public String getAlarmNr(){
        return alarmNr;
    }

    public String getOperator(){
        return mOperator;
    }

    public Date getTimeRegistered() {
        return timeRegistered;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The elapsed milliseconds are divided into whole seconds, for example registered at 10:00:00
     * and closed at 10:02:30 gives 150000 ms and so 150. It returns 0 while either time is
     * missing.
     */
    public int getSecondsSpentOnAlarm(){
        if(timeClosed != null && timeRegistered != null){
            return (int)(timeClosed.getTime() - timeRegistered.getTime())/1000;
        }else{
            return 0;
        }
    }

    public boolean isVisitStarted() {
        return timeVisitStarted != null;
    }
    
    public void store() {
        EventLog.add("Storing alarm.");
        AlarmInfoStorage ais = new AlarmInfoStorage(ApplicationState.getContext());
        ais.storeAlarmInfo(this);
    }

    public void removeFromStorage() {
        EventLog.add("Removing alarm.");
    }

    public void addAlarmObserver(AlarmObserver observer) {
        synchronized (alarmStatusObservers) {
            if (!alarmStatusObservers.contains(observer)) {
                alarmStatusObservers.add(observer);
            }
        }
    }

    public void removeAlarmObserver(AlarmObserver observer) {
        synchronized (alarmStatusObservers) {
            if (alarmStatusObservers.contains(observer)) {
                alarmStatusObservers.remove(observer);
            }
        }
    }
    
    /**
     * The previous status is captured before the overwrite so that each observer receives both the
     * old value and the alarm holding the new one.
     */
    public void setAlarmStatus(String status) {
    	String previousStatus = this.status;
    	this.status = status;
    	EventLog.add("AlarmStatusChanged: "+status);
    	onAlarmStatusChanged(previousStatus);
    }

	/**
	 * Changes the status without logging and without notifying observers, unlike setAlarmStatus.
	 */
	public void setStatus(String status) {
		this.status  = status;
		
	}
	
    private void onAlarmStatusChanged(String previousStatus) {
        for (AlarmObserver observer : alarmStatusObservers) {
            observer.alarmStatusChanged(this, previousStatus);
        }
    }

    public interface AlarmObserver {

        public void alarmStatusChanged(Alarm alarm, String previousStatus);
    }
    
    /**
     * The status is assigned directly, so observers are not told of the rejection; the post itself
     * carries "Rejected" to the DM80 side.
     */
    public void reject(Session session) {
    	EventLog.add("Rejecting alarm.");
    	timeAnswered = CalendarUtil.getTime();
        status = "Rejected";
        
        sender.send(new AlarmHandlingPost(this, "Rejected"), session.checkInternetConnection());
        
    }
    
    /**
     * timeClosed and the reason are set before setAlarmStatus, so observers reacting to
     * "Completed" already see them. The time spent on the alarm is then computed from the
     * timeClosed just stamped.
     */
    public void signAlarm(String reasonID, Session session, String reasonText) {
        EventLog.add("Signing alarm.");
        this.reasonText = reasonText;
        timeClosed = CalendarUtil.getTime();
        alarmReasonID = reasonID;
    	setAlarmStatus("Completed");
    	session.getAlarmMonitor().clearMontioredAlarm(this);
    	
    	AlarmTaskMessage tm = new AlarmTaskMessage();
    	
    	tm.timeSpentOnAlarm = getSecondsSpentOnAlarm();
    	tm.presenceVerificationMethod = presenceVerificationMethod;
    	if (consumer != null) {
    	}

    	tm.operator = getOperator();
    	tm.alarmCode = alarmCode;
    	tm.alarmNr = alarmNr;
    	tm.alarmReasonID = alarmReasonID;
    	tm.personnelId = personnel;
    	
    	if(sender !=null){
    		sender.send(new TaskMessagePost(tm), session.checkInternetConnection());
    	}
    	else{
    		
    		// Only the exact value "DM80-1" selects the primary client; any other source uses the
    		// secondary client.
    		if(dm80Source.equals("DM80-1")){
    			session.getDm80Facade().getPrimaryClient().send(new TaskMessagePost(tm), session.checkInternetConnection());
    		}
    		else{
    			session.getDm80Facade().getSecondaryClient().send(new TaskMessagePost(tm), session.checkInternetConnection());
    		}
    		
    	}
    }

    /**
     * Status becomes "Accepted" without notifying observers. The anonymous post forwards only
     * failure or timeout to the callback, and success produces no callback here.
     */
    public void takeAlarm(final TakeAlarmCallBack takeAlarmCallBack, Session session) {
        EventLog.add("Taking alarm.");
        timeAnswered = CalendarUtil.getTime();
        status = "Accepted";
        sender.send(new AlarmHandlingPost(this, "Accepted") {
            @Override
            public void onFailureOrTimeout() {
                takeAlarmCallBack.onFailureOrTimeout();
            }
        }, session.checkInternetConnection());
    }

    public interface TakeAlarmCallBack {

        void onFailureOrTimeout();
    }
}
