/*
 * Decodes gzip-compressed UTF-8 XML from the server into app objects: alarms, alarm status, login
 * settings, user names, personnel schedules, person records, locks, notes, messages and
 * attachments. parseData looks at the element under the cursor and picks a root parser. Each
 * parser walks its children with a nextTag loop, fills fields from the element names it knows and
 * skips the rest with skipTag, so extra elements are tolerated. Some paths also write to storage
 * while parsing: service lists, streamed person lists, personnel schedules, and lock firmware
 * through delegate parsers. All nested parsers share one forward-only cursor, so each must leave
 * on its own end tag for the caller's loop to carry on.
 */
package se.evvitor.sttmobile.data;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.ServiceInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import net.iharder.Base64;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.XmlReader;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.lock.LockFirmwareSignatureXmlParser;
import se.jalrizo.mobile.lock.LockFirmwareXmlParser;
import se.jalrizo.mobile.lock.util.Gate;
import se.jalrizo.mobile.lock.util.Log;

/**
 * The cursor primitives used throughout (nextTag, getName, readText, skipTag, require) come from
 * XmlReader. Every parse method here consumes its element from the one underlying reader, which
 * can only move forward, so a parsed subtree cannot be read a second time.
 */
public class SttXmlParser extends XmlReader {

	private static final String AUTO_JOURNAL_TAG = "AutoJournal";

	private static final String VISIT_TYPE_TAG = "VisitType";

	private static final String SUB_TYPE = "SubType";

	/**
	 * Most flags compare with this string exactly, so "True" counts as false. VoiceAlarm is the
	 * exception, because it lowercases its text before the comparison.
	 */
	private static final String TRUE = "true";

	private static final String HAS_NOTES = "HasNotes";
	private static final String HAS_RELAY = "HasRelay";
	private static final String SHOW_ALL_SERVICES = "ShowAllServices";
	private static final String GRANTED_SERVICES = "GrantedServices";
	private static final String ID_TAG = "ID";
	/**
	 * Names the PerformerRelay element handled in parseDataResponse. Its children Created, From,
	 * AttachmentId and AttachmentType are matched only inside parsePerformerRelay.
	 */
	private static final String PERFORM_RELAY_TAG = "PerformerRelay";
	private static final String PERFORMER_RELAY_CREATED_TAG = "Created";
	private static final String PERFORMER_RELAY_FROM_TAG = "From";
	private static final String PERFORMER_RELAY_ATTACHMENT_ID_TAG = "AttachmentId";
	private static final String PERFORMER_RELAY_ATTACHMENT_TYPE_TAG = "AttachmentType";
	private static final String ATTACHMENT_TAG = "Attachment";
	private static final String ATTACHMENT_CONTENT_TYPE_TAG = "ContentType";
	private static final String ATTACHMENT_LENGTH_TAG = "Length";
	private static final String ATTACHMENT_MD5_TAG = "MD5";
	private static final String ATTACHMENT_DATA_TAG = "Data";
	private final static String NEXT_VISIT_LIST_TAG = "NextVisitList";
	private final static String ALARM_IPACS = "IPACS";
	private final static String ALARM_CALLBACK_NUMBER = "CallbackNumber";
	private final static String DURATION_TAG = "Duration";
	private static final String DATA_RESPONSE_TAG = "DataResponse";
	private static final String TEAM_LIST_TAG = "TeamList";
	private static final String PERSONNEL_SCHEDULE_TAG = "PersonnelSchedule";
	/**
	 * Public, so other classes can match the same element name. In this class it only marks the
	 * first child of TeamList, whose value nextTextTag reads and then discards.
	 */
	public static final String PERSONNEL_ID_TAG = "PersonnelID";
	private static final String START_DATE_TIME_TAG = "StartDateTime";
	private static final String FIRST_NAME_TAG = "FirstName";
	private static final String LAST_NAME_TAG = "LastName";
	private static final String KEY_INFO_TAG = "KeyInfo";
	private static final String KEY_TYPE_TAG = "KeyType";
	private static final String LOCK_INFO_TAG = "LockInfo";
	private static final String LOCK_DEVICE_NAME_TAG = "DeviceName";
	private static final String LOCK_DEVICE_TYPE_TAG = "DeviceType";
	private static final String LOCK_HOLD_TIME = "HoldTime";
	private static final String LOCK_BT_ADDRESS_TAG = "DeviceAddress";
	private static final String LOCK_BATTERY_HEALTH = "BattStatus";
	private static final String LOCK_BATTERY_LEVEL = "BattLowLevel";
	private static final String CITY_TAG = "City";
	private static final String ZIP_CODE_TAG = "ZipCode";
	private static final String DOOR_CODE_TAG = "DoorCode";
	private static final String PHONE_NO_TAG = "PhoneNo";
	private static final String HEALTH_INFORMATION_TAG = "HealthInformation";
	private static final String INACTIVE_TAG = "IsInactive";
	private static final String LOCKS_TAG = "Locks";

	private static final String FIRMWARE_VERSION_TAG = "FirmwareVersion";
	private static final String INSTALLED_TAG = "Installed";
	private static final String RECOMMENDED_TAG = "Recommended";
	private static final String ADDRESS_TAG = "Address";

	private static final String TIME_TAG = "Time";
	private static final String TEXT_TAG = "Text";
	private static final String ITEM_TAG = "Item";
	private static final String VALUE_TAG = "Value";
	private static final String INFO_TAG = "Info";

	private final static String SSN_TAG = "SSN";

	private final static String LATEST_VISIT_LIST_TAG = "LatestVisitList";

	private final static String ALARM_TYPE_DESCRIPTION_TAG = "AlarmTypeDescription";

	private final static String SERVICE_NAME_TAG = "ServiceName";

	private static final String SERVICE_ID_TAG = "ServiceID";

	private static final String MESSAGE_ID_TAG = "MessageID";

	private static final String SERVICE_LIST_TAG = "ServiceList";

	private static final String SERVICE_TAG = "Service";

	private static final String TYPE_TAG = "Type";

	private static final String DATE_TIME_TAG = "DateTime";

	public static final String STATUS_TAG = "Status";

	private static final String ALARM_STATUS_TAG = "AlarmStatus";

	private static final String ERROR_TAG = "Error";

	private static final String MELOGIN_RESPONSE_TAG = "MELoginResponse";
	private static final String MEONLINELOGIN_RESPONSE_TAG = "MEOnlineLoginResponse";
	private static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
	private static final String APPLICATION_TAG = "Application";

	private static final String USER_INFORMATION_LIST_TAG = "UserInformationList";
	private static final String USER_INFORMATION_TAG = "UserInformation";
	private static final String USER_NAME_TAG = "UserName";

	private static final String ALARM_MESSAGE_TAG = "AlarmMessage";
	private static final String ALARM_NR_TAG = "AlarmNr";
	private static final String ALARM_CODE_TAG = "AlarmCode";
	private static final String ALARM_TYPE_TAG = "AlarmType";
	private static final String ALARM_REASON_TAG = "AlarmReason";
	private static final String LATEST_ALARM_TAG = "LatestAlarm";
	private static final String VOICE_ALARM_TAG = "VoiceAlarm";
	private static final String BEEP_VOICE_ALARM_TAG = "NumberOfBeepVoiceAlarm";
	private static final String BEEP_TECHNICAL_ALARM_TAG = "NumberOfBeepTechnicalAlarm";
	private static final String HAS_PHONIRO_LOCK_TAG = "HasPhoniroLock";
	private static final String MOBILE_PHONE_TAG = "MobilPhone";
	private static final String VISIT_NAME_TAG = "VisitName";
	private static final String DESCRIPTION_TAG = "Description";
	private static final String PERSONNEL_ACTIVITY = "PersonnelActivity";
	private static final String ROUTE_DESCRIPTION_TAG = "RouteDescription";
	private static final String PERSON_KEY_TAG = "PersonKey";
	private static final String PERSONNEL_TAG = "Personnel";
	private static final String PERSONNEL_PHONE_TAG = "Phone";
	private static final String PERSON_INFO_TAG = "PersonInfo";
	private static final String LATEST_ALARM_LIST_TAG = "LatestAlarmList";
	/**
	 * Same text as the literal "Message" that pareTesMessage requires. Each tag only counts under
	 * its own parent: here it is a child of AlarmMessage, there it is a list entry under
	 * MessageList.
	 */
	private static final String ALARM_MESSAGE = "Message";
	private static final String ALARM_CHANGE_SIGNAL = "ChangeAlarmSignal";
	private static final String START_VISIT_BUTTON_MODE = "StartVisitButtonMode";
	private static final String PIN_CODE_ENABLED = "PINCodeEnabled";
	private static final String SIGN_ALARM_RFID = "SignAlarmRFID";
	private static final String USE_NOTES = "UseNotes";
	private static final String ENABLE_LOG_MAIL = "EnableLogMail";
	private static final String ENABLE_EXCEPTION_DISCRIPTION = "ExceptionDescription";
	private static final String SHOW_ADDRESS_IN_MAP = "ShowAddressInMap";
	private static final String INCOMING_CALL_TIMEOUT_SECS_TAG = "IncomingCallTimeoutSecs";
	private static final String MONITOR_REMINDER_TIMEOUT_TAG = "MonitorReminderTimeout";
	private static final String ACTIVITY_NAME = "ActivityName";
	private static final String VISIT_ID = "VisitID";
	private static final String PERSONAL_ACTIVITY_ID = "ActivityID";
	private static final String PERSONAL_INSTANCE_ID = "InstanceID";
	private static final String COWORKER_TAG = "CoWorker";
	private static final String TEAM_TAG = "Team";
	private static final String TEAM_ID_TAG = "TeamID";
	private static final String SERIAL_NUMBER = "SerialNumber";
	private static final String ENABLE_SHARED_VISIT = "EnableSharedVisit";
	private static final String ACESS_RIGHTS = "AccessRights";
	private static final String LOCK_INSTALLATION_TYPE = "InstallationType";
	/** Latest Android version **/
	private static final String REQUIRED_APP_VER_TAG = "RequiredAppVersionAndroid";
	private static final String REQUIRED_APP_URL_TAG = "RequiredAppUrlAndroid";
	private static final String ENABLE_CONNECTION_ALERT = "enableConnectionAlert";
	private static final String CUSTOMER_NOTE_LIST = "CustomerNoteList";

