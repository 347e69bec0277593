/*
 * Holds the application's user-facing text as public static String fields, grouped by name prefix
 * into alerts, commands, labels, tabs, titles and values. The fields are neither final nor
 * initialised here, so each starts as null and shares one value across the whole process until
 * code assigns it.
 */
package se.evvitor.sttmobile.ui;

/**
 * This class contains the language strings.
 */
public class Texts
{
	// Alert text
	public static String ALERT_ALARM_ALREADY_TAKEN;
	/**
	 * Alert and progress messages. Any reader gets null until assignment, and string concatenation
	 * with such a field inserts the text "null".
	 */
	public static String ALERT_ASSIGNED_ALARM_WAS_REVOKED;
	public static String ALERT_CALL_ASSIGNMENT_FAILED;
	public static String ALERT_CALL_FINISHED_CONFIRMATION;
	public static String ALERT_CHOOSE_REASON;
	public static String ALERT_CONNECTING;
	public static String ALERT_ENDVISIT_CONFIRMATION;
	public static String ALERT_ERROR_BAD_CREDENTIALS;
	public static String ALERT_ERROR_BAD_PHONE_NUMBER;
	public static String ALERT_ERROR_BAD_PROTOCOL_VERSION;
	public static String ALERT_ERROR_EMPTY_USERLIST;
	public static String ALERT_ERROR_FAILED_CONNECTING;
	public static String ALERT_ERROR_FAILED_LOGGING_IN;
	public static String ALERT_ERROR_FAILED_RECEIVING_DATA;
	public static String ALERT_ERROR_FAILED_SENDING;
	public static String ALERT_ERROR_FAILED_TO_GET_DATA;
	public static String ALERT_ERROR_GENERAL_READ_FAILURE;
	public static String ALERT_ERROR_LOST_CONNECTION;
	public static String ALERT_EXTRA_LOGGING_ENABLED;
	public static String ALERT_INCOMING_CALL_FAILED;
	public static String ALERT_INITIALIZING;
	public static String ALERT_KEYLOCK_DISABLED;
	public static String ALERT_KEYLOCK_ENABLED;
	public static String ALERT_KNOWN_NFC_TAG_DETECTED_1;
	public static String ALERT_LOADING_DATA;
	public static String ALERT_LOADING_USERLIST;
	public static String ALERT_LOCKING;
	public static String ALERT_LOCK_KEYS;
	public static String ALERT_LOGGING_IN;
	public static String ALERT_LOGOUT_CONFIRMATION;
	public static String ALERT_MISSING_PHONE_NUMBER;
	public static String ALERT_MISSING_SERVICE;
	public static String ALERT_MONITOR_REMINDER;
	public static String ALERT_NEW_VERSION_AVAILABLE;
	public static String ALERT_NFC_TAG_DETECTED_2;
	public static String ALERT_NO_LOCKS_FOUND;
	public static String ALERT_PHONIRO_LICENSE_KEY_TOO_SHORT;
	public static String ALERT_PHONIRO_LOCKS_FOUND;
	public static String ALERT_PRESS_TO_LOCK;
	public static String ALERT_PRESS_RIGHT_TO_UNLOCK;
	public static String ALERT_PRESS_STAR_TO_UNLOCK;
	public static String ALERT_REGISTERING_PHONIRO;
	public static String ALERT_RESET_STORAGE_CONFIRMATION;
	public static String ALERT_SEARCHING;
	public static String ALERT_SENDING_DATA;
	public static String ALERT_SEND_LOG_CONFIRMATION;
	public static String ALERT_STARTED_VISIT_REMINDER;
	public static String ALERT_STARTVISIT_CONFIRMATION;
	public static String ALERT_TAKING_ALARM;
	public static String ALERT_UNKNOWN_NFC_TAG_DETECTED_1;
	public static String ALERT_UNLOCKING;
	public static String ALERT_UNLOCK_KEYS;
	public static String ALERT_UPDATING_PERSON_INFO;
	public static String ALERT_WAITING_FOR_CALL;
	
	// Command / button / menu text
	
