/*
 * Fronts two Dm80Client connections, primary and secondary, that share one request queue. send
 * queues a request and pushes it through the first client whose connection status is up,
 * preferring primary; if neither is up it connects both when there is internet, or aborts the
 * message. Each client has its own Dm80ClientListener, which logs in again after a connect and
 * retries login after an unexpected drop in keep-alive mode. After five retries in a row it
 * schedules a reconnect and blocks keep-alives for that client until sendFirst or
 * sendFirstOnSecondary clears the block. Received alarms are tagged with their source connection
 * and passed to newAlarmListener.
 */
package se.evvitor.sttmobile;

import android.text.TextUtils;

import java.util.Calendar;

import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.alarm.AlarmStatusMessageListener;
import se.evvitor.sttmobile.alarm.NewAlarmListener;
import se.evvitor.sttmobile.data.AlarmStatusMessage;
import se.evvitor.sttmobile.dm80.AuthRequiredRequest;
import se.evvitor.sttmobile.dm80.Dm80Client;
import se.evvitor.sttmobile.dm80.Dm80RequestQueue;
import se.evvitor.sttmobile.dm80.KeepAliveRequest;
import se.evvitor.sttmobile.dm80.LoginRequest;
import se.evvitor.sttmobile.dm80.LogoutPost;
import se.evvitor.sttmobile.dm80.OutgoingMessage;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.RsaCipher;

public class Dm80ProxyWithDualConnections {

	private Session session;

	/**
	 * One queue is shared by both clients, so a request added here can go out on either
	 * connection.
	 */
	private Dm80RequestQueue msgQueue;

	private Dm80Client primaryClient;
	/**
	 * Set by disconnect() and cleared when a client starts connecting; it tells
	 * dm80ClientDisconnected whether a drop was asked for.
	 */
	private boolean isProperlyDisconnected = false;
	/**
	 * Counts re-login attempts after lost connections; the listener resets it to 0 after the
	 * fifth, as can resetPrimaryCounter.
	 */
	private int primaryLogginCounter = 0;
	private Dm80Client secondaryClient;
	private int secondaryLogginCounter = 0;

	private AlarmStatusMessageListener statusListener;
	private NewAlarmListener newAlarmListener;
	/**
	 * The blocked flags are set after five failed re-logins and stop sendKeepAlive for that
	 * client; only sendFirst or sendFirstOnSecondary clears them.
	 */
	private boolean secondaryBlocked = false;
	private boolean primaryBlocked = false;

	public Dm80ProxyWithDualConnections(Session session,
			NewAlarmListener newAlarmListener,
			AlarmStatusMessageListener statusListener,
			RsaCipher rsaCipherDm80_1,RsaCipher rsaCipherDm80_2) {

		this.session = session;
		msgQueue = new Dm80RequestQueue();

		// Each client gets its own listener and cipher but the same queue.
		primaryClient = new Dm80Client(new Dm80ClientListener(), msgQueue,rsaCipherDm80_1);
		secondaryClient = new Dm80Client(new Dm80ClientListener(), msgQueue,rsaCipherDm80_2);
		
		this.newAlarmListener = newAlarmListener;
		this.statusListener = statusListener;
	}
	
	public void resetPrimaryCounter(){
		primaryLogginCounter = 0;
	}
	
	public void resetSecondaryCounter(){
		secondaryLogginCounter = 0;
	}

	public void setPrimaryAddress(String primary) {
		primaryClient.setAddress(primary);
	}

	public void setSecondaryAddress(String secondary) {
		secondaryClient.setAddress(secondary);
	}
	
	public int getPrimaryConnectionCounter()
	{
		return primaryClient.getConnectionCounter();
	}
	
	public int getSecondaryConnectionCounter()
	{
		return secondaryClient.getConnectionCounter();
	}
	
	public void clearMSGdelayTime() {

		if (primaryClient != null)
		{
			primaryClient.setmMSGdelay(-1);
		}
		if (secondaryClient != null)
		{
			secondaryClient.setmMSGdelay(-1);
		}
		
	}
	
	public String getPrimaryAddress()
	{
		return primaryClient.getAddress();
	}
	
	public String getSecondaryAddress()
	{
		return secondaryClient.getAddress();
	}
	
	public void setConnectionMode(int mode)
	{
		primaryClient.setConnectionMode(mode);
		secondaryClient.setConnectionMode(mode);
	}

	/**
	 * The flag is set before disconnecting so the resulting callbacks stop the queue timers
	 * instead of starting a new login.
	 */
	public void disconnect() {
		isProperlyDisconnected = true;
		primaryClient.disconnect();
		secondaryClient.disconnect();
	}
	