	private static final String NOTE_TAG = "Note";

	private static final String NEXT_PLANNED_VISIT_TAG = "NextPlannedVisit";
	private static final String DESC_TAG = "Desc";
	private static final String NAME_TAG = "Name";
	/**
	 * Same text as PERSONNEL_PHONE_TAG. Which field it fills depends on the parent being parsed: a
	 * relative's number here, or a coworker's phone in the CoWorker readers.
	 */
	private static final String NUMBER_TAG = "Phone";

	private static final String KEEP_ALIVE_TAG = "KeepAlive";

	private static final String VISIT_TAG = "Visit";

	private static final String ACTION_LIST_TAG = "ActionList";

	private static final String ACTION_TAG = "Action";

	private static final String SCHEDULE_VISIT_TAG = "ScheduleVisit";
	private static final String ALARM_REJECT_BUTTON_ENABLED = "AlarmRejectButtonEnabled";

	private static final String VISIT_EXPECTED_END_TIME = "VisitExpectedEndTime";

	private static final String KEEP_ALIVE_TIMEOUT_TAG = "KeepAliveTimeout";

	private static final String TES_MESSAGE_LIST = "MessageList";

	private static final String CALL_FINISHED_CONFIRMATION_ENABLED_TAG = "CallFinishedConfirmationEnabled";

	private static final String AUTO_RESTART_ENABLED_TAG = "AutoRestartEnabled";

	private static final String PERSON_INFO_LIST_TAG = "PersonInfoList";

	private static final String KEYLOCK_TIMEOUT_TAG = "KeyLockTimeout";
	private static final String TIME_TO_STORE_FINISHED_VISITS_TAG = "TimeToStoreFinishedVisits";

	private static final String TESLIST_TAG = "TESList";

	/** Request timeout **/
	private static final String REQUEST_TIMEOUT_TAG = "RequestTimeout";

	/** How many times to retry a failed request **/
	private static final String REQUEST_MAX_RETRY_COUNT_TAG = "RequestMaxRetryCount";

	/** Lock Support Enable * */
	private static final String LOCK_SUPPORT_ENABLED = "SttLockSupportEnabled";

	private static final String LOCK_MESSAGE_ENABLED = "LockMessageEnabled";
	private static final String LOCK_TBDN_TAG = "TBDN";

	private static final String LOCK_TBDN_K_TAG = "TBDNK";

	private static final String LOCK_TBDN_VALIDFROM_TAG = "ValidFrom";

	private static final String LOCK_TBDN_VALIDUNTIL_TAG = "ValidUntil";

	/**
	 * Same text as ADDRESS_TAG, so the meaning depends only on the parent. Under TBDN it carries a
	 * lock address, and under PersonInfo it carries the street address.
	 */
	private static final String LOCK_TBDN_ADDRESS_TAG = "Address";

	private static final String FIRMWARESIGNATURE = "FirmwareSignature";
	private static final String FIRMWARE = "Firmware";

	private static final String RELATIVE_TAG = "Relative";
	private static final String RELATIVES_TAG = "Relatives";

	private static final String TES_DATE = "Date";
	private static final String TES_MESSAGE_FROM = "From";
	private static final String TES_MESSAGE_SUBJECT = "Subject";
	private static final String TES_MESSAGE_BODY = "Body";
	private static final String TES_MESSAGE_GUID = "GUID";
	private static final String TES_MESSAGE_ISREAD = "IsRead";
	private static final String TES_MESSAGE_ATTACH_ID = "AttachmentId";
	private static final String TES_MESSAGE_ATTACH_TYPE = "AttachmentType";

	// Online Response
	private static final String ONLINE_ERASE_DATA = "EraseData";
	private static final String ONLINE_SEND_TIME = "SendTimeToOnline";
	private static final String ONLINE_MESSAGE_USER = "MessageToUser";
	/**
	 * Matched exactly as spelled, so inside MEOnlineLoginResponse it is a different element from
	 * ENABLE_LOG_MAIL, which only the MELoginResponse parser reads.
	 */
	private static final String ONLINE_ENABLE_MAIL = "EnabelLogMail";
	private static final String ONLINE_APP_VERSION = "ApplicationVersion";
	private static final String ONLINE_APP_URL = "ApplicationURL";
	private static final String ONLINE_AUTO_UPDATE = "AutoUpdate";
	// End Online Response

	/** Sender Info in Alarm Message */
	private static final String SENDER_ID = "SenderID";
	private static final String SENDER_IP = "SenderIP";
	private static final String SENDER_PORT = "SenderPort";
	private static final String TRAVEL_MODE = "TravelMode";

