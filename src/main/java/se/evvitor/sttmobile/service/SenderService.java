/*
 * IntentService that dispatches on the intent action to one of three jobs: checking monitored
 * alarms, sending a keep-alive through the DM80 facade, or sending data held while offline.
 * Intents are handled on the IntentService worker thread one at a time. Each branch does nothing
 * unless the application and its session exist.
 */
package se.evvitor.sttmobile.service;

import android.app.IntentService;
import android.content.Intent;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.log.EventLog;

public class SenderService extends IntentService {

	/**
	 * These action strings are compared with the incoming intent's action in onHandleIntent, so
	 * senders must use exactly these values.
	 */
	public static final String HANDLE_SEND_MESSAGE_DATA = "stt.com.senderservice.SEND_MESSAGE_DATA";
	public static final String HANDLE_KEEPALIVE = "stt.com.senderservice.SEND_KEEPALIVE";
	public static final String HANDLE_ALARM = "stt.com.senderservice.SCEDULE_ALARM";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public SenderService() {
		super("SenderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		EventLog.add("++++++++GOT message");
		ApplicationState application = (ApplicationState) getApplication();
		EventLog.add("++++++++GOT message++++++++++++++");
		if ( intent.getAction().equals(HANDLE_ALARM) ) {
			if ( application != null && application.session() != null ) {
				EventLog.add("Service checkMonitoredAlarms");
				application.session().getAlarmMonitor().checkMonitoredAlarms();
			}
		}
		else if ( intent.getAction().equals(HANDLE_KEEPALIVE) ) {
			if ( application != null && application.session() != null ) {
				EventLog.add("Sending keep alive");
				// The keep-alive is sent whether or not the connection check passes; a failed
				// check only adds a wakePhone call first.
				boolean connection = application.session().checkInternetConnection();
				EventLog.add("Is Mobile Internet connected: " + connection);
				if ( !connection ) {
					application.session().wakePhone();
				}
				application.session().getDm80Facade().sendKeepAlive();
			}
		}
		else if ( intent.getAction().equals(HANDLE_SEND_MESSAGE_DATA) ) {
			if ( application != null && application.session() != null && application.session().getDm80FacadeOffline() != null){
				EventLog.add("sendDataWhenNotConnected");
				// With a connection, held data is sent and the queue check is switched off;
				// without one, sendDataIntent is called instead.
				if ( application.session().checkInternetConnection() ) { 
					application.session().getDm80FacadeOffline().sendDataWhenNotConnected();
					application.session().getTaskHandler().scheduleTmQueueCheckOFF();
				}
				else 
					application.session().sendDataIntent();
			}
		}
	}

}
