/*
 * Carries the per-session configuration: the user, application mode, timeouts, retry counts and
 * feature switches. The constructor fills most fields from the matching DEFAULT_ constant, so a
 * new instance holds usable values before any are overwritten. The mode queries read
 * applicationMode: alarm and action mode match on a substring, the two lock modes on exact text.
 * Only teamList is transient, so it is not written when the object is serialized and is null after
 * it is read back.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Vector;

public class SessionSettings implements Serializable
{
    private static final long serialVersionUID = 5153094970199753082L;

    public String applicationMode;
    public User user;
    /**
     * Neither the constructor nor deserialization sets this, so it stays null until assigned.
     */
    public transient Vector<Team> teamList;
    public int requestTimeout;
    public int requestMaxRetryCount;
    public int timeToStoreFinishedVisits;
    public String messageToUser;
	public boolean callFinishConfirmationEnabled;
    public boolean autoRestartEnabled;
    public int incomingCallTimeout;
    public int monitorReminderTimeout;
    public int callAssignmentTimeout;
    public int NumberOfBeepVoiceAlarm;
    public int NumberOfBeepTechnicalAlarm;
    public int keepAliveTimeout;
    public boolean lockSupportEnabled;
    public boolean alarmRejectButtonEnabled;
    public String requiredAppVersion;
    public String requiredAppUrl;
    public boolean lockMessageEnabled;
    public boolean expectedEndTime;
    public boolean showAddressInMap;
    public boolean enableConnectionAlert;
    public int keyLockTimeout;
    public boolean pinCodeEnabled;
    public boolean enableLogMail;
    public boolean changeAlarmSignal;
    public int visitStartClickMode;
    public boolean enableAlarmRFID;
	public int useNotesMode;
	public boolean enableExceptionNotes;
	public boolean autoUpdateApp;
	public boolean enableSharedVist;
	public int accessRights;

	/**
	 * 80*60 evaluates to 4800.
	 */
	public static int DEFAULT_DISCONNECT_TIMEOUT = 80*60;
	public static final String DEFAULT_APPLICATION_MODE = "Alarm";
	public static final int DEFAULT_ACCESS_RIGHTS = 0;
	public static final boolean DEFAULT_LOCK_SUPPORT_ENABLED = false;
	public static final String DEFAULT_REQUIERED_APPVERSION = "0";
	public static final String DEFAULT_REQUIERED_APPURL = "";
	public static final int DEFAULT_REQUEST_TIMEOUT = 10;
	public static final int DEFAULT_REQUEST_MAX_RETRY_COUNT = 3;
	/**
	 * 25*60*60 evaluates to 90000.
	 */
	public static final int DEFAULT_TIME_TO_STORE_FINISHED_VISITS = 25*60*60;
    public static final boolean DEFAULT_LOCK_MESSAGE_ENABLED = false;
    public static final boolean DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED = false;
    public static final boolean DEFAULT_AUTO_RESTART_ENABLED = true;
    public static final int DEFAULT_INCOMING_CALL_TIMEOUT = 100;
    public static final int DEFAULT_MONITOR_REMINDER_TIMEOUT = 30;
    public static final int DEFAULT_CALL_ASSIGNMENT_TIMEOUT = 60;
    public static final int DEFAULT_BEEP_VOICE_ALARM = 10;
    public static final int DEFAULT_BEEP_TECHNICAL_ALARM = 1;
    public static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 80;
    public static final boolean DEFAULT_ALARM_REJECT_BUTTON_ENABLED = true;
    public static final boolean DEFAULT_EXPECTED_END_TIME = false;
	public static final boolean DEFAULT_SHOW_ADDRESS_MAP = false;
	public static final boolean DEFAULT_ENABLE_CONNECTION_ALERT = false;
	public static final int DEFAULT_KEYLOCK_TIMEOUT = 30;
	public static final boolean DEFAULT_PIN_CODE_ENABLED = false;
	public static final boolean DEFAULT_ENABLE_MAIL_LOG = false;
	public static final boolean DEFAULT_CHANGE_ALARM_SIGNAL = false;
	public static final int DEFAULT_VISIT_START_CLICK = 1;
	public static final boolean DEFAULT_ENABLE_ALARM_RFID = false;
	public static final int DEFAULT_NOTES = 1;
	public static final boolean DEFAULT_EXCEPTION_NOTES = false;
	public static final boolean DEFAULT_ENABLE_SHARED_VISIT = false;
	
	// possible values for useNotesMode
	public static final int DISABLE_NOTES = 3;
	public static final int ACTIVATE_NOTES = 2;
	/**
	 * Aliases DEFAULT_NOTES, so a new instance's useNotesMode is 1, distinct from ACTIVATE_NOTES
	 * (2) and DISABLE_NOTES (3).
	 */
	public static final int DEFAULT_USE_NOTES = DEFAULT_NOTES;
    
    /**
     * Each value comes from a constant, so the order of these assignments does not matter. user,
     * teamList and messageToUser are left null and autoUpdateApp false.
     */
    public SessionSettings()
    {
    	applicationMode = DEFAULT_APPLICATION_MODE;
     	requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    	requestMaxRetryCount = DEFAULT_REQUEST_MAX_RETRY_COUNT;
    	timeToStoreFinishedVisits = DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
	   	callFinishConfirmationEnabled = DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED;
	   	autoRestartEnabled = DEFAULT_AUTO_RESTART_ENABLED;
	   	incomingCallTimeout = DEFAULT_INCOMING_CALL_TIMEOUT;
	   	monitorReminderTimeout = DEFAULT_MONITOR_REMINDER_TIMEOUT;
	   	callAssignmentTimeout = DEFAULT_CALL_ASSIGNMENT_TIMEOUT;
	   	NumberOfBeepVoiceAlarm = DEFAULT_BEEP_VOICE_ALARM;
	   	NumberOfBeepTechnicalAlarm = DEFAULT_BEEP_TECHNICAL_ALARM;
	   	keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIMEOUT;
	   	lockSupportEnabled = DEFAULT_LOCK_SUPPORT_ENABLED;
	   	alarmRejectButtonEnabled = DEFAULT_ALARM_REJECT_BUTTON_ENABLED;
	   	requiredAppVersion = DEFAULT_REQUIERED_APPVERSION;
	   	requiredAppUrl = DEFAULT_REQUIERED_APPURL;
        lockMessageEnabled = DEFAULT_LOCK_MESSAGE_ENABLED;
        expectedEndTime = DEFAULT_EXPECTED_END_TIME;
        showAddressInMap = DEFAULT_SHOW_ADDRESS_MAP;
        enableConnectionAlert = DEFAULT_ENABLE_CONNECTION_ALERT;
        keyLockTimeout= DEFAULT_KEYLOCK_TIMEOUT;
        pinCodeEnabled = DEFAULT_PIN_CODE_ENABLED;
        enableLogMail = DEFAULT_ENABLE_MAIL_LOG;
        changeAlarmSignal = DEFAULT_CHANGE_ALARM_SIGNAL;
         visitStartClickMode = DEFAULT_VISIT_START_CLICK;
        enableAlarmRFID = DEFAULT_ENABLE_ALARM_RFID;
		useNotesMode = DEFAULT_USE_NOTES;
		enableExceptionNotes = DEFAULT_EXCEPTION_NOTES;
		enableSharedVist = DEFAULT_ENABLE_SHARED_VISIT;
		accessRights = DEFAULT_ACCESS_RIGHTS;
	}
    
	/**
	 * Substring match: any mode text containing "Alarm" counts, and applicationMode must be
	 * non-null or indexOf throws; a value such as "AlarmAction" would make both this and
	 * isActionMode true.
	 */
	public boolean isAlarmMode()
	{
		return applicationMode.indexOf("Alarm") != -1;
    }
	
	public boolean isActionMode()
	{
		return applicationMode.indexOf("Action") != -1;
    }

    /**
     * Exact, case-sensitive comparisons, so "LockAdmin" satisfies only isLockAdminMode, not
     * isLockMode, and the substring checks above match neither lock mode.
     */
    public boolean isLockAdminMode()
    {
    	return applicationMode.equals("LockAdmin");
    }
    
    public boolean isLockMode()
    {
    	return applicationMode.equals("Lock");
    }
}