	/**
	 * The stream must hold gzip data. GZIPInputStream reads the gzip header while it is being
	 * constructed, so input that is not gzip fails here with an IOException before any XML is
	 * read.
	 */
	public SttXmlParser(InputStream stream) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(stream), "UTF-8"));
	}

	/**
	 * Same decoding as the stream constructor, but it wraps the whole array in a
	 * ByteArrayInputStream.
	 */
	public SttXmlParser(final byte[] bytes) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes)), "UTF-8"));
	}

	/**
	 * Only bytes 0 to length-1 are decompressed. This lets a buffer that is larger than the
	 * received payload be passed without copying it first.
	 */
	public SttXmlParser(final byte[] bytes, int length) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes, 0, length)), "UTF-8"));
	}

	/**
	 * For children in a fixed position. It moves to the next tag, requires it to be a start tag
	 * with this exact name, reads its text and then requires the matching end tag. parseError,
	 * parseLatestAlarmList, parseTeamList, parseTesList and parseUser depend on it to read or skip
	 * a leading child in order.
	 */
	public String nextTextTag(String tagName) throws IOException {
		nextTag();
		require(XmlPullParser.START_TAG, tagName);
		String s = readText();
		require(XmlPullParser.END_TAG, tagName);
		return s;
	}

	/**
	 * Builds an Alarm from an AlarmMessage element. Fields for children that are absent stay at
	 * the Alarm defaults, except for the two values set before the loop. Nested lists are handled
	 * by the shared sub-parsers, so a PersonInfo here goes through the same name-padding and lock
	 * rules as one from a data response.
	 */
	Alarm parseAlarmMessage() throws Exception {
		Alarm ret = new Alarm();
		// Every incoming alarm starts as "Unhandled". No child element overrides it, because the
		// loop has no Status branch.
		ret.status = "Unhandled";
		require(XmlPullParser.START_TAG, ALARM_MESSAGE_TAG);
		// The registration time comes from the local clock when parsing starts, not from any time
		// value in the message.
		ret.timeRegistered = CalendarUtil.getTime();

		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (ALARM_NR_TAG.equals(tagName)) {
				ret.alarmNr = readText();
			} else if (ALARM_CODE_TAG.equals(tagName)) {
				ret.alarmCode = readText();
			} else if (ALARM_TYPE_DESCRIPTION_TAG.equals(tagName)) {
				ret.description = readText();
			} else if (ALARM_MESSAGE.equals(tagName)) {
				ret.message = readText();
			} else if (SENDER_ID.equals(tagName)) {
				ret.senderId = readText();
			} else if (SENDER_IP.equals(tagName)) {
				ret.senderIpAddress = readText();
			} else if (SENDER_PORT.equals(tagName)) {
				ret.senderPort = readText();
			} else if (VOICE_ALARM_TAG.equals(tagName)) {
				// Lowercasing first makes "TRUE", "True" and "true" all enable voice alarm. Any
				// other text, including an empty one, gives false.
				ret.voiceAlarm = TRUE.equals(readText().toLowerCase());
			} else if (PERSON_INFO_TAG.equals(tagName)) {
				ret.consumer = parsePersonInfo();
			} else if (TESLIST_TAG.equals(tagName)) {
				// parseTesList may also replace the stored service catalogue if its Value is
				// SERVICELIST. Only the id and text of each item are copied into the alarm's
				// Service entries. The item's type, journal flag and subcategory are dropped here.
				Vector<TesListItem> list = parseTesList();
				ret.serviceList = new Vector<Service>(list.size());
				for (int idx = 0; idx < list.size(); ++idx) {
					Service s = new Service();
					TesListItem tli = list.elementAt(idx);
					s.id = tli.itemId;
					s.name = tli.itemText;
					ret.serviceList.addElement(s);
				}
			} else if (LATEST_ALARM_LIST_TAG.equals(tagName)) {
				ret.latestAlarms = parseLatestAlarmList();
			} else if (LATEST_VISIT_LIST_TAG.equals(tagName)) {
				ret.latestVisits = parseVisitList();
			} else if (NEXT_VISIT_LIST_TAG.equals(tagName)) {
				// Unlike the latest-visit branch, this gives display text built from the first
				// upcoming visit only, not a list of Visit objects.
				ret.nextVisitList = parseVisitListString();
			} else if (ALARM_CALLBACK_NUMBER.equals(tagName)) {
				String number = readText();
				/** Remove surrounding blanks in call back numbers * */
				number = number.trim();
				ret.callbackNumber = number;
			} else if (ALARM_IPACS.equals(tagName)) {
				// Boolean.parseBoolean ignores case and returns false for anything other than
				// "true", so a missing or malformed IPACS value means disabled.
				ret.IPACSenabled = Boolean.parseBoolean(readText());
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, ALARM_MESSAGE_TAG);
		return ret;
	}

	/**
	 * Reads the alarm number, code and status text that AlarmStatus carries. Unknown children are
	 * skipped, and missing ones leave the fields at their defaults.
	 */
	AlarmStatusMessage parseAlarmStatus() throws Exception {
		AlarmStatusMessage asm = new AlarmStatusMessage();
		require(XmlPullParser.START_TAG, ALARM_STATUS_TAG);

		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (ALARM_NR_TAG.equals(tagName)) {
				asm.alarmNo = readText();
			} else if (ALARM_CODE_TAG.equals(tagName)) {
				asm.alarmCode = readText();
			} else if (STATUS_TAG.equals(tagName)) {
				asm.status = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, ALARM_STATUS_TAG);
		return asm;
	}

	/**
	 * Must be called with the cursor already on the root start tag, because it reads getName
	 * without advancing first. It returns the object built for that root. KeepAlive and any
	 * unrecognised root both return null, so a caller cannot tell them apart by the result alone.
	 * Error roots are not handled here; parseError reads those.
	 */
	public Object parseData() throws Exception {
		Object ret = null;
		String tagName = getName();

		if (MELOGIN_RESPONSE_TAG.equals(tagName)) {
			ret = parseLoginResponse();
		} else if (ALARM_MESSAGE_TAG.equals(tagName)) {
			ret = parseAlarmMessage();
		} else if (ALARM_STATUS_TAG.equals(tagName)) {
			ret = parseAlarmStatus();
		} else if (KEEP_ALIVE_TAG.equals(tagName)) {
			// A keep-alive only confirms the connection and carries no payload. It is consumed so
			// the cursor ends on its end tag, but nothing is returned.
			parseKeepAlive();
		} else if (USER_INFORMATION_LIST_TAG.equals(tagName)) {
			ret = parseUserList();
		} else if (DATA_RESPONSE_TAG.equals(tagName)) {
			ret = parseDataResponse();
		} else if (MEONLINELOGIN_RESPONSE_TAG.equals(tagName)) {
			ret = parseOnlineLoginResponse();
		} else {
			skipTag();
		}
		return ret;
	}

	/**
	 * Collects one result per recognised child, in document order. The shape of the return value
	 * depends on the count: none gives null, exactly one gives that object itself (for example a
	 * Vector<Team> for a lone TeamList), and two or more give a Vector of the results. Callers
	 * therefore have to check the runtime type. PersonInfoList, Firmware and FirmwareSignature add
	 * nothing to the result because their data goes straight to storage.
	 */
	public Object parseDataResponse() throws Exception {
		require(XmlPullParser.START_TAG, DATA_RESPONSE_TAG);
		Vector<Object> all = new Vector<Object>();
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();

			if (TESLIST_TAG.equals(tagName)) {
				all.addElement(parseTesList());
			} else if (PERSON_INFO_LIST_TAG.equals(tagName)) {
				// Person records are streamed into PersonInfoStorage as they are read. Nothing is
				// added to the result, so a response holding only a PersonInfoList returns null.
				parsePersonInfoList();
			} else if (TEAM_LIST_TAG.equals(tagName)) {
				all.addElement(parseTeamList());
			} else if (PERSONNEL_SCHEDULE_TAG.equals(tagName)) {
				all.addElement(parsePersonnelSchedule());
			} else if (LOCK_TBDN_TAG.equals(tagName)) {
				all.addElement(parseTBDN());
			} else if (FIRMWARE.equals(tagName)) {
				EventLog.add("SttXmlParser: Firmware");
				// The delegate parser gets this same parser and reads from the current cursor. The
				// loop calls nextTag right after it, so the delegate has to consume the whole
				// Firmware element for the following siblings to line up.
				LockFirmwareXmlParser lfxp = new LockFirmwareXmlParser(new LockFirmwareRecordStoreStorage());
				lfxp.parse(this);
			} else if (FIRMWARESIGNATURE.equals(tagName)) {
				EventLog.add("SttXmlParser: Firmware Signature");
				LockFirmwareSignatureXmlParser lfsxp = new LockFirmwareSignatureXmlParser(new LockFirmwareRecordStoreStorage());
				lfsxp.parse(this);
			} else if (CUSTOMER_NOTE_LIST.equals(tagName)) {
				all.addElement(parseNoteList());
			} else if (PERFORM_RELAY_TAG.equals(tagName)) {
				all.addElement(parsePerformerRelay());
			} else if (LOCK_INFO_TAG.equals(tagName)) {
				all.addElement(parseLock());
			} else if (PERSON_INFO_TAG.equals(tagName)) {
				all.addElement(parsePersonInfo());
			} else if (TES_MESSAGE_LIST.equals(tagName)) {
				all.addElement(parseTesMessageList());
			} else if (ATTACHMENT_TAG.equals(tagName)) {
				all.addElement(parseAttachment());
			} else {
				skipTag();
			}
		}
		Object ret = null;
		require(XmlPullParser.END_TAG, DATA_RESPONSE_TAG);
		if (all.size() == 0) {
			ret = null;
		} else if (all.size() == 1) {
			ret = all.elementAt(0);
		} else {
			ret = all;
		}

		return ret;
	}

	/**
	 * Treats every child as a message. pareTesMessage requires a start tag named exactly
	 * "Message", so any other child element under MessageList stops the parse with the require
	 * failure.
	 */
	Vector<TesMessage> parseTesMessageList() throws Exception {

		Vector<TesMessage> tesList = new Vector<TesMessage>();

		require(XmlPullParser.START_TAG, TES_MESSAGE_LIST);

		while (nextTag() == XmlPullParser.START_TAG) {
			tesList.add(pareTesMessage());
		}
		require(XmlPullParser.END_TAG, TES_MESSAGE_LIST);

		return tesList;
	}

	/**
	 * Builds one TesMessage. Date is kept as raw text rather than parsed, and missing children
	 * leave the TesMessage defaults.
	 */
	TesMessage pareTesMessage() throws Exception {
		TesMessage tesMsg = new TesMessage();
		require(XmlPullParser.START_TAG, "Message");
		String tagName = null;

		while (nextTag() == XmlPullParser.START_TAG) {
			tagName = getName();
			if (TES_DATE.equals(tagName)) {
				tesMsg.date = readText();
			} else if (TES_MESSAGE_FROM.equals(tagName)) {
				tesMsg.from = readText();
			} else if (TES_MESSAGE_SUBJECT.equals(tagName)) {
				tesMsg.subject = readText();
			} else if (TES_MESSAGE_BODY.equals(tagName)) {
				tesMsg.body = readText();
			} else if (TES_MESSAGE_GUID.equals(tagName)) {
				tesMsg.GUID = readText();
			} else if (TES_MESSAGE_ISREAD.equals(tagName)) {
				String s = readText();
				tesMsg.isRead = Boolean.parseBoolean(s);
			} else if (TES_MESSAGE_ATTACH_ID.equals(tagName)) {
				String s = readText();
				// An empty AttachmentId becomes -1, meaning no attachment. Non-empty text that is
				// not a number throws NumberFormatException out of the whole message list.
				tesMsg.attachmentId = s.isEmpty() ? -1 : Integer.parseInt(s);
			} else if (TES_MESSAGE_ATTACH_TYPE.equals(tagName)) {
				tesMsg.attachmentType = readText();
			} else {
				skipTag();
			}
		}

		require(XmlPullParser.END_TAG, "Message");

		return tesMsg;
	}

	/**
	 * The children must come in exactly this order: MessageID, DateTime, Status. The first two
	 * values are read and discarded, and only the status text is returned.
	 */
	public String parseError() throws Exception {
		String status;

		require(XmlPullParser.START_TAG, ERROR_TAG);
		nextTextTag(MESSAGE_ID_TAG);
		nextTextTag(DATE_TIME_TAG);
		status = nextTextTag(STATUS_TAG);
		// A single nextTag must land on the Error end tag. Any extra element after Status makes
		// the closing require fail instead of being skipped.
		nextTag();
		require(XmlPullParser.END_TAG, ERROR_TAG);
		return status;
	}

	/**
	 * Expects KeepAlive to be empty. One nextTag must reach its end tag, so a child element would
	 * make the second require fail.
	 */
	void parseKeepAlive() throws Exception {
		require(XmlPullParser.START_TAG, KEEP_ALIVE_TAG);
		nextTag();
		require(XmlPullParser.END_TAG, KEEP_ALIVE_TAG);
	}

	/**
	 * Reads one past alarm. DateTime goes through CalendarUtil.parseDate, and Personnel is parsed
	 * as a nested element.
	 */
	LatestAlarm parseLatestAlarm() throws Exception {
		LatestAlarm ret = new LatestAlarm();

		require(XmlPullParser.START_TAG, LATEST_ALARM_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();

			if (DATE_TIME_TAG.equals(tagName)) {
				ret.dateTime = CalendarUtil.parseDate(readText());
			} else if (ALARM_TYPE_TAG.equals(tagName)) {
				ret.alarmType = readText();
			} else if (ALARM_REASON_TAG.equals(tagName)) {
				ret.alarmReason = readText();
			} else if (ACTION_TAG.equals(tagName)) {
				// The actions vector is created on the first Action only, so an alarm without
				// actions keeps actions as null rather than an empty vector. Each further Action
				// is appended in document order.
				if (ret.actions == null) {
					ret.actions = new Vector<String>();
				}
				ret.actions.addElement(readText());
			} else if (PERSONNEL_TAG.equals(getName())) {
				ret.personnel = parsePersonnel();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, LATEST_ALARM_TAG);
		return ret;
	}

	/**
	 * Gathers the LatestAlarm entries of an alarm's history into a vector.
	 */
	Vector<LatestAlarm> parseLatestAlarmList() throws Exception {
		Vector<LatestAlarm> lalist = new Vector<LatestAlarm>();
		require(XmlPullParser.START_TAG, LATEST_ALARM_LIST_TAG);
		// The list must open with an AlarmCode child. Its value is read and thrown away before the
		// entries are collected.
		nextTextTag(ALARM_CODE_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			lalist.addElement(parseLatestAlarm());
		}
		require(XmlPullParser.END_TAG, LATEST_ALARM_LIST_TAG);
		return lalist;
	}

	/**
	 * Reads the settings the server sends after an MELoginResponse login into a LoginResponse
	 * object.
	 */
	LoginResponse parseLoginResponse() throws Exception {
		LoginResponse loginResponse = new LoginResponse();
		// The defaults come first, so a response with no Status element reads as "BadCredentials".
		// Likewise, the incoming-call timeout stays at 100 unless a valid number replaces it.
		loginResponse.status = "BadCredentials";
		loginResponse.incomingCallTimeout = 100;
		require(XmlPullParser.START_TAG, MELOGIN_RESPONSE_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();

			if (STATUS_TAG.equals(tagName)) {
				loginResponse.status = readText();
			} else if (PROTOCOL_VERSION_TAG.equals(tagName)) {
				// ProtocolVersion is consumed so the cursor moves past it, but its value is not
				// kept.
				readText();
			} else if (INCOMING_CALL_TIMEOUT_SECS_TAG.equals(tagName)) {
				// Non-numeric text is caught here and leaves the field at its previous value: 100
				// for this one, and the LoginResponse default for the other timeouts and counts in
				// this chain.
				try {
					loginResponse.incomingCallTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (MONITOR_REMINDER_TIMEOUT_TAG.equals(tagName)) {
				try {
					loginResponse.monitorReminderTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (APPLICATION_TAG.equals(tagName)) {
				loginResponse.application = readText();
			} else if (PERSONNEL_ID_TAG.equals(tagName)) {
				loginResponse.personnelId = readText();
			} else if (KEYLOCK_TIMEOUT_TAG.equals(tagName)) {
				try {
					loginResponse.keyLockTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (REQUEST_TIMEOUT_TAG.equals(tagName)) {
				try {
					loginResponse.requestTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (REQUEST_MAX_RETRY_COUNT_TAG.equals(tagName)) {
				try {
					loginResponse.requestMaxRetryCount = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (TIME_TO_STORE_FINISHED_VISITS_TAG.equals(tagName)) {
				try {
					loginResponse.timeToStoreFinishedVisits = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (KEEP_ALIVE_TIMEOUT_TAG.equals(tagName)) {
				try {
					loginResponse.keepAliveTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
				}
			} else if (CALL_FINISHED_CONFIRMATION_ENABLED_TAG.equals(tagName)) {
				try {
					loginResponse.callFinishedConfirmationEnabled = Boolean.parseBoolean(readText());
				} catch (Exception e) {
				}
			} else if (AUTO_RESTART_ENABLED_TAG.equals(tagName)) {
				try {
					loginResponse.autoRestartEnabled = Boolean.parseBoolean(readText());
				} catch (Exception e) {
				}
			} else if (REQUIRED_APP_VER_TAG.equals(tagName)) {
				loginResponse.requiredAppVersion = readText();
			} else if (REQUIRED_APP_URL_TAG.equals(tagName)) {
				loginResponse.requiredAppUrl = readText();
			} else if (BEEP_VOICE_ALARM_TAG.equals(tagName)) {
				// From here on the integer fields (beep counts, button mode, notes mode, access
				// rights) are parsed without a catch. Non-numeric text in any of them throws
				// NumberFormatException out of parseLoginResponse.
				loginResponse.NumberOfBeepVoiceAlarm = Integer.parseInt(readText());
			} else if (BEEP_TECHNICAL_ALARM_TAG.equals(tagName)) {
				loginResponse.NumberOfBeepTechnicalAlarm = Integer.parseInt(readText());
			} else if (LOCK_SUPPORT_ENABLED.equals(tagName)) {
				loginResponse.isLockSupportEnabled = Boolean.parseBoolean(readText());
			} else if (ALARM_REJECT_BUTTON_ENABLED.equals(tagName)) {
				loginResponse.alarmRejectButtonEnabled = Boolean.parseBoolean(readText());
			} else if (LOCK_MESSAGE_ENABLED.equals(tagName)) {
				loginResponse.lockMessageEnabled = Boolean.parseBoolean(readText());
			} else if (VISIT_EXPECTED_END_TIME.equals(tagName)) {
				loginResponse.expectedEndTime = Boolean.parseBoolean(readText());
			} else if (ENABLE_CONNECTION_ALERT.equals(tagName)) {
				loginResponse.enableConnectionAlert = Boolean.parseBoolean(readText());
			} else if (PIN_CODE_ENABLED.equals(tagName)) {
				loginResponse.pinCodeEnabled = Boolean.parseBoolean(readText());
			} else if (ENABLE_LOG_MAIL.equals(tagName)) {
				loginResponse.enableLogMail = Boolean.parseBoolean(readText());
			} else if (ALARM_CHANGE_SIGNAL.equals(tagName)) {
				loginResponse.changeAlarmSignal = Boolean.parseBoolean(readText());
			} else if (START_VISIT_BUTTON_MODE.equals(tagName)) {
				loginResponse.visitStartClickMode = Integer.parseInt(readText());
			} else if (SHOW_ADDRESS_IN_MAP.equals(tagName)) {
				loginResponse.showAddressInMap = Boolean.parseBoolean(readText());
			} else if (SIGN_ALARM_RFID.equals(tagName)) {
				loginResponse.enableAlarmRFID = Boolean.parseBoolean(readText());
			} else if (USE_NOTES.equals(tagName)) {
				loginResponse.useNotesMode = Integer.parseInt(readText());
			} else if (ENABLE_EXCEPTION_DISCRIPTION.equals(tagName)) {
				loginResponse.enableExceptionNotes = Boolean.parseBoolean(readText());
			} else if (ENABLE_SHARED_VISIT.equals(tagName)) {
				loginResponse.enableSharedVisit = Boolean.parseBoolean(readText());
			} else if (ACESS_RIGHTS.equals(tagName)) {
				loginResponse.accessRights = Integer.parseInt(readText());
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, MELOGIN_RESPONSE_TAG);
		return loginResponse;
	}

	/**
	 * Lets PersonInfoStorage pull person records one at a time from the live cursor instead of
	 * getting a list. The whole PersonInfoList never has to be held in memory.
	 */
	public static class PersonInfoStream {
		SttXmlParser parser;

		public PersonInfoStream(SttXmlParser p) {
			parser = p;
		}

		/**
		 * Returns null once the next tag is not a start tag, which normally means the
		 * PersonInfoList end tag. The cursor is then left there, and that is the only way the
		 * closing require in parsePersonInfoList succeeds. A consumer that stops before null
		 * leaves the cursor inside the list.
		 */
		public ServiceConsumer getNextPersonInfo() throws IOException {
			if (parser.nextTag() == XmlPullParser.START_TAG) {
				return parser.parsePersonInfo();
			}
			return null;
		}

	}

	/**
	 * Fills a ServiceConsumer from a PersonInfo element. This is shared by alarm messages,
	 * schedule visits, data responses and the streamed person list.
	 */
	ServiceConsumer parsePersonInfo() throws IOException {
		ServiceConsumer ret = new ServiceConsumer();

		require(XmlPullParser.START_TAG, PERSON_INFO_TAG);
		// mainLock false with mainLockValue -1 means no lock apart from gates was found. These
		// values stand unless the Locks branch below finds one.
		ret.mainLock = false;
		ret.mainLockValue = -1;
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();

			if (FIRST_NAME_TAG.equals(tagName)) {
				ret.firstName = readText();
				// Blank or missing names become a single space, so later display and storage code
				// always gets a non-empty first and last name.
				if (ret.firstName == null || ret.firstName.isEmpty())
					ret.firstName = " "; //to ensure, it's not empty
			} else if (LAST_NAME_TAG.equals(tagName)) {
				ret.lastName = readText();
				if (ret.lastName == null || ret.lastName.isEmpty())
					ret.lastName = " "; //to ensure, it's not empty

			} else if (ADDRESS_TAG.equals(tagName)) {
				ret.address = readText();
			} else if (ZIP_CODE_TAG.equals(tagName)) {
				ret.zipCode = readText();
			} else if (CITY_TAG.equals(tagName)) {
				ret.city = readText();
			} else if (DOOR_CODE_TAG.equals(tagName)) {
				ret.doorCode = readText();
			} else if (KEY_INFO_TAG.equals(tagName)) {
				ret.keyInfo = readText();
			} else if (PHONE_NO_TAG.equals(tagName)) {
				ret.phoneNo = readText();
			} else if (LOCKS_TAG.equals(tagName)) {
				// parseLocks returns null on an IOException, which the null check allows for. Only
				// the first lock that Gate.isGate rejects is used. For example, with a gate lock
				// followed by a door lock whose BattStatus is "OK", mainLock becomes true and
				// mainLockValue becomes 1.
				ret.locks = parseLocks();
				if (ret.locks != null && ret.locks.size() > 0) {
					for (int i = 0; i < ret.locks.size(); i++) {
						if (!Gate.isGate(ret.locks.elementAt(i))) {
							ret.mainLock = true;
							ret.mainLockValue = ret.locks.elementAt(i).batteryHealth;
							break;
						}
					}
				}
			} else if (HEALTH_INFORMATION_TAG.equals(tagName)) {
				ret.importantNotes = readText();
			} else if (ROUTE_DESCRIPTION_TAG.equals(tagName)) {
				ret.routeDescription = readText();
			} else if ("RFID".equals(tagName)) {
				ret.rfid = readText();
			} else if ("RFIDSecond".equals(tagName)) {
				String rfidSecond = readText();
				Log.debug("RFIDSecond : " + rfidSecond + " Person: " + ret.firstName + " " + ret.lastName);
				ret.rfidSecond = rfidSecond;
			} else if (PERSON_KEY_TAG.equals(tagName)) {
				parsePersonKey(ret);
			} else if (HAS_PHONIRO_LOCK_TAG.equals(tagName)) {
				ret.hasPhoniroLock = Boolean.parseBoolean(readText());
			} else if (RELATIVES_TAG.equals(tagName)) {
				ret.relatives = parseRelatives();
			} else if (HAS_NOTES.equals(tagName)) {
				ret.hasNotes = Boolean.parseBoolean(readText());
			} else if (HAS_RELAY.equals(tagName)) {
				ret.hasRelay = Boolean.parseBoolean(readText());
			} else if (SHOW_ALL_SERVICES.equals(tagName)) {
				ret.showAllServices = Integer.parseInt(readText());
			} else if (GRANTED_SERVICES.equals(tagName)) {
				ret.grantedServicesId = parseGrantedServiceIDs();
			} else if (INACTIVE_TAG.equals(tagName)) {
				// Empty text leaves isInactive unchanged. Any non-empty value other than exactly
				// "true" sets it to false.
				String isInAct = readText();
				if (isInAct != null && !isInAct.isEmpty())
					ret.isInactive = isInAct.equals("true");
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, PERSON_INFO_TAG);
		return ret;
	}

	/**
	 * Parse granted service list
	 * 
	 * @return Vector<String>
	 */
	Vector<String> parseGrantedServiceIDs() {
		// Returns the ID values in document order and skips empty ones. Any child other than ID is
		// logged and skipped. An IOException is logged and turns the whole result into null rather
		// than a partial list.
		Vector<String> ret = null;
		try {
			ret = new Vector<String>();
			require(XmlPullParser.START_TAG, GRANTED_SERVICES);
			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();
				if (ID_TAG.equals(tagName)) {
					String grantedServiceID = readText();
					if (!TextUtils.isEmpty(grantedServiceID)) {
						ret.add(grantedServiceID);
					}
				} else {
					EventLog.add("Skipping: " + tagName);
					skipTag();
				}
			}
			require(XmlPullParser.END_TAG, GRANTED_SERVICES);
		} catch (IOException ioe) {
			EventLog.add("parseGrantedServiceIDs()" + ioe.getMessage());
			ret = null;
		}
		return ret;
	}

	/**
	 * Parse Locks List Serializes all the locks and returns in Vector
	 * 
	 * @return A Vector List <LockInfo>
	 */
	Vector<LockInfo> parseLocks() {
		// Collects each LockInfo child through parseLock. Locks that parseLock rejects (it returns
		// null) are left out instead of failing the list. On an IOException the method logs and
		// returns null, which the caller in parsePersonInfo checks for.
		Vector<LockInfo> ret = null;
		try {
			ret = new Vector<LockInfo>();
			require(XmlPullParser.START_TAG, LOCKS_TAG);
			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();
				if (LOCK_INFO_TAG.equals(tagName)) {
					LockInfo lockInfo = parseLock();
					// parseLock returns null when any unexpected exception happens after its
					// opening tag, so one malformed lock only drops that lock.
					if (lockInfo != null) {
						ret.add(lockInfo);
					}
				} else {
					EventLog.add("Skipping: " + tagName);
					skipTag();
				}
			}
			require(XmlPullParser.END_TAG, LOCKS_TAG);
		} catch (IOException ioe) {
			EventLog.add("parseLocks()");
			ioe.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Parse Single Lock information into single Object
	 * 
	 * @return LockInfo
	 */
	LockInfo parseLock() throws IOException {
		// This require is outside the try, so a wrong start tag throws to the caller. Everything
		// after it is caught and turns the result into null. Each numeric field has its own catch
		// that logs and keeps the default, so bad values there do not discard the lock.
		require(XmlPullParser.START_TAG, LOCK_INFO_TAG);
		LockInfo ret = null;
		try {
			// Used for the TBDN ValidFrom and ValidUntil texts, which must be 14 digits in the
			// yyyyMMddHHmmss layout. A value that does not parse is logged and leaves the date
			// unset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			ret = new LockInfo();
			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();

				if (LOCK_DEVICE_NAME_TAG.equals(tagName)) {
					ret.deviceName = readText();
				} else if (LOCK_BT_ADDRESS_TAG.equals(tagName)) {
					// Inserts a colon after every two characters and then drops the trailing one.
					// For example, "001122AABBCC" becomes "00:11:22:AA:BB:CC". Empty text is
					// kept as an empty address.
					ret.address = readText().replaceAll("(..)", "$1:");
					if (ret.address.length() > 0)
						ret.address = ret.address.substring(0, ret.address.length() - 1);
				} else if (SERIAL_NUMBER.equals(tagName)) {
					ret.serialNumber = readText();
				} else if (LOCK_DEVICE_TYPE_TAG.equals(tagName)) {
					String deviceType = null;
					try {
						deviceType = readText();
						ret.legacyDeviceType = Integer.parseInt(deviceType);
					} catch (Exception ex) {
						EventLog.add("LockInfo: No deviceType specified: " + deviceType);
					}
				} else if (LOCK_TBDN_TAG.equals(tagName)) {
					// The nested TBDN block inside LockInfo is read inline. Its key stays as text
					// here, while the standalone parseTBDN decodes the key to bytes.
					require(XmlPullParser.START_TAG, LOCK_TBDN_TAG);
					while (nextTag() == XmlPullParser.START_TAG) {
						tagName = getName();

						if (LOCK_TBDN_K_TAG.equals(tagName)) {
							ret.key = readText();
						} else if (LOCK_TBDN_VALIDFROM_TAG.equals(tagName)) {
							String validFrom = readText();
							try {
								ret.validFrom = sdf.parse(validFrom);
							} catch (Exception e) {
								EventLog.add("LockInfo: Could not parse ValidFrom: " + validFrom);
							}
						} else if (LOCK_TBDN_VALIDUNTIL_TAG.equals(tagName)) {
							String validUntil = readText();
							try {
								ret.validUntil = sdf.parse(validUntil);
							} catch (Exception e) {
								EventLog.add("LockInfo: Could not parse ValidUntil: " + validUntil);
							}
						} else if (LOCK_TBDN_ADDRESS_TAG.equals(tagName)) {
							// The same colon formatting as DeviceAddress is applied to this
							// Address. Whichever of the two appears later in the document decides
							// ret.address.
							ret.address = readText().replaceAll("(..)", "$1:");
							if (ret.address.length() > 0)
								ret.address = ret.address.substring(0, ret.address.length() - 1);
						} else {
							skipTag();
						}
					}

					require(XmlPullParser.END_TAG, LOCK_TBDN_TAG);
				} else if (FIRMWARE_VERSION_TAG.equals(tagName)) {
					parseFirmwareVersion(ret);
				} else if (LOCK_BATTERY_HEALTH.equals(tagName)) {
					String battStatus = null;
					try {
						battStatus = readText();
						// "OK" maps to 1 and any other non-empty status maps to 0. An empty status
						// keeps the LockInfo default, and parsePersonInfo copies the result into
						// mainLockValue.
						if (battStatus != null && !TextUtils.isEmpty(battStatus)) {
							if (battStatus.equals("OK")) {
								ret.batteryHealth = 1;
							} else {
								ret.batteryHealth = 0;
							}
						}
					} catch (Exception e) {
						EventLog.add("LockInfo: No batteryhealth specified: " + battStatus);
					}

				} else if (LOCK_BATTERY_LEVEL.equals(tagName)) {
					String lowLevel = null;
					try {
						lowLevel = readText();
						ret.batteryLevel = Integer.parseInt(lowLevel);
					} catch (Exception e) {
						EventLog.add("LockInfo: No batteryLevel specified: " + lowLevel);
					}
				} else if (DESCRIPTION_TAG.equals(tagName)) {
					ret.description = readText();
				}

				else if (LOCK_HOLD_TIME.equals(tagName)) {
					String holdTime = null;
					try {
						holdTime = readText();
						ret.lockHoldTime = Integer.parseInt(holdTime);
					} catch (Exception e) {
						EventLog.add("LockInfo: lockHoldTime: " + holdTime);
					}

				} else if (LOCK_INSTALLATION_TYPE.equals(tagName)) {
					String instType = null;
					try {
						instType = readText();
						ret.installationType = Integer.parseInt(instType);
					} catch (Exception e) {
						EventLog.add("LockInfo: Could not parse InstallationType: " + instType);
					}
				} else {
					skipTag();
				}
			}
			// This runs only after all children are read, so the derived device type sees every
			// field no matter which order the elements came in.
			ret.reparseDeviceType();
			require(XmlPullParser.END_TAG, LOCK_INFO_TAG);
		} catch (NumberFormatException nfe) {
			ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Builds a standalone TBDN from a data response. Children that are absent are passed to the
	 * constructor as null.
	 */
	private TBDN parseTBDN() throws IOException {
		EventLog.add("Parsing TBDN");
		Date validFrom = null;
		Date validUntil = null;
		String address = null;
		byte[] key = null;
		require(XmlPullParser.START_TAG, LOCK_TBDN_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (LOCK_TBDN_K_TAG.equals(tagName)) {
				// The key text is Base64-decoded into raw bytes.
				key = Base64.decode(readText());
			} else if (LOCK_TBDN_VALIDFROM_TAG.equals(tagName)) {
				validFrom = (CalendarUtil.parseDate(readText()));
			} else if (LOCK_TBDN_VALIDUNTIL_TAG.equals(tagName)) {
				validUntil = (CalendarUtil.parseDate(readText()));
			} else if (LOCK_TBDN_ADDRESS_TAG.equals(tagName)) {
				address = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, LOCK_TBDN_TAG);

		// Unlike the TBDN block in parseLock, the address is passed on exactly as received,
		// without colons inserted, and the dates go through CalendarUtil.parseDate.
		return new TBDN(validFrom, validUntil, address, key);
	}

	/**
	 * Parse Firmware Version from Response
	 * 
	 * @param ret
	 *            LockInfo
	 */
	void parseFirmwareVersion(LockInfo ret) throws IOException {
		// Defaults of "" mean a FirmwareVersion element without Installed or Recommended gives
		// empty strings rather than null. Both fields are set even when the element is empty.
		String installed = "", recommended = "";

		require(XmlPullParser.START_TAG, FIRMWARE_VERSION_TAG);

		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (INSTALLED_TAG.equals(tagName)) {
				installed = readText();
			} else if (RECOMMENDED_TAG.equals(tagName)) {
				recommended = readText();
			} else {
				skipTag();
			}
		}
		ret.recommendedVersion = recommended;
		ret.installedVersion = installed;

		require(XmlPullParser.END_TAG, FIRMWARE_VERSION_TAG);
	}

	/**
	 * Person records are handed to storage through PersonInfoStream instead of being returned. The
	 * log line and the closing require only run after insertPersonInfo has finished reading the
	 * stream.
	 */
	void parsePersonInfoList() throws IOException {
		require(XmlPullParser.START_TAG, PERSON_INFO_LIST_TAG);
		PersonInfoStorage PIS = new PersonInfoStorage(ApplicationState.getContext());
		PersonInfoStream PQS = new PersonInfoStream(this);
		PIS.insertPersonInfo(PQS);
		EventLog.add("enter parsePersonInfoList end");
		require(XmlPullParser.END_TAG, PERSON_INFO_LIST_TAG);
	}

	/**
	 * Fills the SSN and the server id into the given consumer. AlarmCode and KeyType are read only
	 * to move past them.
	 */
	void parsePersonKey(ServiceConsumer ret) throws IOException {
		require(XmlPullParser.START_TAG, PERSON_KEY_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (ALARM_CODE_TAG.equals(tagName)) {
				readText();
			} else if (SSN_TAG.equals(tagName)) {
				ret.ssn = readText();
			} else if (KEY_TYPE_TAG.equals(tagName)) {
				readText();
			} else if (ID_TAG.equals(tagName)) {
				ret.serverId = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, PERSON_KEY_TAG);
	}

	/**
	 * Reads first name, last name and the MobilPhone value into a new Personnel object.
	 */
	Personnel parsePersonnel() throws IOException {
		Personnel personnel = new Personnel();

		require(XmlPullParser.START_TAG, PERSONNEL_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (FIRST_NAME_TAG.equals(tagName)) {
				personnel.firstName = readText();
			} else if (LAST_NAME_TAG.equals(tagName)) {
				personnel.lastName = readText();
			} else if (MOBILE_PHONE_TAG.equals(tagName)) {
				personnel.phoneNumber = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, PERSONNEL_TAG);
		return personnel;
	}

	/**
	 * Parses one person's schedule, saves all of its visits to VisitStorage, and returns them.
	 */
	Vector<PersonnelActivity> parsePersonnelSchedule() throws IOException {
		Vector<PersonnelActivity> schedule = new Vector<PersonnelActivity>();

		require(XmlPullParser.START_TAG, PERSONNEL_SCHEDULE_TAG);
		// The first child must be the Personnel element. nextTag moves onto it, and parsePersonnel
		// then requires it. The single Personnel object is then attached to every visit in this
		// schedule.
		nextTag();
		Personnel personnel = parsePersonnel();
		Visit visit;
		Vector<Visit> visitList = new Vector<Visit>();
		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (SCHEDULE_VISIT_TAG.equals(tagName)) {
				visit = parseScheduleVisit();
				visit.personnel = personnel;
				visitList.add(visit);
				schedule.addElement(visit);
			} else if (PERSONNEL_ACTIVITY.equals(tagName)) {
				visit = parsePersonnelActivity();
				visit.personnel = personnel;
				visitList.add(visit);
				schedule.addElement(visit);
			} else {
				skipTag();
			}
		}

		// The visits are saved only after the loop has read all of them. A parse failure earlier
		// in the schedule therefore stores nothing. visitList and the returned vector hold the
		// same Visit objects.
		vs.storeVisitList(visitList);
		require(XmlPullParser.END_TAG, PERSONNEL_SCHEDULE_TAG);
		return schedule;
	}

	/**
	 * Reads a non-visit activity into a Visit object.
	 */
	Visit parsePersonnelActivity() throws IOException {
		Visit a = new Visit();

		require(XmlPullParser.START_TAG, PERSONNEL_ACTIVITY);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (ACTIVITY_NAME.equals(tagName)) {
				a.name = readText();
			} else if (DESCRIPTION_TAG.equals(tagName)) {
				a.description = readText();
			} else if (START_DATE_TIME_TAG.equals(tagName)) {
				a.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(tagName)) {
				try {
					a.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
					a.expectedDuration = 0;
				}
			} else if (TRAVEL_MODE.equals(tagName)) {
				a.travelMode = readText();
			} else if (PERSONAL_ACTIVITY_ID.equals(tagName)) {
				a.serverId = readText();
			} else if (PERSONAL_INSTANCE_ID.equals(tagName)) {
				a.instanceID = readText();
			} else if (INFO_TAG.equals(tagName)) {
				// Only the exact text "true" marks the activity as information-only. Any other
				// text, including "True", gives false.
				String info = readText();
				a.isInfo = info.equals(TRUE);
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, PERSONNEL_ACTIVITY);
		return a;
	}

	/**
	 * Reads one planned visit into a Visit object. Missing children leave the Visit defaults, and
	 * unknown ones are skipped.
	 */
	Visit parseScheduleVisit() throws IOException {
		Visit v = new Visit();

		require(XmlPullParser.START_TAG, SCHEDULE_VISIT_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (PERSON_INFO_TAG.equals(tagName)) {
				v.consumer = parsePersonInfo();
			} else if (VISIT_NAME_TAG.equals(tagName)) {
				v.name = readText();
			} else if (VISIT_ID.equals(tagName)) {
				v.serverId = readText();
			} else if (DESCRIPTION_TAG.equals(tagName)) {
				v.description = readText();
			} else if (START_DATE_TIME_TAG.equals(tagName)) {
				v.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(tagName)) {
				try {
					v.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException nfe) {
					v.expectedDuration = 0;
				}
			} else if (NOTE_TAG.equals(tagName)) {
				v.specialNotesVisit = readText();
			} else if (NEXT_PLANNED_VISIT_TAG.equals(tagName)) {
				// A failure while building the next-visit text is printed and ignored, and the
				// visit is still returned with nextPlannedVisitDescription left unset.
				try {
					v.nextPlannedVisitDescription = parseNextPlannedVisit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (COWORKER_TAG.equals(tagName)) {
				// This inline CoWorker reader mirrors parseCoWorker but fills the Visit's coworker
				// fields. The description is built from the time, two spaces and then the
				// Personnel text, so it only starts with the time when DateTime comes before
				// Personnel.
				v.CoWorkerExist = "1";
				String test = "";

				require(XmlPullParser.START_TAG, COWORKER_TAG);
				while (nextTag() == XmlPullParser.START_TAG) {
					tagName = getName();
					if (DATE_TIME_TAG.equals(tagName)) {
						Date date = CalendarUtil.parseDate(readText());
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
						test += sdf.format(date) + "  ";
						v.CoWorkerTime = sdf.format(date).toString();
					} else if (PERSONNEL_TAG.equals(tagName)) {
						test += readText();
						v.CoWorkerVisitDescription = test;
					} else if (PERSONNEL_PHONE_TAG.equals(tagName)) {
						v.CoWorkerVisitPhone = readText();
					} else {
						skipTag();
					}
				}
				require(XmlPullParser.END_TAG, COWORKER_TAG);
			} else if (SERVICE_LIST_TAG.equals(tagName)) {
				v.plannedServices = parseServiceList();
			} else if (TRAVEL_MODE.equals(tagName)) {
				v.travelMode = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, SCHEDULE_VISIT_TAG);
		return v;
	}

	/**
	 * Builds display text for the next planned visit. A date that is today becomes "HH:mm"
	 * followed by a tab, and any other date becomes "dd/MM HH:mm" in the default locale followed
	 * by a tab. VisitName adds its text and a newline, and Personnel text is added as is. For
	 * example, DateTime today at 14:05, VisitName V and Personnel P give "14:05\tV\nP".
	 */
	private String parseNextPlannedVisit() throws Exception {
		String description = "";
		require(XmlPullParser.START_TAG, NEXT_PLANNED_VISIT_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (DATE_TIME_TAG.equals(tagName)) {
				Date nextDate = CalendarUtil.parseDate(readText());
				if (CalendarUtil.isToday(nextDate)) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
					description += sdf.format(nextDate) + "\t";
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
					description += sdf.format(nextDate) + "\t";
				}
			} else if (VISIT_NAME_TAG.equals(tagName)) {
				description += readText() + "\n";
			} else if (PERSONNEL_TAG.equals(tagName)) {
				description += readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, NEXT_PLANNED_VISIT_TAG);
		return description;
	}

	/**
	 * Formats a CoWorker element as display text, one value per line. The time is followed by a
	 * tab and a newline, and the personnel and phone values are each followed by a newline.
	 * DateTime 08:30, Personnel N and Phone T give "08:30\t\nN\nT\n".
	 */
	public String parseCoWorkerVisit() throws Exception {
		String description = "";
		require(XmlPullParser.START_TAG, COWORKER_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (DATE_TIME_TAG.equals(tagName)) {
				Date date = CalendarUtil.parseDate(readText());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				description += sdf.format(date) + "\t\n";
			} else if (PERSONNEL_TAG.equals(tagName)) {
				description += readText() + "\n";
			} else if (PERSONNEL_PHONE_TAG.equals(tagName)) {
				description += readText() + "\n";
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, COWORKER_TAG);
		return description;
	}

	/**
	 * Like the inline reader in parseScheduleVisit, but returns a CoWorker. Its name only includes
	 * the "HH:mm" time and two spaces when DateTime comes before Personnel. With several DateTime
	 * children, time keeps the last one.
	 */
	CoWorker parseCoWorker() throws IOException {
		require(XmlPullParser.START_TAG, COWORKER_TAG);
		CoWorker c = new CoWorker();
		String test = "";
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (DATE_TIME_TAG.equals(tagName)) {
				Date date = CalendarUtil.parseDate(readText());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				test += sdf.format(date) + "  ";
				c.time = sdf.format(date).toString();
			} else if (PERSONNEL_TAG.equals(tagName)) {
				test += readText();
				c.name = test;
			} else if (PERSONNEL_PHONE_TAG.equals(tagName)) {
				c.phone = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, COWORKER_TAG);
		return c;
	}

	/**
	 * The Action element's own text becomes the Service name. No id, type or other fields are set.
	 */
	Service parseAction() throws IOException {
		require(XmlPullParser.START_TAG, ACTION_TAG);
		Service s = new Service();
		s.name = readText();
		require(XmlPullParser.END_TAG, ACTION_TAG);
		return s;
	}

	/**
	 * Reads one Service from a ServiceList. The AutoJournal text becomes the boolean serviceType,
	 * so only "true" in any letter case sets it.
	 */
	Service parseService() throws IOException {
		Service s = new Service();
		require(XmlPullParser.START_TAG, SERVICE_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (TYPE_TAG.equals(tagName)) {
				s.type = readText();
			} else if (SERVICE_ID_TAG.equals(tagName)) {
				s.id = readText();
			} else if (SERVICE_NAME_TAG.equals(tagName)) {
				s.name = readText();
			} else if (AUTO_JOURNAL_TAG.equals(tagName)) {
				s.serviceType = Boolean.parseBoolean(readText());
			} else if (SUB_TYPE.equals(tagName)) {
				s.subCategory = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, SERVICE_TAG);
		return s;
	}

	/**
	 * Reads every child as a Service. A child that is not named Service makes the require in
	 * parseService fail.
	 */
	ArrayList<Service> parseServiceList() throws IOException {
		ArrayList<Service> serviceList = new ArrayList<Service>();

		require(XmlPullParser.START_TAG, SERVICE_LIST_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			serviceList.add(parseService());
		}
		require(XmlPullParser.END_TAG, SERVICE_LIST_TAG);
		return serviceList;
	}

	/**
	 * Reads every child as an Action. A child that is not named Action makes the require in
	 * parseAction fail.
	 */
	ArrayList<Service> parseActionList() throws IOException {
		ArrayList<Service> serviceList = new ArrayList<Service>();

		require(XmlPullParser.START_TAG, ACTION_LIST_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			serviceList.add(parseAction());
		}
		require(XmlPullParser.END_TAG, ACTION_LIST_TAG);
		return serviceList;
	}

	/**
	 * Reads a team's id and name. Other children are skipped.
	 */
	Team parseTeam() throws IOException {
		Team team = new Team();

		require(XmlPullParser.START_TAG, TEAM_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (TEAM_ID_TAG.equals(tagName)) {
				team.id = readText();
			} else if (NAME_TAG.equals(tagName)) {
				team.name = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, TEAM_TAG);
		return team;
	}

	/**
	 * Reads the teams listed under a TeamList.
	 */
	Vector<Team> parseTeamList() throws IOException {

		Vector<Team> teamList = new Vector<Team>();

		require(XmlPullParser.START_TAG, TEAM_LIST_TAG);
		// PersonnelID must be the first child. Its value is read and thrown away before the teams
		// are collected.
		nextTextTag(PERSONNEL_ID_TAG);

		while (nextTag() == XmlPullParser.START_TAG) {
			teamList.addElement(parseTeam());
		}
		require(XmlPullParser.END_TAG, TEAM_LIST_TAG);
		return teamList;
	}

	/**
	 * Value must be the first child and gives the list type. The items are parsed first, and
	 * storage is updated only after the closing require succeeds, so a list that fails partway
	 * never replaces the stored services.
	 */
	Vector<TesListItem> parseTesList() throws Exception {
		require(XmlPullParser.START_TAG, TESLIST_TAG);

		Vector<TesListItem> tesList = new Vector<TesListItem>();
		String type = nextTextTag(VALUE_TAG);

		while (nextTag() == XmlPullParser.START_TAG) {
			tesList.addElement(parseTesListItem());
		}

		require(XmlPullParser.END_TAG, TESLIST_TAG);
		// Only a non-empty SERVICELIST clears and rewrites the stored service info. An empty one
		// leaves the stored catalogue as it was. This happens on every path that reaches
		// parseTesList, including alarm messages.
		if (type.equals("SERVICELIST")) {
			ServiceInfoStorage serviceStorage = new ServiceInfoStorage();
			if (tesList.size() > 0) {
				serviceStorage.deleteAllServieInfo();
				serviceStorage.insertArrayServiceList(tesList);
			}
		}

		return tesList;
	}

	/**
	 * Reads one list item. AutoJournal becomes the boolean serviceType, as it does in
	 * parseService.
	 */
	TesListItem parseTesListItem() throws Exception {
		TesListItem tli = new TesListItem();
		require(XmlPullParser.START_TAG, ITEM_TAG);
		String tagName;

		while (nextTag() == XmlPullParser.START_TAG) {

			tagName = getName();
			if (ID_TAG.equals(tagName)) {
				tli.itemId = readText();
			} else if (TEXT_TAG.equals(tagName)) {
				tli.itemText = readText();
			} else if (TYPE_TAG.equals(tagName)) {
				tli.type = readText();
			} else if (AUTO_JOURNAL_TAG.equals(tagName)) {
				tli.serviceType = Boolean.parseBoolean(readText());

			} else if (SUB_TYPE.equals(tagName)) {
				tli.subCategory = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, ITEM_TAG);
		return tli;
	}

	/**
	 * Reads every child as a Note. pareNoteItem requires each to be named Note.
	 */
	Vector<NoteInfo> parseNoteList() throws Exception {

		Vector<NoteInfo> noteList = new Vector<NoteInfo>();

		require(XmlPullParser.START_TAG, CUSTOMER_NOTE_LIST);

		while (nextTag() == XmlPullParser.START_TAG) {
			noteList.add(pareNoteItem());
		}
		require(XmlPullParser.END_TAG, CUSTOMER_NOTE_LIST);
		return noteList;
	}

	/**
	 * Builds one customer note from its Time, Text and Personnel children.
	 */
	NoteInfo pareNoteItem() throws Exception {
		NoteInfo item = new NoteInfo();
		require(XmlPullParser.START_TAG, NOTE_TAG);
		String tagName;

		while (nextTag() == XmlPullParser.START_TAG) {

			tagName = getName();
			if (TIME_TAG.equals(tagName)) {
				String time = readText();
				// Time goes through CalendarUtil.paresDateString, not parseDate as in the other
				// date fields here.
				item.date = CalendarUtil.paresDateString(time);
			} else if (TEXT_TAG.equals(tagName)) {
				item.description = readText();
			} else if (PERSONNEL_TAG.equals(tagName)) {
				item.name = readText();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, NOTE_TAG);

		return item;
	}

	/**
	 * Reads a PerformerRelay's creation time, sender and attachment reference.
	 */
	PerformerRelay parsePerformerRelay() throws Exception {
		PerformerRelay pr = new PerformerRelay();
		require(XmlPullParser.START_TAG, PERFORM_RELAY_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			switch (tagName) {
			case PERFORMER_RELAY_CREATED_TAG:
				pr.created = CalendarUtil.parseDate(readText());
				break;
			case PERFORMER_RELAY_FROM_TAG:
				pr.from = readText();
				break;
			case PERFORMER_RELAY_ATTACHMENT_ID_TAG:
				// Parsed without a catch, so an empty or non-numeric AttachmentId throws out of
				// the data response. This differs from TesMessage, where an empty value becomes
				// -1.
				pr.attachmentId = Integer.parseInt(readText());
				break;
			case PERFORMER_RELAY_ATTACHMENT_TYPE_TAG:
				pr.attachmentType = readText();
				break;
			default:
				skipTag();
				break;
			}
		}
		require(XmlPullParser.END_TAG, PERFORM_RELAY_TAG);
		return pr;
	}

	/**
	 * Reads an Attachment. Length and MD5 are stored exactly as received.
	 */
	Attachment parseAttachment() throws Exception {
		Attachment a = new Attachment();
		require(XmlPullParser.START_TAG, ATTACHMENT_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			switch (tagName) {
			case ATTACHMENT_CONTENT_TYPE_TAG:
				a.contentType = readText();
				break;
			case ATTACHMENT_LENGTH_TAG:
				a.length = Integer.parseInt(readText());
				break;
			case ATTACHMENT_MD5_TAG:
				a.md5 = readText();
				break;
			case ATTACHMENT_DATA_TAG:
				String base64Data = readText();
				// Data is decoded from Base64 only when it has text, so an empty or missing Data
				// child leaves a.data unset.
				if (!TextUtils.isEmpty(base64Data)) {
					a.data = Base64.decode(base64Data);
				}
				break;
			default:
				skipTag();
				break;
			}
		}
		require(XmlPullParser.END_TAG, ATTACHMENT_TAG);
		return a;
	}

	/**
	 * UserName has to be the first child.
	 */
	String parseUser() throws Exception {
		String userName;

		require(XmlPullParser.START_TAG, USER_INFORMATION_TAG);
		userName = nextTextTag(USER_NAME_TAG);
		// A single nextTag must reach the UserInformation end tag, so any element after UserName
		// makes the require fail.
		nextTag();
		require(XmlPullParser.END_TAG, USER_INFORMATION_TAG);

		return userName;
	}

	/**
	 * Collects one user name per UserInformation child, in document order.
	 */
	Vector<String> parseUserList() throws Exception {
		Vector<String> userList = new Vector<String>();

		require(XmlPullParser.START_TAG, USER_INFORMATION_LIST_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			userList.addElement(parseUser());
		}
		require(XmlPullParser.END_TAG, USER_INFORMATION_LIST_TAG);
		return userList;
	}

	/**
	 * Reads one past visit for the alarm history.
	 */
	Visit parseVisit() throws Exception {
		Visit v = new Visit();

		require(XmlPullParser.START_TAG, VISIT_TAG);
		while (nextTag() == XmlPullParser.START_TAG) {
			String tagName = getName();
			if (DATE_TIME_TAG.equals(tagName)) {
				v.startTime = CalendarUtil.parseDate(readText());
			} else if (VISIT_NAME_TAG.equals(tagName)) {
				// VisitName and VisitType both write name, so if both are present the one that
				// comes later in the document wins.
				v.name = readText();
			} else if (VISIT_TYPE_TAG.equals(tagName)) {
				v.name = readText();
			} else if (DESCRIPTION_TAG.equals(tagName)) {
				v.description = readText();
			} else if (ACTION_LIST_TAG.equals(tagName)) {
				v.plannedServices = parseActionList();
			} else if (PERSONNEL_TAG.equals(getName())) {
				v.personnel = parsePersonnel();
			} else {
				skipTag();
			}
		}
		require(XmlPullParser.END_TAG, VISIT_TAG);
		return v;
	}

	/**
	 * Called with the cursor on the list's start tag. Unlike most readers here, it neither
	 * requires that tag nor requires the end tag. The loop simply stops on the end tag, and the
	 * caller's next nextTag moves on from there.
	 */
	Vector<Visit> parseVisitList() throws Exception {
		Vector<Visit> vl = new Vector<Visit>();

		// The first child is either an AlarmCode, which is skipped, or a PersonKey, which is
		// parsed into a throwaway consumer. Any other first element makes the require in
		// parsePersonKey fail.
		nextTag();
		if (ALARM_CODE_TAG.equals(getName())) {
			readText();
		} else {
			parsePersonKey(new ServiceConsumer());
		}

		while (nextTag() == XmlPullParser.START_TAG) {
			vl.addElement(parseVisit());
		}
		return vl;
	}

	/**
	 * Parses every visit but uses only the first one for the text.
	 */
	private String parseVisitListString() throws Exception {
		String description = "";
		Vector<Visit> vl = new Vector<Visit>();

		nextTag();
		if (ALARM_CODE_TAG.equals(getName())) {
			readText();
		} else {
			parsePersonKey(new ServiceConsumer());
		}

		while (nextTag() == XmlPullParser.START_TAG) {
			vl.addElement(parseVisit());
		}

		// The layout is "HH:mm", a tab, the visit name and a newline; then five tabs, the
		// personnel's first and last name and a newline; then five tabs and the phone number if
		// there is one. An empty list gives the localized not-available string instead.
		if (vl.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			description += sdf.format(vl.get(0).startTime) + "\t";
			description += vl.get(0).name + "\n";
			description += "\t\t\t\t\t" + vl.get(0).personnel.firstName + " " + vl.get(0).personnel.lastName + "\n";
			if (!TextUtils.isEmpty(vl.get(0).personnel.phoneNumber))
				description += "\t\t\t\t\t" + vl.get(0).personnel.phoneNumber;
		} else
			description = (String) ApplicationState.getContext().getText(R.string.value_not_available);
		return description;
	}

	/**
	 * Parse New Relatives TAG
	 * 
	 * @return Vector<RelativeInfo>
	 */
	Vector<RelativeInfo> parseRelatives() {
		// Collects each Relative through parseRelative and leaves out the ones that come back
		// null. Any exception, not only an IOException, is logged and turns the whole result into
		// null.
		Vector<RelativeInfo> ret = null;
		try {
			ret = new Vector<RelativeInfo>();
			require(XmlPullParser.START_TAG, RELATIVES_TAG);
			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();
				if (RELATIVE_TAG.equals(tagName)) {
					RelativeInfo realtivInfo = parseRelative();
					if (realtivInfo != null) {
						ret.add(realtivInfo);
					}
				} else {
					EventLog.add("Skipping: " + tagName);
					skipTag();
				}
			}
			require(XmlPullParser.END_TAG, RELATIVES_TAG);
		} catch (Exception ioe) {
			EventLog.add("parseRelatives() " + ioe);
			ioe.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Desc sets the name to its text plus a space, and Name appends to it. Desc D followed by Name
	 * N gives "D N". If Name comes first, a later Desc overwrites it.
	 */
	RelativeInfo parseRelative() throws IOException {
		require(XmlPullParser.START_TAG, RELATIVE_TAG);
		RelativeInfo ret = null;
		try {
			ret = new RelativeInfo();
			ret.mName = "";

			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();

				if (DESC_TAG.equals(tagName)) {
					ret.mName = readText() + " ";
				} else if (NAME_TAG.equals(tagName)) {
					ret.mName += readText();
				} else if (NUMBER_TAG.equals(tagName)) {
					ret.mPhoneNumber = readText();
				} else {
					skipTag();
				}
			}
			require(XmlPullParser.END_TAG, RELATIVE_TAG);
		} catch (Exception e) {
			EventLog.add("parseRelative() " + e);
			ret = null;
		}
		return ret;
	}

	/**
	 * The opening require is outside the try, so a wrong root throws to the caller. Any failure
	 * after it is logged and returns null instead of a partly filled response. As in the other
	 * login reader, status starts as "BadCredentials" when Status is missing.
	 */
	OnlineResponse parseOnlineLoginResponse() throws Exception {
		OnlineResponse loginResponse = new OnlineResponse();
		loginResponse.status = "BadCredentials";

		require(XmlPullParser.START_TAG, MEONLINELOGIN_RESPONSE_TAG);
		try {
			EventLog.add("parseOnlineLoginResponse() ");

			while (nextTag() == XmlPullParser.START_TAG) {
				String tagName = getName();
				if (STATUS_TAG.equals(tagName)) {
					loginResponse.status = readText();
				} else if (ONLINE_ERASE_DATA.equals(tagName)) {
					try {
						loginResponse.eraseData = Boolean.parseBoolean(readText());
					} catch (Exception e) {
					}
				} else if (ONLINE_SEND_TIME.equals(tagName)) {
					// Bad numeric text is ignored here, and keepAliveTime keeps its default.
					try {
						// The value arrives in seconds and stays in seconds, like the default;
						// Session turns it into milliseconds when it schedules the next login.
						loginResponse.keepAliveTime = Integer.parseInt(readText());
					} catch (Exception e) {
					}
				} else if (ONLINE_APP_VERSION.equals(tagName)) {
					loginResponse.requiredAppVersion = readText();
				} else if (ONLINE_APP_URL.equals(tagName)) {
					loginResponse.requiredAppUrl = readText();
				} else if (ONLINE_AUTO_UPDATE.equals(tagName)) {
					try {
						loginResponse.autoUpdate = Boolean.parseBoolean(readText());
					} catch (Exception e) {
					}
				} else if (ONLINE_MESSAGE_USER.equals(tagName)) {
					loginResponse.messageToUser = readText();
				} else if (ONLINE_ENABLE_MAIL.equals(tagName)) {
					loginResponse.enableLogMail = readText();
				} else {
					skipTag();
				}
			}
			require(XmlPullParser.END_TAG, MEONLINELOGIN_RESPONSE_TAG);
		} catch (Exception e) {
			EventLog.add("parseOnlineLoginResponse() " + e);
			loginResponse = null;
		}
		return loginResponse;
	}

}