	public Dm80Client getPrimaryClient() {
		return primaryClient;
	}
	
	public Dm80Client getSecondaryClient() {
		return secondaryClient;
	}
	
	public void disconnectPrimary() {
		primaryClient.disconnect();
	}
	
	public void disconnectSecondary() {
		secondaryClient.disconnect();
	}

	public void sendKeepAlive() {
		
		// Primary gets a keep-alive unless blocked; secondary also needs a non-blank address, so a
		// one-server setup never pings an unset secondary.
		if(!primaryBlocked)
		{
			primaryClient.send(new KeepAliveRequest(), session.checkInternetConnection());
		}
		
		// The trim means an address of only spaces counts as unset.
		if(!secondaryBlocked && secondaryClient.getAddress() != null && !TextUtils.isEmpty(secondaryClient.getAddress().trim()) )
		{
			secondaryClient.send(new KeepAliveRequest(), session.checkInternetConnection());
		}
	}

	public boolean isConnected() {
		
		return (primaryClient.isConnected() || secondaryClient.isConnected());
	}
	
	public boolean isPrimaryClientConnected() {
		
		return (primaryClient.isConnected());
	}
	
	public boolean isSecondaryClientConnected() {
		
		return (secondaryClient.isConnected());
	}
	
	public boolean getPrimaryConnectionStatus()
	{
		return primaryClient.getConnectionStatus();
	}
	
	public boolean getSecondaryConnectionStatus()
	{
		return secondaryClient.getConnectionStatus();
	}

	public boolean getConnectionStatus() {
		return (primaryClient.getConnectionStatus() || secondaryClient
				.getConnectionStatus());
	}

	public void send(final OutgoingMessage outgoingMsg) {

		// The request is queued with the current time as its scheduled time, before any routing.
		long scheduledTime = Calendar.getInstance().getTimeInMillis();

		msgQueue.addRequest(outgoingMsg, scheduledTime);

		// Routing uses getConnectionStatus, not isConnected: with primary false and secondary
		// true, the request goes through secondary.
		if (primaryClient.getConnectionStatus()) {
			primaryClient.send(session.checkInternetConnection());
		} else if (secondaryClient.getConnectionStatus()) {
			secondaryClient.send(session.checkInternetConnection());
		} else {
			// With neither connection up, both servers are contacted (secondary only if it has a
			// non-blank address); the request is already queued above.
			if (session.checkInternetConnection()) {
				primaryClient.connect();
				if(secondaryClient.getAddress() != null && !TextUtils.isEmpty(secondaryClient.getAddress().trim()) )
				{
					secondaryClient.connect();
				}
			} else {
				outgoingMsg.onAbort();
			}
		}
	}
	
	public void sendAuthentication(OutgoingMessage authtenticationMsg)
	{
		if(primaryClient != null)
		{
			// cancelUseRsa is called on this client before the authentication message goes out via
			// sendFirst.
			primaryClient.cancelUseRsa();
		}
		sendFirst(authtenticationMsg);
	}
	
	public void sendAuthenticationOnSecondary(OutgoingMessage authtenticationMsg)
	{
		if(secondaryClient != null)
		{
			secondaryClient.cancelUseRsa();
		}
		sendFirstOnSecondary(authtenticationMsg);
	}
	
	public void sendDataWhenNotConnected()
	{
		if (primaryClient.getAddress() != null && !TextUtils.isEmpty(primaryClient.getAddress().trim())) {
        	// Does nothing when the primary address is null or blank.
        	primaryClient.CheckAvailableDataOnQueue();
        }
	}
	
	public void sendFirst(OutgoingMessage msg) {
		// A new first message re-enables keep-alives after the client was blocked.
		primaryBlocked =false;
		primaryClient.sendFirst(msg, session.checkInternetConnection());
	}
	
	public void emptyOutQueue(Dm80Client client)
	{
		if (client != null)
		{
			client.purgeOutQueue();
		}
	}
	
	public void emptyAllOutQueue(Dm80Client client)
	{
		if (client != null)
		{
			client.purgeOutAllQueues();
		}
	}
	
	public void sendFirstOnSecondary(OutgoingMessage msg) {
		secondaryBlocked =false;
		secondaryClient.sendFirst(msg, session.checkInternetConnection());
	}

	public void connect() {
		// Without internet the call does nothing and reports nothing.
		if (session.checkInternetConnection())
			primaryClient.connect();
	}
	