	public static String CMD_BACK;
	/**
	 * Command, button and menu captions; the CMD_ prefix separates them from labels that may carry
	 * similar wording.
	 */
	public static String CMD_CALL;
	public static String CMD_CANCEL;	
	public static String CMD_CLOSE;
	public static String CMD_EXIT;
	public static String CMD_HIDE_APPLICATION;
	public static String CMD_LOCK_DOOR;
	public static String CMD_LOCK;
	public static String CMD_LOGIN;
	public static String CMD_LOGOUT;
	public static String CMD_MONITOR_ALARM;	
	public static String CMD_MORE;
	public static String CMD_NEW_UNPLANNED_VISIT;
	public static String CMD_NEXT_PLANNED_VISIT;
	public static String CMD_NO;
	public static String CMD_OK;
	public static String CMD_OTHER_PLANNED_VISIT;	
	public static String CMD_SAVE_SETTINGS;
	public static String CMD_SEARCH_LOCKS;
	public static String CMD_SELECT;
	public static String CMD_SELECT_TEAM;
	public static String CMD_SELECT_PERSON;	
	public static String CMD_SEND_VISIT;
	public static String CMD_SHOW_ABOUT;
	public static String CMD_SHOW_ALARM;
	public static String CMD_SHOW_CALL_PAGE;
	public static String CMD_SHOW_FINISHED_ALARMS;
	public static String CMD_SHOW_FINISHED_VISITS;
	public static String CMD_SHOW_PERSON_INFO_LIST;
	public static String CMD_SHOW_MONITORED_ALARMS;	
	public static String CMD_SHOW_PLANNED_VISIT;
	public static String CMD_SHOW_PLANNED_VISITS;
	public static String CMD_SHOW_RFID;
	public static String CMD_SHOW_SETTINGS;
	public static String CMD_SHOW_VISIT;
	public static String CMD_SHOW_VISIT_EXCEPTION;
	public static String CMD_START_VISIT;
	public static String CMD_STOP_VISIT;
	public static String CMD_REPORT_EXCEPTION;
	public static String CMD_TAKE_ALARM;
	public static String CMD_REJECT_ALARM;
	public static String CMD_SIGN_ALARM;
	public static String CMD_UNLOCK_DOOR;
	public static String CMD_UNLOCK;
	public static String CMD_YES;
	
	// Text / value / header

	public static String LABEL_ALARMREASON;
	/**
	 * Field labels and headers, prefixed LABEL_; like the other groups, they are ordered mostly
	 * alphabetically within the group.
	 */
	public static String LABEL_ALARM_MESSAGE;
	public static String LABEL_ANSWERED;
	public static String LABEL_AVAILABLE_SERVICES;
	public static String LABEL_CHOOSE_REASON;
	public static String LABEL_CLOSED;
	public static String LABEL_DOORCODE;
	public static String LABEL_EXCEPTION;
	public static String LABEL_HEALTHINFO;
	public static String LABEL_KEYINFO;
	public static String LABEL_LATESTALARMS;
	public static String LABEL_LATESTVISITS;
	public static String LABEL_LOGIN;
	public static String LABEL_PASSWORD;
	public static String LABEL_MISSED_SERVICES;
	public static String LABEL_MY_PHONENUMBER;
	public static String LABEL_NO_USERS_AVAILABLE;
	public static String LABEL_PERFORMED_SERVICES;
	public static String LABEL_PHONENUMBER;
	public static String LABEL_PHONIRO_LICENSE_KEY;
	public static String LABEL_PLANNED_SERVICES;
	public static String LABEL_PLANNEDVISITS;
	public static String LABEL_REGISTERED;
	public static String LABEL_ROUTEDESC;
	public static String LABEL_SEARCH_KEY;
	public static String LABEL_SELECT_USER;
	public static String LABEL_SERVER_ADDRESS;
	public static String LABEL_USERNAME;
	public static String LABEL_VERSION;
	public static String LABEL_VISIT_DESCRIPTION;
	
	// Tab text
	
	public static String TAB_CANCELED_EXCEPTIONS;
	/**
	 * Tab captions, prefixed TAB_.
	 */
	public static String TAB_DETAILS;
	public static String TAB_FINISHEDALARMS;
	public static String TAB_INFO;
	public static String TAB_MISSED_REASONS;
	public static String TAB_MONITOREDALARMS;
	public static String TAB_MORE_SERVICES;
	public static String TAB_OVERVIEW;
	public static String TAB_PERFORMED;
	public static String TAB_PLAN;
	public static String TAB_SERVICES;
	public static String TAB_VISITS;
	
	// Title / header text
	
	public static String TITLE_CALL;
	/**
	 * Screen title text, prefixed TITLE_.
	 */
	public static String TITLE_FINISHED_ALARMS;
	public static String TITLE_FINISHED_VISITS;
	public static String TITLE_GROUP_SELECTION;
	public static String TITLE_MONITORED_ALARMS;
	public static String TITLE_PLANNED_VISITS;
	public static String TITLE_SERVICE_CONSUMERS;
	public static String TITLE_SETTINGS;
	public static String TITLE_START;
	public static String TITLE_VISIT_EXCEPTION;
	
	// Value text
	
	public static String VALUE_ENTER_SEARCH_KEY;
	/**
	 * Value placeholders and empty-list messages, prefixed VALUE_. Because the fields are public
	 * and mutable, any code can overwrite them at runtime.
	 */
	public static String VALUE_MORE_ENTRIES_FOUND;
	public static String VALUE_NOT_AVAILABLE;
	public static String VALUE_NO_FINISHED_ALARMS;
	public static String VALUE_NO_FINISHED_VISITS;
	public static String VALUE_NO_MONITORED_ALARMS;
	public static String VALUE_NO_PERFORMED_VISITS;
	public static String VALUE_NO_PERSON_INFO;
	public static String VALUE_NO_PLANNED_VISITS;
	public static String VALUE_REGISTERED;
	public static String VALUE_OTHER_USER;
	public static String VALUE_UNPLANNED_VISIT;
	public static String VALUE_YESTERDAY;
	
	public static void loadStrings(String lang)
	{
	}
}
