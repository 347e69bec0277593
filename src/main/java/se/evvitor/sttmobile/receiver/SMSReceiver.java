/*
 * Watches incoming SMS for a fixed set of command texts and acts on them. The commands wipe stored
 * data and login, switch logging off or on, send the log, reset the upgrade state, or reply with
 * the last login and logout times. Each PDU in the broadcast is parsed into an SmsMessage, and the
 * whole body is matched case-insensitively against the commands. A matching command aborts the
 * broadcast so the text goes no further, and all work goes through the application's shared
 * Session.
 */
package se.evvitor.sttmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.Date;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.util.CalendarUtil;

public class SMSReceiver extends BroadcastReceiver {

	/**
	 * Only broadcasts with this action are handled; any other action falls through with no effect.
	 */
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_TEXT = "SttDeletePersonInfo";
	private static final String SMS_TURNOFF_LOG = "SttTurnOffLog";
	private static final String SMS_TURNON_LOG = "SttTurnOnLog";
	private static final String SMS_GET_LOG = "SttGetLogFromPhone";
	private static final String SMS_RESET_UPDATE = "SttResetUpdate";
	private static final String SMS_GET_LOGINOUT_INFO = "SttGetLoginoutinfo";
	
	private static final String GET_KEY_VALUE = "GET_KEY_VALUE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A null intent, missing extras or a missing pdus array ends handling silently.
		if (intent == null)
			return;
		
		if (intent.getAction().equals(SMS_ACTION)) {
			Bundle bundle = intent.getExtras();
			
			if (bundle == null)
				return;
			
			// The platform puts the raw message parts under the pdus key, one byte array per PDU.
			Object pdusObj[] = (Object[]) bundle.get("pdus");
			if (pdusObj == null)
				return;
			
			// The cast requires the application object to be ApplicationState, since the Session
			// is taken from it.
			Session session = ((ApplicationState) context.getApplicationContext()).session();
			// Slots are filled one per PDU, so later slots are still null while earlier ones are
			// checked; the null test below skips them.
			SmsMessage[] messages = new SmsMessage[pdusObj.length];
			
			if (messages != null) {
				for (int i = 0; i < pdusObj.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
			
					// all messages parsed so far are checked again after each new pdu
					for (SmsMessage cMessage : messages) {
						if (cMessage == null || cMessage.getMessageBody() == null)
							continue;
						
						// Matching is on the whole body with both sides lowercased:
						// 'sttdeletepersoninfo' matches, but the same text with a trailing space
						// or extra words does not.
						if (cMessage.getMessageBody().toLowerCase().equals(SMS_TEXT.toLowerCase())) {
							// abort SMS message from being put in inbox 
							this.abortBroadcast();
							
							// Delete information and login info
							session.deleteDataBase();
							session.deleteLoginInfo();
							
							// The home screen is started from a receiver context, which has no
							// activity task, hence FLAG_ACTIVITY_NEW_TASK.
							Intent cIntent = new Intent(context, HomeActivity.class);
							cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(cIntent);
							
							SmsManager sms = SmsManager.getDefault();
							// The OK reply is sent back only when the sender's address is known.
							if (cMessage.getOriginatingAddress() != null)
								sms.sendTextMessage(cMessage.getOriginatingAddress(), null, "OK", null, null);
						}
						else if (cMessage.getMessageBody().toLowerCase().equals(SMS_TURNOFF_LOG.toLowerCase())) {
							this.abortBroadcast();
							session.cancelLog();
						}
						else if (cMessage.getMessageBody().toLowerCase().equals(SMS_TURNON_LOG.toLowerCase())) {
							this.abortBroadcast();
							session.turnonLog();
						}
						else if (cMessage.getMessageBody().toLowerCase().equals(SMS_GET_LOG.toLowerCase())) {
							this.abortBroadcast();
							session.sendlog();
						}
						else if (cMessage.getMessageBody().toLowerCase().equals(SMS_RESET_UPDATE.toLowerCase())) {
							this.abortBroadcast();
							Session.resetUpgradeAction();
						}
						else if (cMessage.getMessageBody().toLowerCase().equals(SMS_GET_LOGINOUT_INFO.toLowerCase())) {
							this.abortBroadcast();
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
							// Both times are stored as epoch milliseconds, and 0 is the default
							// for a missing key. A stored 0 is reported as 'empty' instead of
							// being formatted as the epoch.
							Long inn = settings.getLong("logginTime", 0);
							Long ut = settings.getLong("logoutTime", 0);
							String store; 
							String ut2; 
							if (inn != 0)
								store = CalendarUtil.getFormattedDateTime(new Date(inn));
							else 
								store = "empty";
							if (ut != 0)
								ut2 = CalendarUtil.getFormattedDateTime(new Date(ut));
							else
								ut2 = "empty";
							
							// With a stored login but no logout, the reply reads 'LoginTid:
							// <formatted login>  LogoutTime: empty'.
							SmsManager sms = SmsManager.getDefault();
							if (cMessage.getOriginatingAddress() != null)
								sms.sendTextMessage(cMessage.getOriginatingAddress(), null, "LoginTid: " + store + "  LogoutTime: " + ut2, null, null);
							
						}
					}
				}
			}
				
		}
	}
}