	public void connectSecondary() {
		if (session.checkInternetConnection())
			secondaryClient.connect();
	}

	private class Dm80ClientListener implements Dm80Client.IDm80ClientListener {

		/**
		 * Filled by setClient; the callbacks below read it to pick the server, log prefix and
		 * counters.
		 */
		private Dm80Client client;
		
		public Dm80ClientListener()
		{
			
		}
		
		@Override
		public void setClient(Dm80Client dm80Client){
			this.client = dm80Client;
		}
		
		@Override
		public void dm80ClientConnected() {

			dm80ClientDebug("Connected.");

			// If the queue head is already a login or auth request, this connect serves that
			// login, so no second login is started.
			if( client.getFirstMsgInQueue() instanceof AuthRequiredRequest ||
					client.getFirstMsgInQueue() instanceof LoginRequest){
				// do nothing
			} else {
				if(client == primaryClient){
					session.loginUserAgain();
			     } else {
			    	 session.loginUserToSecondaryDm80();
			     }
			}
		}

		@Override
		public void dm80ClientConnecting() {
			isProperlyDisconnected = false;
		}

		@Override
		public void dm80ClientDisconnected() {

			// An asked-for drop or a logged-out session stops the task queue timer and, when
			// enabled, the lock message timer, and does not reconnect.
			if (!session.isLoggedIn() || isProperlyDisconnected) {
				session.getTaskHandler().cancelTmQueueCheck();
				if(session.getSettings() != null && session.getSettings().lockMessageEnabled)
				{
					if (session.getLockMsgHandler() != null)
					{
						session.getLockMsgHandler().cancelLmQueueCheck();
					}
				}
				
			} else {

				dm80ClientDebug("Lost connection.");

				// Only keep-alive mode reconnects: drops with counter 0 to 4 log in again and
				// count up; the sixth drop in a row, at counter 5, schedules a reconnect, blocks
				// the client and resets the counter to 0.
				if (client.getConnectionMode() == Dm80Client.CONNECTION_MODE_KEEP_ALIVE) {
					
					if( client == primaryClient)
					{
						if(primaryLogginCounter < 5)
						{
							primaryLogginCounter++;
							session.loginUserAgain();	
						} else {
							session.scheduleConnectEvent(1);
							primaryBlocked = true;
							primaryLogginCounter = 0;
						}
					} else {
						if(secondaryLogginCounter < 5)
						{
							EventLog.add("*************************secondaryLogginCounter: " + secondaryLogginCounter);
							secondaryLogginCounter++;
							session.loginUserToSecondaryDm80();
						}
						else {
							session.scheduleConnectEvent(2);
							secondaryBlocked = true;
							secondaryLogginCounter = 0;
						}
					}
				}
			}
		}

		private String getSource(Dm80Client client) {
			// Any client other than primary is labelled DM80-2.
			return client == primaryClient ? "DM80-1" : "DM80-2";
		}

		@Override
		public void dm80ClientDebug(String msg) {
			EventLog.add(new StringBuilder(getSource(client)).append(": ")
					.append(msg).toString());
		}

		@Override
		public void dm80ClientError(String msg, Throwable t) {
			// The throwable message is appended straight after msg with no separator, or nothing
			// when t is null.
			EventLog.addError(
					new StringBuilder(getSource(client))
							.append(": ")
							.append(msg)
							.append(
									(t != null) ? t.getMessage()
											: "").toString(), t);
		}

		@Override
		public void dm80ClientReceivedData(Object data) {
			// Alarms carry the delivering client and its label so later code can tell which
			// connection they came from; other data types besides status messages are ignored.
			if (data instanceof Alarm) {
				((Alarm) data).sender = client;
				((Alarm) data).dm80Source = getSource(client);
				newAlarmListener.onNewAlarm((Alarm) data);
			} else if (data instanceof AlarmStatusMessage) {
				statusListener.onAlarmStatusMessage((AlarmStatusMessage) data);
			}
		}

		@Override
		public void dm80ConnectionAttemptFailed(int connectionCounter) {

			dm80ClientDebug("Failed to connect.");

			// From the third failed attempt on, the session's facade is disconnected when no one
			// is logged in or the pending head is a logout.
			if (connectionCounter >= 3) {
				if (!session.isLoggedIn()
						|| (client.getFirstMsgInQueue() instanceof LogoutPost)) {
					session.getDm80Facade().disconnect();
				}
			}
		}

		@Override
		public void dm80ClientScheduleKeepAlive() {
			EventLog.add("dm80ClientScheduleKeepAlive");
			session.scheduleKeepAlive();
		}
	}

}
