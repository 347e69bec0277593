/*
 * Server reply to a login. The status is one of the constants here, followed by settings for
 * timeouts, retries, beep counts and feature switches, plus a required app version and URL. The
 * instance initializer runs on every construction, so any field not assigned afterwards keeps the
 * default it sets there.
 */
package se.evvitor.sttmobile.data;

public class LoginResponse
{
  public static final String Accepted = "Accepted";
  public static final String BadCredentials = "BadCredentials";
  public static final String BadPhoneNumber = "BadPhoneNumber";
  public static final String BadProtocolVersion = "BadProtocolVersion";
  public static final String NoPermissions = "NoPermissions";
  public static final String BadSocketConnection = "BadSocketConnection";

  public String status;
  public String application;
  public String personnelId;
  public int keyLockTimeout;
  public int requestTimeout;
  public int requestMaxRetryCount;
  public int timeToStoreFinishedVisits;
  public boolean callFinishedConfirmationEnabled;
  public boolean autoRestartEnabled;
  public int incomingCallTimeout;
  public int monitorReminderTimeout;
  public int keepAliveTimeout;
  public int NumberOfBeepVoiceAlarm;
  public int NumberOfBeepTechnicalAlarm;
  public boolean isLockSupportEnabled;
  public boolean alarmRejectButtonEnabled;
  public boolean lockMessageEnabled;
  public boolean expectedEndTime;
  public boolean enableConnectionAlert;
  public boolean pinCodeEnabled;
  public boolean enableLogMail;
  public boolean changeAlarmSignal;
  public int visitStartClickMode;
  public boolean showAddressInMap;
  public boolean enableAlarmRFID;
  public int useNotesMode;
  public boolean enableExceptionNotes;
  public boolean enableSharedVisit;
  /**
   * Starts at 0, so no access rights are granted unless one is assigned.
   */
  public int accessRights = 0;

  // Default values
  {
    keyLockTimeout = 30;
    requestTimeout = 10;
    requestMaxRetryCount = 3;
    timeToStoreFinishedVisits = 90000;
    callFinishedConfirmationEnabled = false;
    autoRestartEnabled = true;
    incomingCallTimeout = 100;
    monitorReminderTimeout = 30;
    keepAliveTimeout = 80;
    NumberOfBeepVoiceAlarm = 10;
    NumberOfBeepTechnicalAlarm = 1;
    isLockSupportEnabled = false;
    alarmRejectButtonEnabled = true;
    lockMessageEnabled = false;
    expectedEndTime = false;
    enableConnectionAlert = false;
    pinCodeEnabled = false;
    enableLogMail = false;
    changeAlarmSignal = false;
    visitStartClickMode = 1;
    showAddressInMap = false;
    enableAlarmRFID = false;
    useNotesMode = 1;
    enableExceptionNotes = false;
    enableSharedVisit = false;
  }
  
  // the application required version
  public String requiredAppVersion = null; 		//example "1.6"
  /**
   * Like requiredAppVersion, this stays null unless it is assigned.
   */
  public String requiredAppUrl = null;
}
