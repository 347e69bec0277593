/*
 * Keeps the app's login session and drives login and logout against a primary and an optional
 * secondary DM80 server through one shared Dm80ProxyWithDualConnections. A login first sends an
 * authentication request carrying an AES key, then a LoginRequest. An accepted reply is copied
 * into SessionSettings and persisted, after which afterFirstLogin schedules repeating AlarmManager
 * jobs, picks the connection mode, logs into the secondary and fetches the team list before the
 * stored LoginCallback fires. Login flags are static and mirrored in the private preferences file
 * PREF_LOGIN_FILE, so reconnectSession can restore them after a restart. The constructor must run
 * first, because it creates the facade, the alarm manager and every pending intent the other
 * methods cancel or schedule.
 */
package se.evvitor.sttmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Vector;

import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.LockUserInfo;
import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.activity.VersionLoader;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.alarm.AlarmController;
import se.evvitor.sttmobile.alarm.AlarmMonitor;
import se.evvitor.sttmobile.alarm.NewAlarmUi;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.LoginResponse;
import se.evvitor.sttmobile.data.NoteInfo;
import se.evvitor.sttmobile.data.OnlineResponse;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.SessionSettings;
import se.evvitor.sttmobile.data.StoredSettings;
import se.evvitor.sttmobile.data.Team;
import se.evvitor.sttmobile.data.TesMessage;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.dm80.AuthRequiredRequest;
import se.evvitor.sttmobile.dm80.Dm80Client;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.dm80.LoginRequest;
import se.evvitor.sttmobile.dm80.LogoutPost;
import se.evvitor.sttmobile.dm80.OnlineHandeldRequest;
import se.evvitor.sttmobile.dm80.OnlineLoginRequest;
import se.evvitor.sttmobile.dm80.RegisterRFIDPost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.service.ConnectionStatusService;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RfidMessageStatus;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.storage.UserStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.storage.schema.VisitInfoTable;
import se.evvitor.sttmobile.util.RsaCipher;
import se.evvitor.sttmobile.util.SoundUtil;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;
import se.evvitor.sttmobile.visit.VisitController;
import se.jalrizo.mobile.lock.SttLoginHelper;

public class Session {

	/**
	 * Broadcast fired repeatedly by scheduleKeepAlive, once every keepAliveTimeout seconds. It is
	 * cancelled by logoutUser, stopData and logutFromServer.
	 */
	static PendingIntent pendingIntentKeepAlive;
	/**
	 * Assigned in the constructor and shared by all instances, so the null checks elsewhere only
	 * matter before any Session has been built.
	 */
	private static AlarmManager alarmManager;
	/**
	 * Starts ConnectionStatusService. It is scheduled every PERIOD only while log mail is on, as
	 * decided in afterFirstLogin, secondaryAfterFirstLogin and turnonLog.
	 */
	static PendingIntent pendingConnectionIntent;
	/**
	 * Mail broadcast scheduled every SEND_MAIL under the same log-mail conditions as
	 * pendingConnectionIntent.
	 */
	static PendingIntent pending;
	public boolean tagViewActive;

	/**
	 * Bit flags tested against sessionSettings.accessRights. For example, accessRights 3 sets both
	 * bits, so isLockAdmin and isRfidInstaller both return true.
	 */
	public static int ACCESS_RIGHTS_LOCK_INSTALL = 0x00000001;
	public static int ACCESS_RIGHTS_RFID_INSTALLER = 0x00000002;
	
	/**
	 * Every key below is stored in the private file named by PREF_LOGIN_FILE, apart from the
	 * default-preference keys read in the constructor and in loadPhoneSettings.
	 */
	public static final String PREF_UPPGRADE_ACTION = "uppgradeaction";
	public static final String PREF_LOGIN_FILE = "logginfile"; // DATA FIL
	public static final String PREF_LOGIN_PRIMARY = "loggedinprim"; // DATA FIL
	public static final String PREF_LOGIN_SECONDARY = "loggedinsec"; // DATA FIL
	private static final String PREF_LOGIN_KEEP_DATA = "loggedinkeep"; // DATA FIL
	private static final String PREF_ISLOCKED = "isLocked";
	private static final String PREF_LOCK_TIME = "lockTime";
	private static final String PREF_PINCODE_ENABLED = "PinCode";
	public static final String PREF_TIME_CHANGED = "timechanged";
	
	public static final String PREF_PERSONNEL_ID_FIRST_PART = "PersonelIdfirst";
	public static final String PREF_PERSONNEL_ID_SECOND_PART = "PersonelIdsecond";
	public static final String PREF_APPLICATION_MODE = "applicationmode";
	
	/**
	 * Holds CANCEL_MAIL, ENABLE_MAIL or DEFAULT_MAIL. A missing value is read as DEFAULT_MAIL.
	 */
	public static final String PREF_MAIL_LOG = "MailLog";
	public static final String PREF_SETTINGS_MAIL_LOG ="PrefMailLog";
	
	/**
	 * The login flags are static, so every Session instance shares them. storeLogginInfo and
	 * storeInfo persist them, and reconnectSession reads them back.
	 */
	private static boolean isPrimaryLoggedIn = false;
	private static boolean isSecondaryLoggedIn = false;
	/**
	 * Set from the keep-data preference or by a successful offline check in
	 * reconnectAfterSpecialLogout, so isLoggedIn can be true with no server login at all.
	 */
	public static boolean Is_LoggedIn = false;
	private static boolean isLocked = false;

	/**
	 * Both are filled from the default shared preferences on a background thread started by the
	 * constructor.
	 */
	public static boolean REMOVE_TIME_FROM_PLANNED_VISIT = false;
	public static boolean SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;


	private static final int MSG_RELEASE_WAKE_LOCK = 400;
	
	public static final boolean REMOVE_SCREEN_SHOT = false;
	/**
	 * A value of -1 means unset. setLocked(false) and logoutUser reset both times to -1.
	 */
	private static long offTime = -1L;
	private static long onTime = -1L;
	
	private TesMessage tesMessage;
	/**
	 * Created by wakePhone and released by mHandler 15 seconds after the last rescheduling call.
	 */
	PowerManager.WakeLock wl = null;
    /**
     * While true, isLoggedIn reports false and handleLoginResponse ignores replies.
     */
    private boolean isLoggingOut = false;
    Visit activeVisit;
    Alarm activeAlarm;
    CommonVisit commonActiveVisit;
	private TaskHandler taskHandler;
	private VisitController visitController;
    private AlarmController alarmController;
    private Vector<User> userList;
	private SessionSettings sessionSettings = new SessionSettings();
	private static Dm80ProxyWithDualConnections dm80Facade;
	private RsaCipher dm80_1_RsaCipher;
	private RsaCipher dm80_2_RsaCipher;
	private boolean isDataConnectionActive = false;
	private StatusMessageHandler statusMessageHandler = null;
	private boolean newMessage;
	private Context mContext;
	Messenger mMessengerHomeActivity;
	SharedPreferences mSharedSettings;
	PendingIntent dataintent;
	private RegistrationMessageHandler regMessageHandler;
	private VersionLoader mVersionLoader;
	/**
	 * Set to false when the team list request fails in alarm mode but login is still reported as
	 * successful.
	 */
	public boolean teamSelectionResponed = true;
	public boolean isTeamValidateDone = true;
	private LockMessageHandler lockMsgHandler;
	/**
	 * Set by reconnectSession so that the next accepted primary reply on an already flagged
	 * session reruns afterFirstLogin once.
	 */
	private boolean setFirstLoggin = false;
	/**
	 * Counts wakePhone calls. Only even counts acquire or extend the wake lock.
	 */
	private int startValue = 0;
	/**
	 * Set by getDm80FacadeOffline. It lets loginUserAgain log in from stored settings even when
	 * neither server flag is set.
	 */
	private boolean isSendData = false;
	private StatusMessageConnection statusMessageConnection = null;
	/**
	 * 600000 ms, the repeat interval for the connection status service.
	 */
	private static final int PERIOD = 600000; //(10 min)
	/**
	 * True from loginUserFromActivity until the authentication step of loginUser answers.
	 * Meanwhile loginUserAgain and loginUserToSecondaryDm80 do nothing.
	 */
	private boolean logginFromActivity = false;
	private PhoneSettings mPhoneSettings;
	/**
	 * Values stored under PREF_MAIL_LOG. DEFAULT_MAIL hands the decision to the server's
	 * enableLogMail setting.
	 */
	private static final int CANCEL_MAIL = 100;
	private static final int ENABLE_MAIL = 200;
	private static final int DEFAULT_MAIL = 300;
	/**
	 * Reason code passed to LogoutCallback.onFailure when logoutUser finds no network.
	 */
	private static final int USER_WAS_NOT_LOGGED_IN = 0;
	/**
	 * 7200000 ms, the repeat interval of the mail broadcast.
	 */
	private static final int SEND_MAIL = 7200000; //(2 h)
	/**
	 * The latest reply from whichever server answered. loginUser and the secondary login methods
	 * reset it to null before sending.
	 */
	private LoginResponse lastLoginResponse;
	/**
	 * Kept when the primary rejects a login and a secondary exists, so a later secondary timeout
	 * can still report the primary's status.
	 */
	private LoginResponse primaryLoginResponse;
	PendingIntent mConnectPendingIntent;
	public boolean internetConnected = true;
	private LogoutCallback logoutCallback;

	// Releases the wake lock taken in wakePhone()
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RELEASE_WAKE_LOCK:
				// Releases only a lock still held, then drops the reference so the next wakePhone
				// creates a fresh lock.
				if (wl != null) {
					EventLog.add("MSG_RELEASE_WAKE_LOCK_TEST");
					try {
						if (wl.isHeld()) {
							wl.release();
						}
					} catch (Exception e) {
						EventLog.add("exception: " + e);
					}
					wl = null;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	

	/**
	 * Acts only on even call counts. With startValue 0 a lock is acquired, with 1 nothing happens,
	 * and with 2 the release is pushed back again. The counter increments on every call.
	 */
	public void wakePhone() {
		if(startValue % 2 == 0) { 
			if(wl == null){
				EventLog.add("-------------Wake up------------");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock
			// is acquired.
			wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "ALARM_TEST");
			wl.acquire();
			}

			if(mHandler != null){
				// Removes any pending release first, so only one release stays queued and it fires
				// 15000 ms after this call.
				mHandler.removeMessages(MSG_RELEASE_WAKE_LOCK);
				Message msg = mHandler.obtainMessage(MSG_RELEASE_WAKE_LOCK);
				mHandler.sendMessageDelayed(msg, 15000);
			}
		}
		startValue++;
	}
	
	public long getOnTime() {
		return onTime;
	}

	/**
	 * Records the time only while logged in on a server. Otherwise the value is dropped.
	 */
	public void setOnTime(long onTime) {
		if(isPrimaryLoggedIn || isSecondaryLoggedIn) {
			EventLog.add("ON time: "+onTime);
			Session.onTime = onTime;
		}
	}

	public void setOffTime(long offTime) {
		if(isPrimaryLoggedIn || isSecondaryLoggedIn) {
			EventLog.add("OFF time: "+offTime);
			Session.offTime = offTime;
		}
	}
	
	public long getOffTime() {
		return offTime;
	}

	public boolean isDataConnectionActive() {
		return isDataConnectionActive;
	}

	public void setDataConnectionActive(boolean isDataConnectionActive) {
		this.isDataConnectionActive = isDataConnectionActive;
	}

	public AlarmController getAlarmController() {
		return alarmController;
	}
	
	public Alarm getActiveAlarm() {
		return activeAlarm;
	}
	
	public void setActiveAlarm(Alarm ai) {
		activeAlarm = ai;
	}


	public void setTagViewActive(boolean b) {
		this.tagViewActive = b;
		
	}	
	
	public Visit getActiveVisit() {
		return activeVisit;
	}
	
	public void setActiveVisit(Visit vi) {
		activeVisit = vi;
	}
	
	public CommonVisit getCommonActiveVisit() {
		return commonActiveVisit;
	}
	
	public void setCommonActiveVisit(CommonVisit vi) {
		commonActiveVisit = vi;
	}

	public SessionSettings getSettings() {
		return sessionSettings;
	}

	/**
	 * Loaded lazily from UserStorage and then cached. afterFirstLogin appends the current user to
	 * this cached vector.
	 */
	public Vector<User> getUserList() {
		if (userList == null) {
			userList = UserStorage.get().loadUserList();
		}
		return userList;
	}

	/**
	 * Returns an empty vector when no team list has been fetched, so the result is never null.
	 */
	public Vector<Team> getTeamList() {
		return sessionSettings.teamList != null ? sessionSettings.teamList : new Vector<Team>();
	}
	
	/**
	 * When the settings hold no user, rebuilds one from preferences with getUserData and caches it
	 * in sessionSettings.
	 */
	public User getUser() {
		if (sessionSettings.user == null) {
			sessionSettings.user = getUserData();
		}
		return sessionSettings.user;
	}
	
	public String getUserName() {
		return getUser().name;
	}
	
	public String getPersonnelId () {
		return getUser().personnelId;		
	}
	
	/**
	 * Returns an empty string until a login reply has been stored.
	 */
	public String getLastRequiredAppUrl() {
		return lastLoginResponse != null ? lastLoginResponse.requiredAppUrl : "";
	}

	/**
	 * True when any login flag is set, but false for the whole time a logout is in progress.
	 */
	public boolean isLoggedIn() { 
		return ((isPrimaryLoggedIn || isSecondaryLoggedIn || Is_LoggedIn) && !isLoggingOut); 
	}
	
	public boolean isLoggingOut() { 
		return isLoggingOut;
	}
	
	public static boolean isLocked(){
		return isLocked;
	}
	
	/**
	 * Unlocking also clears the on and off times. The preference write runs on a new thread, so
	 * the caller does not wait for commit.
	 */
	public static void setLocked(boolean locked){
		isLocked = locked;
		if (!isLocked) {
			offTime = -1L;
			onTime = -1L;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedSettings = ApplicationState.getContext().getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedSettings.edit();
				editor.putBoolean(PREF_ISLOCKED, isLocked);
				editor.commit();
			}
		}).start();
	}

	/**
	 * The username comes from getUser, or from LoggedInUser when that name is empty. The AES key
	 * of the primary cipher goes out first, and sendLoginRequest runs whether the authentication
	 * is acknowledged or fails. Both outcomes also end the activity-login block.
	 */
	private void loginUser(final boolean foreground) {
		EventLog.add("Logging in.");
		String userName = getUser().name;
		if (TextUtils.isEmpty(userName)) {
			LoggedInUser loggedInUser = LoggedInUser.getInstance();
			if (loggedInUser != null && loggedInUser.user != null) {
				userName = loggedInUser.user.name;
			}
		}
		final String userNameToSend = userName;
		EventLog.add("username = " + userNameToSend);
		// Cleared so that getLastRequiredAppUrl returns an empty string until this attempt gets a
		// reply.
		lastLoginResponse = null;
		try {
			final StoredSettings s = SettingsStorage.get().getStoredSettings();
			EventLog.add("user phonenumber = " + s.getPhoneNumber());
			dm80Facade.sendAuthentication(new AuthRequiredRequest(dm80_1_RsaCipher.getAESKey()) {
				@Override
				public void onAck() {
					logginFromActivity = false;
					sendLoginRequest(userNameToSend, s, foreground);
				}

				@Override
				public void onFailureOrTimeout() {
					logginFromActivity = false;
					sendLoginRequest(userNameToSend, s, foreground);
				}
			});
		} catch(Exception ex) {
			EventLog.addError("Failed logging in. ", ex);
		}
	}
	
	
	/**
	 * Sends the credentials, the phone number and the device details as the first queued request
	 * on the primary. A LoginResponse applies the server's timeouts, resets the primary counter
	 * and goes through handleLoginResponse. Then LoggedInUser is pointed at the session user.
	 */
	private void sendLoginRequest(String userName, StoredSettings s, final boolean foreground) {
		mPhoneSettings = loadPhoneSettings();
		dm80Facade.sendFirst(new LoginRequest(userName, getUser().password, s.getPhoneNumber(), getUser().pwd2, mPhoneSettings) {
			@Override
			public void onResponse(Object data) {
				if (data instanceof LoginResponse) {
					LoginResponse response = (LoginResponse) data;
					setDm80Settings(response.keepAliveTimeout, response.requestTimeout, response.requestMaxRetryCount);
					dm80Facade.resetPrimaryCounter();
					handleLoginResponse((LoginResponse) data);
					LoggedInUser liu = LoggedInUser.getInstance();
					liu.user = sessionSettings.user;
					// foreground is true only for loginUserFromActivity. A rejected background
					// relogin instead ends the session and opens LoginActivity with
					// SHOW_INVALID_SESSION set.
					if(!foreground){
						if(!response.status.equals("Accepted")){
							isPrimaryLoggedIn = false;
							isSecondaryLoggedIn = false;
							storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
							dm80Facade.disconnect();
							Is_LoggedIn = false;
							isLoggingOut = true;
							Intent intent = new Intent(mContext, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("SHOW_INVALID_SESSION", true);
							mContext.startActivity(intent);
						}
					}
				} else {
					EventLog.add("Failed to login. Unknown response.");
					// Any reply that is not a LoginResponse is handled exactly like a timeout.
					onFailureOrTimeout();
				}
			}

			@Override
			public void onFailureOrTimeout() {
				// A timeout during logout is ignored. Otherwise the primary is dropped and, if a
				// secondary is configured and not yet connected, login moves there. With no
				// secondary, failure code 10 is reported.
				if (!isLoggingOut) {
					dm80Facade.disconnectPrimary();
					if(dm80Facade.getSecondaryAddress() != null && dm80Facade.getSecondaryAddress().trim().length() > 0) {						
						if(!dm80Facade.getSecondaryConnectionStatus()){
							EventLog.add("login to secondary dm80.....");
							loginUserToSecondDm80();
						}
					}
					else {
						
						notifyLoginFailure(10, "BadSocketConnection");
					}
					
				}
			}

			@Override
			public String toString() {
				return "PrimaryLoginRequest";
			}
		});
	}
	
	
	/**
	 * Public secondary login. Skipped while an activity login is in progress. Unlike
	 * loginUserToSecondDm80, its reply only adjusts timeouts and the counter and never sets
	 * isSecondaryLoggedIn.
	 */
	public void loginUserToSecondaryDm80(){
		if(!logginFromActivity) {
			EventLog.add("Logging in to secondary DM80...");
			lastLoginResponse = null;
			try {
				String secAddress = dm80Facade.getSecondaryAddress();
				if (secAddress == null || secAddress.trim().length() == 0) {
					EventLog.add("Skipped login, no secondary DM80 specified.");
					return;
				}
				final StoredSettings s = SettingsStorage.get().getStoredSettings();
				dm80Facade.sendAuthenticationOnSecondary(new AuthRequiredRequest(dm80_2_RsaCipher.getAESKey()) {
					@Override
					public void onAck() {
						sendLoginRequestOnSecondary(s);
					}

					@Override
					public void onFailureOrTimeout() {
						sendLoginRequestOnSecondary(s);
					}
				});
			} catch (Exception ex) {
				EventLog.addError("Failed logging in. ", ex);
			}
		}
	}
	
	/**
	 * An accepted reply applies the server timeouts and resets the secondary counter. Any other
	 * status is only logged. A timeout disconnects the secondary and reports failure code 10.
	 */
	private void sendLoginRequestOnSecondary(final StoredSettings s) {
		mPhoneSettings = loadPhoneSettings();
		dm80Facade.sendFirstOnSecondary(new LoginRequest(getUser().name, getUser().password, s.getPhoneNumber(), getUser().pwd2, mPhoneSettings) {
			@Override
			public void onResponse(Object data) {
				if (data instanceof LoginResponse) {
					LoginResponse response = (LoginResponse) data;
					if ("Accepted".equals(response.status)) {
						setDm80Settings(response.keepAliveTimeout, response.requestTimeout, response.requestMaxRetryCount);
						EventLog.add("Logged in on secondary");
						dm80Facade.resetSecondaryCounter();
					} else {
						EventLog.add("Failed to log in on secondary: " + ((LoginResponse) data).status);
					}
				} else {
					EventLog.add("Failed to log in on secondary: " + data);
				}
			}

			@Override
			public void onFailureOrTimeout() {
				dm80Facade.disconnectSecondary();
				EventLog.add("TimeOut on Secondary DM80");
				notifyLoginFailure(10, "BadSocketConnection");
			}

			@Override
			public String toString() {
				return "SecondaryLoginRequest";
			}
		});
	}

	/**
	 * Stores the callback and user and clears any pending logout. It empties both clients'
	 * outgoing queues so that older requests are not sent ahead of the new login.
	 */
	public void loginUser(User user, final LoginCallback cb) {
		loginCallback = cb;
		sessionSettings.user = user;
		isLoggingOut = false;
		dm80Facade.clearMSGdelayTime();
		dm80Facade.emptyOutQueue(getDm80Facade().getPrimaryClient());
		dm80Facade.emptyOutQueue(getDm80Facade().getSecondaryClient());
		loginUser(false);
	}
	
	/**
	 * Deletes the RFID status file and cancels the repeating data-send alarm before logging in.
	 * logoutUser reschedules that alarm through sendDataIntent. foreground is true, so a rejection
	 * reaches the callback instead of opening LoginActivity.
	 */
	public void loginUserFromActivity(User user, final LoginCallback cb) {
		RfidMessageStatus.DeleteFile();
		logginFromActivity = true;
		loginCallback = cb;
		sessionSettings.user = user;
		isLoggingOut = false;
		dm80Facade.clearMSGdelayTime();
		if(alarmManager != null && dataintent != null) {
			alarmManager.cancel(dataintent);
		}
		loginUser(true);
	}


	/**
	 * Does nothing during an activity login. Relogs when a server flag is set. Otherwise, if
	 * getDm80FacadeOffline was used, it reloads settings from storage and logs in only when the
	 * stored user has a name.
	 */
	public void loginUserAgain() {
		if(!logginFromActivity) {
			if(isPrimaryLoggedIn || isSecondaryLoggedIn) {
				loginUser(false);
			} else if(isSendData) {
				SessionSettings ss = SettingsStorage.get().loadSettings();
				if(ss != null){
					sessionSettings = ss;
					EventLog.add("login to send data");
					if(sessionSettings.user != null && !TextUtils.isEmpty(sessionSettings.user.name))	{
						loginUser(false);
					}
				}
			}
		} 
	}
	
	/**
	 * Stores the reply as lastLoginResponse and handles it only while no logout is running. The
	 * accepted path copies every server setting, persists them and either finishes a first login
	 * or resumes an existing one. A rejection falls over to the secondary or reports a failure
	 * code.
	 */
	private void handleLoginResponse(LoginResponse response) {
		lastLoginResponse = response;
	
		if (!isLoggingOut) {
			if ("Accepted".equals(response.status)) {
				EventLog.add("Logged in.");
				
				getUser().personnelId = response.personnelId;
				sessionSettings.applicationMode = response.application;
				sessionSettings.timeToStoreFinishedVisits = response.timeToStoreFinishedVisits;
				sessionSettings.callFinishConfirmationEnabled = response.callFinishedConfirmationEnabled;
				sessionSettings.autoRestartEnabled = response.autoRestartEnabled;
				sessionSettings.incomingCallTimeout = response.incomingCallTimeout;
				sessionSettings.monitorReminderTimeout = response.monitorReminderTimeout;
				sessionSettings.keepAliveTimeout = response.keepAliveTimeout;
				sessionSettings.requestTimeout = response.requestTimeout;
				sessionSettings.requestMaxRetryCount = response.requestMaxRetryCount;
				sessionSettings.NumberOfBeepVoiceAlarm = response.NumberOfBeepVoiceAlarm;
				sessionSettings.NumberOfBeepTechnicalAlarm = response.NumberOfBeepTechnicalAlarm;
				sessionSettings.lockSupportEnabled = response.isLockSupportEnabled;
				sessionSettings.alarmRejectButtonEnabled = response.alarmRejectButtonEnabled;
				sessionSettings.requiredAppUrl = response.requiredAppUrl;
				sessionSettings.requiredAppVersion = response.requiredAppVersion;
				sessionSettings.lockMessageEnabled = response.lockMessageEnabled;
				sessionSettings.expectedEndTime = response.expectedEndTime;
				sessionSettings.enableConnectionAlert = response.enableConnectionAlert;
				sessionSettings.keyLockTimeout = response.keyLockTimeout;
				sessionSettings.pinCodeEnabled = response.pinCodeEnabled;
				sessionSettings.enableLogMail = response.enableLogMail;
				sessionSettings.changeAlarmSignal = response.changeAlarmSignal;
				sessionSettings.visitStartClickMode = response.visitStartClickMode;
				sessionSettings.showAddressInMap = response.showAddressInMap;
				sessionSettings.enableAlarmRFID = response.enableAlarmRFID;
				sessionSettings.useNotesMode = response.useNotesMode;
				sessionSettings.enableExceptionNotes = response.enableExceptionNotes;
				sessionSettings.enableSharedVist = response.enableSharedVisit;
				sessionSettings.accessRights = response.accessRights;
				
					
				// Lock mode always turns lock support on, whatever the server sent.
				if(sessionSettings.isLockMode()) {
					sessionSettings.lockSupportEnabled = true;
				} 
	
				SharedPreferences.Editor editor = mSharedSettings.edit();
				editor.putString(PREF_APPLICATION_MODE, sessionSettings.applicationMode);
				// The personnel id is stored as two halves split at length / 2, for example
				// "12345" becomes "12" and "345". getUserData joins them back together.
				String firstPart = response.personnelId.substring(0, response.personnelId.length() / 2);
				String secondPart = response.personnelId.substring(response.personnelId.length() / 2, response.personnelId.length());
				editor.putString(PREF_PERSONNEL_ID_FIRST_PART , firstPart.trim());
				editor.putString(PREF_PERSONNEL_ID_SECOND_PART , secondPart.trim());
				editor.commit();
						
				// Persisting here lets reconnectSession and loginUserAgain restore these settings
				// without a new login.
				SettingsStorage.get().store(sessionSettings);
				
				
				// Already flagged, which is the reconnect case: afterFirstLogin runs only when
				// reconnectSession asked for it, and queued task and lock messages are flushed.
				if(isPrimaryLoggedIn) {
					storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
					if(setFirstLoggin) {
						afterFirstLogin();
						setFirstLoggin = false;
					}
					
					taskHandler.checkTmQueue();
					if(getSettings().lockMessageEnabled) {
						if(lockMsgHandler == null){
							lockMsgHandler = new LockMessageHandler(this);
						}
						lockMsgHandler.checklmQueue();
					}
				} else {
					// First acceptance: sets and persists the primary flag, then runs the full
					// post-login sequence.
					isPrimaryLoggedIn = true;
					storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
					afterFirstLogin();
				}
				
				
			} else {
				
				// With a secondary configured, the connection mode is chosen from the stored
				// settings' mode, the primary's reply is kept in primaryLoginResponse, and login
				// is retried on the secondary.
				if (dm80Facade.getSecondaryAddress() != null && dm80Facade.getSecondaryAddress().trim().length() > 0) { // secondary exists
					
					boolean isAlarmModeSelected = sessionSettings.isAlarmMode();
					if (isAlarmModeSelected) {
						dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
						scheduleKeepAlive();
					} else {
						dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
					}
					
					primaryLoginResponse = lastLoginResponse;
					loginUserToSecondDm80();
				} else {
					
					// Without a secondary, each known status maps to a failure code
					// (BadCredentials 3, BadPhoneNumber 4, BadProtocolVersion 0, NoPermissions
					// 14). Any other status notifies nobody but still disconnects.
					if ("BadCredentials".equals(lastLoginResponse.status)) {
						
						EventLog.add("Bad credentials primary");
						notifyLoginFailure(3, "");
						
					} else if ("BadPhoneNumber".equals(lastLoginResponse.status)) {
						
						EventLog.add("Bad phone number");
						notifyLoginFailure(4, "");
						
					} else if ("BadProtocolVersion".equals(lastLoginResponse.status)) {
						
						EventLog.add("BadProtocolVersion");
						notifyLoginFailure(0, "");
						
					} else if ("NoPermissions".equals(lastLoginResponse.status)) {
						
						EventLog.add("No Permissions");
						notifyLoginFailure(14, "");
					}
					dm80Facade.disconnect();
				}
			}
		}
	}
	
	/**
	 * Runs once per accepted first login on the primary. It stops the alarm sound, logs into the
	 * online server and saves the PIN flag and lock timeout for offline restarts. Then it records
	 * the user, reschedules log alarms, picks the connection mode, logs into the secondary, and
	 * finally reports success directly or after the team list.
	 */
	private void afterFirstLogin() {
		SoundUtil.stopAlarmSound();
		loginOnlineServer();
		SharedPreferences.Editor newEditor = mSharedSettings.edit();
		newEditor.putBoolean(PREF_PINCODE_ENABLED, sessionSettings.pinCodeEnabled);
		newEditor.putInt(PREF_LOCK_TIME, sessionSettings.keyLockTimeout);
		newEditor.commit();		
		if (!getUserList().contains(getUser())) { 
			getUserList().addElement(getUser());
		}
		
		
		// Both log alarms are cancelled first. ENABLE_MAIL reschedules them, DEFAULT_MAIL
		// reschedules them only when the server enables log mail, and CANCEL_MAIL leaves them
		// cancelled.
		int mailValue = mSharedSettings.getInt(PREF_MAIL_LOG, DEFAULT_MAIL);
		
		alarmManager.cancel(pendingConnectionIntent);
		alarmManager.cancel(pending);

		switch (mailValue) {
		case ENABLE_MAIL:
			
			// The connection service first runs 15 s from now and then every 10 min. The first
			// mail goes out after 122 s and then every 2 h.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 15000,PERIOD, pendingConnectionIntent);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+122000, SEND_MAIL, pending);
			
			break;

		case DEFAULT_MAIL:
			
			if(sessionSettings.enableLogMail) {
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 15000,PERIOD, pendingConnectionIntent);
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+123000, SEND_MAIL, pending);
				
				// Marks the log-mail preference as on whenever the server turned it on under the
				// default state.
				SharedPreferences.Editor editor3 = mSharedSettings.edit();
				editor3.putBoolean(PREF_SETTINGS_MAIL_LOG, true);
				editor3.commit();
			}

			break;
		}
		
		
		boolean isAlarmModeSelected = sessionSettings.isAlarmMode();
		
		// Alarm mode keeps the link open and schedules keep-alives. Any other mode lets the client
		// disconnect after inactivity.
		if (isAlarmModeSelected) {
			dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
			scheduleKeepAlive();
		} else {
			dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
		}
		
		if (dm80Facade.getSecondaryAddress() != null && dm80Facade.getSecondaryAddress().trim().length() > 0) { // secondary exists
			loginUserToSecondDm80();
		}
		
			
		// True for alarm mode without action mode.
		boolean useSimpleAlarmLoginProcedure = isAlarmModeSelected && !sessionSettings.isActionMode() ? true : false;
		
		// The alarm reason list is requested only while the facade reports a connection.
		if (isAlarmModeSelected && dm80Facade.isConnected()) {
			EventLog.add("ASK for requestlist");
			alarmController.requestReasonList();
		}
		
		// The simple alarm procedure without lock support succeeds at once. Otherwise success
		// waits for the team list. If the facade is not connected, nothing here calls the
		// callback.
		if(useSimpleAlarmLoginProcedure && !getSettings().lockSupportEnabled) {
			notifyLoginSuccess();
		} else {
			if(dm80Facade.isConnected()) {
				dm80Facade.send(new ListRequest("TeamList", "PersonnelID", getUser().personnelId) {
					@Override
					public void onResponse(Object data) {
						teamSelectionResponed = true;
						sessionSettings.teamList = (Vector<Team>) data;
						notifyLoginSuccess();
					}

					@Override
					public void onFailureOrTimeout() {
						// A failed team list still counts as a successful login in alarm mode,
						// with teamSelectionResponed cleared. In other modes the callback is left
						// pending.
						if(isAlarmModeSelected){
							teamSelectionResponed = false;
							notifyLoginSuccess();
						}
					}

					@Override
					public String toString() {
						return "TeamListRequest";
					}
				});
			}
		}
		
	} // after first login close
	
	private LoginCallback loginCallback;

	/**
	 * Clearing the callback after use means each login attempt reports at most one outcome. Later
	 * notifications do nothing until a new callback is set.
	 */
	private void notifyLoginSuccess() {
		if (loginCallback != null) {
			loginCallback.onSuccess();
			loginCallback = null;
		}
	}

	private void notifyLoginFailure(int reason, String msg) {
		if (loginCallback != null) {
			loginCallback.onFailure(reason, msg);
			loginCallback = null;
		}
	}
	

	/**
	 * Cancels the four repeating alarms, clears the lock and on/off times, drops the registration
	 * handler and marks the logout. If a server flag is set, it clears the flags, cancels visit
	 * timers and sends a LogoutPost to the primary. The secondary logout follows from that post's
	 * callbacks. The user is then reset, success is reported and the data-send alarm restarts.
	 */
	public void logoutUser(LogoutCallback cb){

		if(alarmManager != null) {
			
			EventLog.add("Cancel alarmManager Intent");
			if(pendingIntentKeepAlive != null) {
				alarmManager.cancel(pendingIntentKeepAlive);
			}
			if(pendingConnectionIntent != null) {
				alarmManager.cancel(pendingConnectionIntent);
			}
			if(pending != null) {
				alarmManager.cancel(pending);
			}	
			if(dataintent != null) {
				alarmManager.cancel(dataintent);
			}
		}
		
		onTime = offTime = -1;
		Session.setLocked(false);
		regMessageHandler = null;
		// Status message tasks are deleted only when the server had enabled log mail.
		if(sessionSettings.enableLogMail)
			getStatusMessageHandler().deleteAllTasks();
		logoutCallback = cb;
		isLoggingOut = true;
		
		// With no network, the logged-out state is persisted and the callback's onFailure gets
		// USER_WAS_NOT_LOGGED_IN.
		if (!checkInternetConnection()) {
			storeLogginInfo(false,false);
			logoutCallback.onFailure(USER_WAS_NOT_LOGGED_IN, "user was not logged in");
		}
		
		
		// Not logged in on any server, so only the persisted flags are cleared and the facade is
		// disconnected.
		if(!isPrimaryLoggedIn && !isSecondaryLoggedIn) {
			
			storeLogginInfo(false,false);
			dm80Facade.disconnect();
			
		} else {
			
			visitController.cancelTimerTasks();
			
			isPrimaryLoggedIn = false;
			isSecondaryLoggedIn = false;
			storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
			dm80Facade.sendFirst(new LogoutPost() {
				// After the primary accepts the post, its queue is emptied, it disconnects 3 s
				// later, and the secondary is logged out.
				public void onSuccessfulSend() {
					dm80Facade.emptyOutQueue(getSender());
					isLoggingOut = false;
					EventLog.add("Logged out from: " + getSender().getAddress());
					delayDisconnect(getSender());
					logoutSecondary();
					EventLog.add("logoutSecondary klar");
				}

				@Override
				public void onFailureOrTimeout() {
					dm80Facade.emptyOutQueue(getSender());
					// Acts only if the logout is still pending. It disconnects the primary
					// immediately and still logs out the secondary.
					if (isLoggingOut) {
						isLoggingOut = false;
						EventLog.add("Failed to log out properly from: " + getSender().getAddress());
						getSender().disconnect();
						logoutSecondary();
					}
				}

				@Override
				public String toString() {
					return "LogoutPost";
				}
			});
		}
		resetUserInfo();
		if (logoutCallback != null) {
			logoutCallback.onSuccess();
		}
		
		sendDataIntent();
	}

	/**
	 * Posts the disconnect to the main looper 3000 ms later, so the caller returns before the
	 * client is closed.
	 */
	private void delayDisconnect(final Dm80Client client) {
		Handler handler = new Handler(Looper.getMainLooper());

			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					client.disconnect();
					EventLog.add("disconnect klar");
				}
			},3000);
	}

	public final VisitController getVisitHandler() {
		return visitController;
		
	}
	
	public final AlarmMonitor getAlarmMonitor() {
		return alarmController.getAlarmMonitor();
	}

	public final TaskHandler getTaskHandler() {
		return taskHandler;
	}
	
	/**
	 * Built lazily. logoutUser sets it to null, so the next call after logout creates a new
	 * handler.
	 */
	public final RegistrationMessageHandler getRegMsgHandler() {
		if (regMessageHandler == null) {
			regMessageHandler = new RegistrationMessageHandler(this, mContext);
		}
		return regMessageHandler;
	}
	
	public final LockMessageHandler getLockMsgHandler() {
		if (lockMsgHandler  == null) {
			lockMsgHandler = new LockMessageHandler(this);
		}
		return lockMsgHandler;
	}

	public Dm80ProxyWithDualConnections getDm80Facade() {
		return dm80Facade;
	}
	
	/**
	 * Same facade as getDm80Facade, but also sets isSendData so that loginUserAgain may log in
	 * from stored settings.
	 */
	public Dm80ProxyWithDualConnections getDm80FacadeOffline() {
		isSendData = true;
		return dm80Facade;
	}
	
	public StatusMessageConnection getStatusMessageConnection() {
		if (statusMessageConnection  == null) {
			statusMessageConnection = new StatusMessageConnection();
		}
		return statusMessageConnection;
	}

	public StatusMessageHandler getStatusMessageHandler() {
		if (statusMessageHandler == null) {
			statusMessageHandler = new StatusMessageHandler(this);
		}

		return statusMessageHandler;
	}

	/**
	 * A new helper is built on each call with the current username and the shared facade.
	 */
	public SttLoginHelper getSttLoginHelper() {
		return new SttLoginHelper(getUserName(), dm80Facade);
	}

	public interface LogoutCallback {
		public void onSuccess();

		public void onFailure(int reason, String msg);
	}

	public interface LoginCallback {
		public void onSuccess();

		public void onFailure(int reason, String msg);
	}

	public interface FetchNoteListCallback {
		public void onFetchNoteListDataReceived(Vector<NoteInfo> noteList);

		public void onFailure(int reason, String msg);
	}

	public interface RequiredDataCallback {
		public void onRequiredDataReceived();

		public void onFailure(int reason, String msg);
	}

	public interface FetchTesMessageListCallback {
		
		public void onSuccess(Vector<TesMessage> tesMessageList);
		
		public void onFailure(int reason, String msg);
	}
	
	/**
	 * The alarm controller is created before the facade because the facade receives it twice. Each
	 * server gets its own RsaCipher. The facade is static, so a second Session replaces the one
	 * every instance uses.
	 */
	public Session(NewAlarmUi alarmUi, Context context) {
		alarmController = new AlarmController(this, alarmUi);
		dm80_1_RsaCipher = new RsaCipher();
		dm80_2_RsaCipher = new RsaCipher();
		dm80Facade = new Dm80ProxyWithDualConnections(this, alarmController,alarmController,dm80_1_RsaCipher, dm80_2_RsaCipher);
		
		taskHandler = new TaskHandler(this);
		visitController = new VisitController(this);
		mContext = context;
		mVersionLoader = new VersionLoader(context);
		
		// The same private file the static helpers open through ApplicationState's context.
		mSharedSettings = mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same action and request
		// code 0 and replaces it with this one.
		Intent intent = new Intent("com.sttcondigi.com.KeepAlive");
		pendingIntentKeepAlive = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Intent i = new Intent (mContext, ConnectionStatusService.class);
		pendingConnectionIntent = PendingIntent.getService(mContext, 0, i, 0);
		
		Intent newIntent = new Intent("com.sttcondigi.com.Mail"); 
        pending = PendingIntent.getBroadcast( mContext, 0,
        		newIntent, 0 );
        
        
		Intent connectOnline = new Intent("com.sttcondigi.com.ConnectOnlineReceiver");
		mConnectPendingIntent = PendingIntent.getBroadcast(mContext, 0, connectOnline, PendingIntent.FLAG_CANCEL_CURRENT);

        
        Intent sendDataIntent = new Intent("com.senderservice.SEND_MESSAGE_DATA");
		dataintent = PendingIntent.getBroadcast(mContext, 0, sendDataIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// The first data-send broadcast fires 40 s after construction and then every 240000 ms (4
		// min).
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 40000,
				  4 * 60 * 1000, dataintent);
		//Set thread to get locked information
		(new Thread(new Runnable() {

			@Override
			public void run() {	
				// Restores the persisted lock flag off the calling thread. Until this thread runs,
				// isLocked keeps its previous value.
				isLocked = mSharedSettings.getBoolean(PREF_ISLOCKED, false);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// REMOVE_TIME_FROM_PLANNED_VISIT is the inverse of settings_show_time, which
				// defaults to true, so times show unless that setting is switched off.
				REMOVE_TIME_FROM_PLANNED_VISIT = !prefs.getBoolean("settings_show_time", true); 
				SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = prefs.getBoolean("settings_sort_list", false); 
				
			}
		})).start();
		
		try {
			// A failing load is swallowed, and the default SessionSettings built at the field
			// declaration stays in use.
			sessionSettings = SettingsStorage.get().loadSettings();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Restores visits with status 1 from the local database into the controller's planned
	 * activities and marks each one as started. A visit with person id -1 gets no consumer. Any
	 * other visit gets the stored ServiceConsumer, or one built from the visit's own fields.
	 * Common visits with status 1 are appended afterwards.
	 */
	public void loadOngoingVisits() {
		EventLog.add("loadOngoingVisits: Restoring visits from internal db");
		Vector<PersonnelActivity> plannedActivities = getVisitHandler().getPlannedActivities();

		VisitStorage vs = new VisitStorage(mContext);
		vs.dumpDataBase();
		Cursor c = vs.getVisitsWithStatus(new String[] { "1" });
		try {
			EventLog.add("Found " + c.getCount() + " visits to be restored");

			if(c.getCount() > 0) {
				c.moveToFirst();
				do {
					Visit v = vs.getVisitFromCursor(c);
					if (v != null) {
						if(v.status == 1) {
							v.started = true;
						}
						// A person id that is not a number throws into the catch below, which ends
						// the loop, so later rows are not restored.
						int person_id = Integer.parseInt(VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID));
						if(person_id == -1) {

							if(v.status == 1) {
								plannedActivities.add(v);
							}
						} else {

							String ssn = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_SSN);
							String person_server_id = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID);

							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());
							// Looks the consumer up by SSN and server id together. A miss returns
							// null and triggers the fallback copy below.
							Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_server_id);

							ServiceConsumer sc = PersonInfoStorage
									.getPersonInfoFromCursor(c2);
							c2.close();
							if (sc == null) {
								sc = new ServiceConsumer();
								sc.address = v.address;
								sc.serverId = "" + v.person_server_id;
								sc.ssn = v.person_ssn;
								sc.alarmCode = v.alarmCode;
								sc.city = v.city;
								sc.doorCode = v.doorCode;
								sc.firstName = v.firstName;
								sc.lastName = v.lastName;
								sc.importantNotes = v.importantNotes;
								sc.phoneNo = v.phoneNo;
								sc.keyInfo = v.keyInfo;
							}

							v.consumer = sc;
							if(v.status == 1) {
								plannedActivities.add(v);
							}
						}
					}

				} while (c.moveToNext());
			}

		} catch(Exception e) {
			EventLog.add("getVisitsWithStatus4:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		} finally {
			if (c != null){
				c.close();				
			}
		}
		
		CommonVisitStorage storage = new CommonVisitStorage(mContext);		

		Cursor cursor = storage.getVisitsWithStatus(new String[] { "1" });
		try {
			EventLog.add("Found " + cursor.getCount()
					+ " CommonVisit to be restored");

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					CommonVisit v = storage.getSimpleVisitFromCursor(cursor);
					if (v != null) {
						if (v.status == 1) {
							v.started = true;
							plannedActivities.add(v);
						}
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			EventLog.add("getVisitsWithStatus1:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		} finally {
			if (cursor != null){
				cursor.close();				
			}
		}
	}
	
	/**
	 * Rebuilds the controller's stored visits from rows with status 3. The list is cleared first,
	 * so calling this twice does not duplicate entries. The consumer lookup and fallback match
	 * loadOngoingVisits.
	 */
	public void loadFinishedVisits() {
		EventLog.add("loadFinishedVisits: Restoring visits from internal db");
		Vector<Visit> storedVisits = getVisitHandler().getStoredVisits();

		storedVisits.clear();
		
		VisitStorage vs = new VisitStorage(mContext);
		
		vs.dumpDataBase();
		
		Cursor c = vs.getFinishedVisits(new String[] { "3" });
		try {
			EventLog.add("Found " + c.getCount() + " visits to be restored");

			if(c.getCount() > 0) {
				c.moveToFirst();
				do {
					Visit v = vs.getVisitFromCursor(c);
					if (v != null) {
						
						int person_id = Integer.parseInt(VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID));
						if(person_id == -1) {
							
							if(v.status == 3) {
								
								storedVisits.add(v);
							}
						} else {
							
							String ssn = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_SSN);
							String person_server_id = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID);

							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());
							Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_server_id);

							ServiceConsumer sc = PersonInfoStorage
									.getPersonInfoFromCursor(c2);
							c2.close();
							if (sc == null) {
								sc = new ServiceConsumer();
								sc.address = v.address;
								sc.serverId = "" + v.person_server_id;
								sc.ssn = v.person_ssn;
								sc.alarmCode = v.alarmCode;
								sc.city = v.city;
								sc.doorCode = v.doorCode;
								sc.firstName = v.firstName;
								sc.lastName = v.lastName;
								sc.importantNotes = v.importantNotes;
								sc.phoneNo = v.phoneNo;
								sc.keyInfo = v.keyInfo;
							}

							v.consumer = sc;
							if(v.status == 3) {
								
								storedVisits.add(v);
							}
						}
						

					}

				} while (c.moveToNext());
			}

		} catch(Exception e) {
			EventLog.add("getVisitsWithStatus2:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		} finally {
			if (c != null){
				c.close();				
			}
		}
		
		CommonVisitStorage storage = new CommonVisitStorage(mContext);
		
		Cursor cursor = storage.getVisitsWithStatus(new String[] { "3" });
		try {
			EventLog.add("Found " + cursor.getCount()
					+ " CommonVisit to be restored");

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					CommonVisit v = storage.getSimpleVisitFromCursor(cursor);
					if (v != null) {
						if (v.status == 3) {
							
							storedVisits.add(v);
						}
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			EventLog.add("getVisitsWithStatus3:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		} finally {
			if (cursor != null){
				cursor.close();				
			}
		}
		
	}

	/**
	 * Sets only the static primary flag but persists both values. The in-memory secondary flag is
	 * left unchanged.
	 */
	public void storeLogginInfo(boolean isPrimaryloggedin,boolean isSecondaryLoggedin) {
		isPrimaryLoggedIn = isPrimaryloggedin;
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_LOGIN_PRIMARY,isPrimaryloggedin);
		editor.putBoolean(PREF_LOGIN_SECONDARY,isSecondaryLoggedin);
		editor.commit();
	}
	
	
	/**
	 * Persists Is_LoggedIn. reconnectSession reads it back through getLoggedInKeepData when it
	 * starts without network.
	 */
	private void storeisloggedinInfo(boolean active) {
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_LOGIN_KEEP_DATA,active);
		editor.commit();
	}
	
	/**
	 * Changes the in-memory flags only. Nothing is written to preferences.
	 */
	public void setloginInfo(boolean loggedIn,boolean secLoggedIn) {
		isPrimaryLoggedIn = loggedIn;
		isSecondaryLoggedIn = secLoggedIn;
	}

	/**
	 * Clears the cached user, then stores the name and each secret split at length / 2. For
	 * "abcdef", "abc" and "def" are stored. Team and personnel id parts are blanked until a login
	 * reply refills the personnel id.
	 */
	public void saveUserInfo(User user) {
		
		if (user != null) {
			resetUserInfo();
	
			SharedPreferences prefs = mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("username", user.name);
			String first = user.password.substring(0, user.password.length() / 2);
			String second = user.password.substring(user.password.length() / 2, user.password.length());
			editor.putString("passwordFirst", first.trim());
			editor.putString("passwordSecond", second.trim());
			String firstRSA = user.pwd2.substring(0, user.pwd2.length() / 2);
			String secondRSA = user.pwd2.substring(user.pwd2.length() / 2, user.pwd2.length());
			editor.putString("firstRSA", firstRSA.trim());
			editor.putString("secondRSA", secondRSA.trim());
			editor.putString("teamIdfirst", "");
			editor.putString("teamIdsecond", "");
			editor.putString(PREF_PERSONNEL_ID_FIRST_PART, "");
			editor.putString(PREF_PERSONNEL_ID_SECOND_PART, "");
			editor.commit();
		}
	}
	
	private void resetUserInfo() {
		sessionSettings.user = null;
	}

	/**
	 * Returns false when the flag was never stored.
	 */
	public boolean getPrimaryLogginInfo() {
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		boolean result = settings.getBoolean(PREF_LOGIN_PRIMARY,false);
		return result;
	}

	public boolean getSecondaryLogginInfo() {
		SharedPreferences settings =  mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		boolean result = settings.getBoolean(PREF_LOGIN_SECONDARY,false);
		return result;
	}
	
	
	
	
	private boolean getLoggedInKeepData() {
		SharedPreferences settings =  mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		boolean result = settings.getBoolean(PREF_LOGIN_KEEP_DATA,false);
		return result;
	}

	/**
	 * Joins the halves written by saveUserInfo and handleLoginResponse. Missing keys give empty
	 * strings, so the result is never null.
	 */
	public User getUserData() {
		
		User user = new User();
		SharedPreferences settings =  mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		user.name = settings.getString("username", "");
		String firstPas = settings.getString("passwordFirst", "");
		String secondPas = settings.getString("passwordSecond", "");
		user.password = firstPas + secondPas;
		String firstPasRSA = settings.getString("firstRSA", "");
		String secondPasRSA = settings.getString("secondRSA", "");
		user.pwd2 = firstPasRSA + secondPasRSA;
		String first = settings.getString("teamIdfirst", "");
		String second = settings.getString("teamIdsecond", "");
		user.teamId = first + second;
		String firstPersonnelPart = settings.getString(PREF_PERSONNEL_ID_FIRST_PART, "");
		String seconPersonneldPart = settings.getString(PREF_PERSONNEL_ID_SECOND_PART, "");
		user.personnelId = firstPersonnelPart + seconPersonneldPart;
		return user;
	}
	
	public void storeUpgradeAction(boolean action) {
		SharedPreferences settings =  mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_UPPGRADE_ACTION, action);
		editor.commit();
	}
	
	
	/**
	 * Writes true, the same value getUpgradeAction returns by default, so only
	 * storeUpgradeAction(false) makes it false.
	 */
	public static void  resetUpgradeAction() {
		SharedPreferences settings =  ApplicationState.getContext().getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_UPPGRADE_ACTION, true);
		editor.commit();
	}
	
	public boolean getUpgradeAction() {
		SharedPreferences settings =  mContext.getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		boolean result = settings.getBoolean(PREF_UPPGRADE_ACTION,true);
		return result;
	}
	
	
	/**
	 * True if any of Wi-Fi, mobile or Ethernet reports a connection. If an exception occurs,
	 * whatever was found before it is returned.
	 */
	public boolean checkInternetConnection() {
		boolean connected = false;

		try {
			ConnectivityManager connManager = (ConnectivityManager)  mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi =connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(mWifi != null && mWifi.isConnected()){

				connected = true;

			}
			NetworkInfo mMobile =connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mMobile!=null){
				if(mMobile.isConnected()) {
					connected = true;
				}
			}
			NetworkInfo ethernet =connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if(ethernet!=null){
				if(ethernet.isConnected()){
					connected = true;
				}

			}
		} catch (Exception e) {
			EventLog.add("exception "+ e.getMessage());
		}
		return connected;

	}
	
	/**
	 * List request keyed by "personid" with the given person GUID. getPersonInfo uses it.
	 */
	public class PersonInfoRequest extends ListRequest
	{
		public PersonInfoRequest(String value)
		{
			super("PersonInfo", "personid", value);
		}
	}
	
  public interface RegisterRFIDCallback {
		public void onSuccess(ServiceConsumer consumer);
		public void onFailure();
	}

	/**
	 * Deletes all alarms, visits, lock info and person info from the local stores.
	 */
	public void deleteDataInDataBase() {

		AlarmInfoStorage AS = new AlarmInfoStorage(ApplicationState.getContext());
		AS.deleteAllAlarms();

		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		vs.deleteAllVisits();

		LockInfoStorage ls = new LockInfoStorage(ApplicationState.getContext());
		ls.deleteAllLockInfo();

		PersonInfoStorage ps = new PersonInfoStorage(ApplicationState.getContext());
		ps.deleteAllPersonInfo();
	}
	
	
	/**
	 * Skipped when no secondary address is set. On success or failure during logout, both server
	 * flags are cleared and persisted by storeInfo. On success the secondary disconnects 3 s
	 * later; on failure it disconnects immediately.
	 */
	private void logoutSecondary() {
		
		try {
			String secAddress = dm80Facade.getSecondaryAddress();
			if (secAddress == null || secAddress.trim().length() == 0) {
				EventLog.add("Skipped login, no secondary DM80 specified.");
				return;
			}
			
			dm80Facade.sendFirstOnSecondary(new LogoutPost() {
				public void onSuccessfulSend() {
					dm80Facade.emptyOutQueue(getSender());
					EventLog.add("Logged out Secondary from: " + getSender().getAddress());
					isLoggingOut = false;
					isSecondaryLoggedIn = false;
					storeInfo(false, isSecondaryLoggedIn);
					delayDisconnect(getSender());
				}
				@Override
				public void onFailureOrTimeout() {
					if (isLoggingOut) {
						dm80Facade.emptyOutQueue(getSender());
						EventLog.add("Failed to log out properly from: " + getSender().getAddress());
						isSecondaryLoggedIn = false;
						storeInfo(false, isSecondaryLoggedIn);
						getSender().disconnect();
					}
				}

				@Override
				public String toString() {
					return "LogoutPost";
				}
			});
		} catch (Exception ex) {
			EventLog.addError("Failed logging in. ", ex);
		}	
		
	}

	/**
	 * Only while logged in on a server. Cancels the old schedule and repeats every
	 * keepAliveTimeout seconds, so 60 gives a first broadcast after 60000 ms and then every 60000
	 * ms.
	 */
	public void scheduleKeepAlive() {
		if (isPrimaryLoggedIn || isSecondaryLoggedIn) {
			EventLog.add("session scheduleKeepAlive");
			alarmManager.cancel(pendingIntentKeepAlive);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+getSettings().keepAliveTimeout * 1000,getSettings().keepAliveTimeout * 1000,pendingIntentKeepAlive);
		}
	}

	
	/**
	 * Schedules a single connect broadcast 300000 ms (5 min) from now, carrying the client number
	 * as the DM80Client extra.
	 */
	public void scheduleConnectEvent(int  client) {
		if(alarmManager != null){
			Intent connectingIntent = new Intent("com.sttcondigi.com.Connect");
			connectingIntent.putExtra("DM80Client", client);
			PendingIntent pendingConnectingIntent = PendingIntent.getBroadcast(mContext, 0, connectingIntent, 0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000,pendingConnectingIntent);
		}
	}

	
	
	/**
	 * Deletes all alarms, visits, lock info and person info. handleOnlineResponse calls it when
	 * the server asks for data to be erased.
	 */
	public void deleteDataBase() {

		AlarmInfoStorage AS = new AlarmInfoStorage(ApplicationState.getContext());
		AS.deleteAllAlarms();

		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		vs.deleteAllVisits();

		LockInfoStorage ls = new LockInfoStorage(ApplicationState.getContext());
		ls.deleteAllLockInfo();

		PersonInfoStorage ps = new PersonInfoStorage(ApplicationState.getContext());
		ps.deleteAllPersonInfo();
	}
	
	/**
	 * Clears the persisted flags and the user and marks a logout right away. The server logout and
	 * the deletion of stored settings then run on a background thread.
	 */
	public void deleteLoginInfo() {
		
		storeInfo(false, false);
		resetUserInfo();
		isLoggingOut = true;	
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if(dm80Facade != null) {
					logutFromServer();
				}
				SettingsStorage.get().deleteAllStoredSettings();
			}
		})).start();
		
	}
	
	/**
	 * Unlike storeLogginInfo, sets both static flags before persisting them.
	 */
	private void storeInfo(boolean isPrimaryloggedin,boolean isSecondaryLoggedin) {
		isPrimaryLoggedIn = isPrimaryloggedin;
		isSecondaryLoggedIn = isSecondaryLoggedin;
		SharedPreferences settings = ApplicationState.getContext().getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_LOGIN_PRIMARY,isPrimaryloggedin);
		editor.putBoolean(PREF_LOGIN_SECONDARY,isSecondaryLoggedin);
		editor.commit();
	}
	
	/**
	 * Cancels only the keep-alive alarm and sends a LogoutPost to the primary. A success
	 * disconnects it 3 s later and logs out the secondary.
	 */
	private void logutFromServer() {
		
		if(alarmManager != null && pendingIntentKeepAlive != null) {
			EventLog.add("logoutuser cancel alarmManager Intent");
			alarmManager.cancel(pendingIntentKeepAlive);
		}
		
		dm80Facade.sendFirst(new LogoutPost() {
			public void onSuccessfulSend() {
				EventLog.add("Logged out from: " + getSender().getAddress());
				isLoggingOut = false;
				delayDisconnect(getSender());
				logoutSecondary();
			}

			@Override
			public void onFailureOrTimeout() {
				// The failure path disconnects only if the primary flag is still set and the
				// logout is still pending.
				if (isPrimaryLoggedIn && isLoggingOut) {
					isLoggingOut = false;
					EventLog.add("Failed to log out properly from: " + getSender().getAddress());
					getSender().disconnect();
				}
			}

			@Override
			public String toString() {
				return "LogoutPost";
			}
		});
	}
	
	/**
	 * Sends the event log on a background thread.
	 */
	public void sendlog() {
		(new Thread() {
			public void run() {
				LogHandler.sendLogToPhone(dm80Facade, ApplicationState.getContext());
			}
		}).start();
	}
	
	
	/**
	 * First writes each planned Visit's consumer name, RFID, name and start time into the event
	 * log, ignoring any error, then sends the log on the same background thread.
	 */
	public void sendlogToUS() {
		(new Thread() {
			public void run() {
				try {
					
					Vector<PersonnelActivity> plannedActivities = visitController.getPlannedActivities();
					if (plannedActivities != null && plannedActivities.size() > 0) {
						for (PersonnelActivity pa : plannedActivities) {
							if (pa instanceof Visit) {
								
								Visit v1 = (Visit) pa;
								EventLog.add("****************************");
								EventLog.add(" PersonnelActivity visit info: " + v1.consumer.getName());
								if (v1.consumer.rfid != null) {
									EventLog.add(" PersonnelActivity rfid " + v1.consumer.rfid);
								}
								if (v1.getName() != null) {
									EventLog.add("PersonnelActivity visit name: " + v1.getName());
								} 
								if (v1.startTime != null) {
									EventLog.add("PersonnelActivity visit starttime " + v1.startTime);
								}
								EventLog.add("****************************");
							}
						}
					}
				} catch (Exception e) {
					
				}
				LogHandler.sendLogToPhone(dm80Facade, ApplicationState.getContext());
			}
		}).start();
	}

	
	/**
	 * A secondary reply becomes lastLoginResponse and fills the settings only when the primary is
	 * not logged in, so the primary's settings win. An accepted reply sets and persists the
	 * secondary flag. A rejection is reported with the primary's failure codes, again only when
	 * the primary is not logged in.
	 */
	private void handleSecondLoginResponse(LoginResponse response) {
		if(!isPrimaryLoggedIn){
			lastLoginResponse = response;
		}
		
	
		if(!isLoggingOut){
			
			if("Accepted".equals(response.status)){
				
				EventLog.add("Logged in.");
				if(!isPrimaryLoggedIn) {
					getUser().personnelId = response.personnelId;
					sessionSettings.applicationMode = response.application;
					sessionSettings.timeToStoreFinishedVisits = response.timeToStoreFinishedVisits;
					sessionSettings.callFinishConfirmationEnabled = response.callFinishedConfirmationEnabled;
					sessionSettings.autoRestartEnabled = response.autoRestartEnabled;
					sessionSettings.incomingCallTimeout = response.incomingCallTimeout;
					sessionSettings.monitorReminderTimeout = response.monitorReminderTimeout;
					sessionSettings.keepAliveTimeout = response.keepAliveTimeout;
					sessionSettings.requestTimeout = response.requestTimeout;
					sessionSettings.requestMaxRetryCount = response.requestMaxRetryCount;
					sessionSettings.NumberOfBeepVoiceAlarm = response.NumberOfBeepVoiceAlarm;
					sessionSettings.NumberOfBeepTechnicalAlarm = response.NumberOfBeepTechnicalAlarm;
					sessionSettings.lockSupportEnabled = response.isLockSupportEnabled;
					sessionSettings.alarmRejectButtonEnabled = response.alarmRejectButtonEnabled;
					sessionSettings.requiredAppUrl = response.requiredAppUrl;
					sessionSettings.requiredAppVersion = response.requiredAppVersion;
					sessionSettings.lockMessageEnabled = response.lockMessageEnabled;
					sessionSettings.expectedEndTime = response.expectedEndTime;
					sessionSettings.enableConnectionAlert = response.enableConnectionAlert;
					sessionSettings.keyLockTimeout = response.keyLockTimeout;
					sessionSettings.pinCodeEnabled = response.pinCodeEnabled;
					sessionSettings.enableLogMail = response.enableLogMail;
					sessionSettings.changeAlarmSignal = response.changeAlarmSignal;
					sessionSettings.visitStartClickMode = response.visitStartClickMode;
					sessionSettings.showAddressInMap = response.showAddressInMap;
					sessionSettings.enableAlarmRFID = response.enableAlarmRFID;
					sessionSettings.useNotesMode = response.useNotesMode;
					sessionSettings.enableExceptionNotes = response.enableExceptionNotes;
					sessionSettings.enableSharedVist = response.enableSharedVisit;
					sessionSettings.accessRights = response.accessRights;
					
					if(sessionSettings.isLockMode()) {
						sessionSettings.lockSupportEnabled = true;
					} 
				
					SharedPreferences.Editor editor = mSharedSettings.edit();
					editor.putString(PREF_APPLICATION_MODE, sessionSettings.applicationMode);
					String firstPart = response.personnelId.substring(0, response.personnelId.length() / 2);
					String secondPart = response.personnelId.substring(response.personnelId.length() / 2, response.personnelId.length());
					editor.putString(PREF_PERSONNEL_ID_FIRST_PART , firstPart.trim());
					editor.putString(PREF_PERSONNEL_ID_SECOND_PART , secondPart.trim());
					editor.commit();
					
					SettingsStorage.get().store(sessionSettings);
					
					LoggedInUser liu = LoggedInUser.getInstance();
					liu.user = sessionSettings.user;
				
				}
				// Already flagged on the secondary with no primary, which is the reconnect case:
				// the post-login steps rerun and queued task and lock messages are flushed.
				if(isSecondaryLoggedIn) {
					storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
					if(!isPrimaryLoggedIn){
						secondaryAfterFirstLogin();
						setFirstLoggin = false;
						taskHandler.checkTmQueue();
						if(getSettings().lockMessageEnabled) {
							if(lockMsgHandler == null) {
								lockMsgHandler = new LockMessageHandler(this);
							}
							lockMsgHandler.checklmQueue();
						}
					}
				} else {
					// First acceptance on the secondary. The post-login steps run only if the
					// primary has not already done them.
					isSecondaryLoggedIn = true;
					storeLogginInfo(isPrimaryLoggedIn,isSecondaryLoggedIn);
					if(!isPrimaryLoggedIn){
						secondaryAfterFirstLogin();
					}
				}
			} else {
				if(!isPrimaryLoggedIn){
					
					if ("BadCredentials".equals(lastLoginResponse.status)) {
						
						EventLog.add("Bad credentials secondary");
						notifyLoginFailure(3, "");
						
					} else if ("BadPhoneNumber".equals(lastLoginResponse.status)) {
						
						EventLog.add("Bad phone number");
						notifyLoginFailure(4, "");
						
					} else if ("BadProtocolVersion".equals(lastLoginResponse.status)) {
						
						EventLog.add("BadProtocolVersion");
						notifyLoginFailure(0, "");
					} else if ("NoPermissions".equals(lastLoginResponse.status)) {
							
							EventLog.add("No Permissions");
							notifyLoginFailure(14, "");
						}
					dm80Facade.disconnect();
					
				}
				
			}
		}
	}
	
	/**
	 * Internal secondary login used after a primary failure or a first login. It skips when no
	 * address is set, sends the secondary cipher's AES key, and continues to the login request
	 * whether or not that is acknowledged.
	 */
	private void loginUserToSecondDm80(){
		EventLog.add("Logging in to secondary DM80...");
		
		lastLoginResponse = null;
		try {
			String secAddress = dm80Facade.getSecondaryAddress();
			if (secAddress == null || secAddress.trim().length() == 0) {
				EventLog.add("Skipped login, no secondary DM80 specified.");
				return;
			}
			
			final StoredSettings s = SettingsStorage.get().getStoredSettings();
			dm80Facade.sendAuthenticationOnSecondary(new AuthRequiredRequest(dm80_2_RsaCipher.getAESKey()) {
				@Override
				public void onAck() {
					loginUserToSecondaryDM80(s);
				}

				@Override
				public void onFailureOrTimeout() {
					loginUserToSecondaryDM80(s);
				}
			});
		} catch (Exception ex) {
			EventLog.addError("Failed logging in. ", ex);
		}
	}
	
	/**
	 * Any LoginResponse resets the secondary counter before handleSecondLoginResponse checks its
	 * status. A timeout disconnects the secondary.
	 */
	private void loginUserToSecondaryDM80(final StoredSettings s){
		mPhoneSettings = loadPhoneSettings();
		dm80Facade.sendFirstOnSecondary(new LoginRequest(getUser().name, getUser().password, s.getPhoneNumber(), getUser().pwd2, mPhoneSettings) {
			@Override
			public void onResponse(Object data) {
				if (data instanceof LoginResponse) {
					LoginResponse response = (LoginResponse) data;
						dm80Facade.resetSecondaryCounter();
						handleSecondLoginResponse(response);
				} else {
					EventLog.add("Failed to log in on secondary: " + data);
				}
			}

			@Override
			public void onFailureOrTimeout() {
				EventLog.add("failed to log in on secondary dm80");
				dm80Facade.disconnectSecondary();
				
				// The primary's earlier rejection is reported only if this secondary timeout
				// happens while neither the secondary nor the primary is recorded as logged in.
				if(!isPrimaryLoggedIn && !isSecondaryLoggedIn && primaryLoginResponse != null){
				if ("BadCredentials".equals(primaryLoginResponse.status)) {
					
					EventLog.add("Bad credentials secondary");
					notifyLoginFailure(3, "");
					
				} else if ("BadPhoneNumber".equals(primaryLoginResponse.status)) {
					
					EventLog.add("Bad phone number");
					notifyLoginFailure(4, "");
					
				} else if ("BadProtocolVersion".equals(primaryLoginResponse.status)) {
					
					EventLog.add("BadProtocolVersion");
					notifyLoginFailure(0, "");
					} else if ("NoPermissions".equals(primaryLoginResponse.status)) {
						
						EventLog.add("No Permissions");
						notifyLoginFailure(14, "");
					}
				}
			}

			@Override
			public String toString() {
				return "SecondaryLoginRequest";
			}
		});
	}
		
		/**
		 * Same post-login steps as afterFirstLogin, except that it does not log into the online
		 * server or the secondary. Under ENABLE_MAIL the first mail goes out after 120 s.
		 */
		private void secondaryAfterFirstLogin() {
			SoundUtil.stopAlarmSound();
			SharedPreferences.Editor newEditor = mSharedSettings.edit();
			newEditor.putBoolean(PREF_PINCODE_ENABLED, sessionSettings.pinCodeEnabled);
			newEditor.putInt(PREF_LOCK_TIME, sessionSettings.keyLockTimeout);
			newEditor.commit();		
			if (!getUserList().contains(getUser())) { 
				getUserList().addElement(getUser());
			}
		
			int mailValue =  mSharedSettings.getInt(PREF_MAIL_LOG, DEFAULT_MAIL);
			
			alarmManager.cancel(pendingConnectionIntent);
			alarmManager.cancel(pending);


			switch (mailValue) {
			case ENABLE_MAIL:
				
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 15000,PERIOD, pendingConnectionIntent);
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+120000, SEND_MAIL, pending);
				
				break;

			case DEFAULT_MAIL:
				
				if(sessionSettings.enableLogMail){
					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 15000,PERIOD, pendingConnectionIntent);
					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+122000, SEND_MAIL, pending);
					
					SharedPreferences.Editor editor3 = mSharedSettings.edit();
					editor3.putBoolean(PREF_SETTINGS_MAIL_LOG, true);
					editor3.commit();
				}

				break;
			}

			boolean isAlarmModeSelected = sessionSettings.isAlarmMode();
			
			if (isAlarmModeSelected) {
				dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
				scheduleKeepAlive();
			} else {
				dm80Facade.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
			}
			
				
			boolean useSimpleAlarmLoginProcedure = isAlarmModeSelected && !sessionSettings.isActionMode() ? true : false;
			
			if (isAlarmModeSelected && dm80Facade.isConnected()) {
				alarmController.requestReasonList();
			}
			
			if(useSimpleAlarmLoginProcedure && !getSettings().lockSupportEnabled) {
				notifyLoginSuccess();
			} else {
				if(dm80Facade.isConnected()) {
					dm80Facade.send(new ListRequest("TeamList", "PersonnelID", getUser().personnelId) {
						@Override
						public void onResponse(Object data) {
							sessionSettings.teamList = (Vector<Team>) data;
							teamSelectionResponed = true;
							notifyLoginSuccess();
						}

						@Override
						public void onFailureOrTimeout() {
							if(isAlarmModeSelected){
								teamSelectionResponed = false;
								notifyLoginSuccess();
							}
						}

						@Override
						public String toString() {
							return "TeamListRequest";
						}
					});
				}
			}
		}

		
	/**
	 * Loads queued task messages from storage and flushes them. When lock messages are enabled, it
	 * replaces any lock handler with a new one that loads and flushes its own queue.
	 */
	public void loadAllStoredMessages() {
			taskHandler.loadAllTaskMessages();
			taskHandler.checkTmQueue();
			
			if(getSettings().lockMessageEnabled){
				lockMsgHandler = new LockMessageHandler(this);
				lockMsgHandler.loadAllLockMessages();
				lockMsgHandler.checklmQueue();
			}
	}
	
	/**
	 * Flushes the queues only. Unlike loadAllStoredMessages, it never creates a lock handler.
	 */
	public void startSendDataIfAvailable() {
		if (taskHandler != null) {
			taskHandler.checkTmQueue();
		}
		if (getSettings().lockMessageEnabled) {
			if (lockMsgHandler != null) {
				lockMsgHandler.checklmQueue();
			}
		}
	}
	
	/**
	 * Sends the primary address, phone number and application mode to the online server over the
	 * status message connection. A timeout is ignored, and only handleOnlineResponse schedules the
	 * next contact.
	 */
	public void loginOnlineServer() {
		EventLog.add("Logging in on Online Server.");
		try {
			final StoredSettings s = SettingsStorage.get().getStoredSettings();

			getStatusMessageConnection().send(new OnlineLoginRequest(dm80Facade.getPrimaryAddress(), s.getPhoneNumber(),getSettings().applicationMode) {
				@Override
				public void onResponse(Object data) {
					if (data instanceof OnlineResponse) {
						OnlineResponse response = (OnlineResponse) data;
						handleOnlineResponse(response);
					} else {
						EventLog.add("Failed to login on Online Server.");
					}
				}

				@Override
				public void onFailureOrTimeout() {
				}

				@Override
				public String toString() {
					return "OnlineLoginRequest";
				}

			});

		} catch(Exception ex) {
			EventLog.addError("Failed logging in on Online Server. ", ex);
		}
	}
	
	
	/**
	 * An accepted reply is acknowledged, and its message, URL and version are copied only when
	 * non-empty, while autoUpdate is always copied. The reply can switch log mail on or off and
	 * may erase all local data and login info before opening HomeActivity. Every path, including
	 * exceptions, schedules the next online connect.
	 */
	private void handleOnlineResponse(OnlineResponse response) {
		
		try {
			if("Accepted".equals(response.status)){
				EventLog.add("Logged  in handleOnlineResponse.");
				StoredSettings s = SettingsStorage.get().getStoredSettings();
				getStatusMessageConnection().send(new OnlineHandeldRequest(s.getPhoneNumber()));
				if (!TextUtils.isEmpty(response.messageToUser)) {
					sessionSettings.messageToUser = response.messageToUser;
				}
				sessionSettings.autoUpdateApp = response.autoUpdate;
				if (!TextUtils.isEmpty(response.requiredAppUrl)) {
					sessionSettings.requiredAppUrl = response.requiredAppUrl;
				}
				if (!TextUtils.isEmpty(response.requiredAppVersion)) {
					sessionSettings.requiredAppVersion = response.requiredAppVersion;
				}
				
				if(!TextUtils.isEmpty(response.enableLogMail)) {
					if(response.enableLogMail.equals("Enable")) {
						turnonLog();
					} else if(response.enableLogMail.equals("Disable")) {
						cancelLog();
					}
				}
				
				if(response.eraseData) {
					deleteDataBase();
					deleteLoginInfo();
					Intent intent1 = new Intent(mContext, HomeActivity.class);
					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent1);
				}
				
				Intent connectOnline = new Intent("com.sttcondigi.com.ConnectOnlineReceiver");
				PendingIntent connectPendingIntent = PendingIntent.getBroadcast(mContext, 0, connectOnline, PendingIntent.FLAG_CANCEL_CURRENT);
				// keepAliveTime is in seconds. For example, 300 gives 300000 ms.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ response.keepAliveTime * 1000, connectPendingIntent);
				
			} else {
				EventLog.add("NOT Logged  in handleOnlineResponse.");
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ response.keepAliveTime * 1000, mConnectPendingIntent);	
			}
		} catch (Exception e) {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ response.keepAliveTime * 1000, mConnectPendingIntent);	
		}
		
	}
	
	public void cancelOnlineIntent() {
		alarmManager.cancel(mConnectPendingIntent);
	}
	
	/**
	 * True when the lock install bit is set in accessRights or the settings are in lock admin
	 * mode.
	 */
	public boolean isLockAdmin() {
		boolean result = false;
		if((getSettings().accessRights & ACCESS_RIGHTS_LOCK_INSTALL) == ACCESS_RIGHTS_LOCK_INSTALL) {
			result = true;
		} else if (getSettings().isLockAdminMode()) {
			result = true;
		}
		
		return result;
	}
	
	public boolean isRfidInstaller() {
		boolean result = false;
		if((getSettings().accessRights & ACCESS_RIGHTS_RFID_INSTALLER) == ACCESS_RIGHTS_RFID_INSTALLER) {
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Wraps each of the consumer's locks in a LockUserInfo. Returns an empty vector when the
	 * consumer has no lock list.
	 */
	public Vector<LockUserInfo> getNumberOfLocks(ServiceConsumer consumer) {
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if(consumer.locks != null) {
			for(int i =0; i < consumer.locks.size(); i++) {
				LockInfo info = consumer.locks.get(i);
				LockUserInfo userinfo = new LockUserInfo(consumer, info);
				lockinfos.add(userinfo);
			}
		}
		return lockinfos;
	}
	
	/**
	 * Device and server details filled by loadPhoneSettings and sent with each LoginRequest.
	 */
	public class PhoneSettings{
		public String IMEI;
		public String IMSI;
		public String SIMCardOperator;
		public String Manufacturer;
		public String PhoneModel;
		public String PhoneName;
		public String OSVersion;
		public String ServerAddress;
		public String SecondaryServerAddress;
	}
	
	/**
	 * Builds the device details for a login. Server addresses come from the default preferences
	 * and default to empty strings. An SDK level of 19, for example, gives "Android 19".
	 */
	public PhoneSettings loadPhoneSettings() {
		PhoneSettings settings = new PhoneSettings();
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		settings.IMEI = telephonyManager.getDeviceId();
		settings.IMSI = telephonyManager.getSimSerialNumber();
		settings.SIMCardOperator = telephonyManager.getSimOperatorName();
		settings.Manufacturer = Build.MANUFACTURER;
		settings.PhoneModel = Build.MODEL;
		settings.PhoneName = prefs.getString("phone_name", "");
		settings.ServerAddress = prefs.getString("setting_dm80_1", "");
        settings.SecondaryServerAddress = prefs.getString("setting_dm80_2", "");
		settings.OSVersion = "Android " + Build.VERSION.SDK_INT;
		return settings;
		
	}
	
	/**
	 * An acknowledgement reports success with a null consumer. A negative acknowledgement or a
	 * timeout reports failure.
	 */
	public void sendRegistrationRFID(final RegisterRFIDCallback callback, String rfidcode, String personGUID) {
		dm80Facade.send(new RegisterRFIDPost(rfidcode, personGUID, getUser().personnelId) {

			@Override
			public void onAck() {
				callback.onSuccess(null);

			}

			@Override
			public void onNack() {
				callback.onFailure();
			}

			@Override
			public void onFailureOrTimeout() {
				callback.onFailure();
			}

		});
	}
	
	/**
	 * Fetches the consumer from the server and succeeds only when its first or second RFID matches
	 * newRFID, ignoring case. The local copy of a different consumer holding that RFID then has
	 * both RFIDs cleared before the fetched consumer is saved.
	 */
	public void getPersonInfo(final RegisterRFIDCallback callback, String personGUID, String newRFID) {
		dm80Facade.send(new PersonInfoRequest(personGUID)
		{
			@Override
			public void onResponse(Object data)
			{
				if(data != null)
				{
					ServiceConsumer consumer = (ServiceConsumer) data;
					try {
						if(!TextUtils.isEmpty(consumer.rfid)) {
							if(!TextUtils.isEmpty(newRFID) && (consumer.rfid.toLowerCase().equals(newRFID.toLowerCase()) || (consumer.rfidSecond!= null && consumer.rfidSecond.toLowerCase().equals(newRFID.toLowerCase())))) {
								PersonInfoStorage pis = new PersonInfoStorage(
										ApplicationState.getContext());
								ServiceConsumer oldServiceConsumer = PersonInfoStorage.getPersonInfoFromCursor(pis.getPersonInfoCursorByRfid(newRFID));
								if(oldServiceConsumer != null) {
									if(!oldServiceConsumer.serverId.equals(personGUID)) {
										oldServiceConsumer.rfid = "";
										oldServiceConsumer.rfidSecond = "";
										pis.updateServiceConsumer(oldServiceConsumer);
									}
								}
								
								
								pis.updateServiceConsumer(consumer);
								callback.onSuccess(consumer);
								
								
							}else{
								callback.onFailure();
							}
						}else{
							callback.onFailure();
						}
					} catch (Exception e) {
						EventLog.addError("Rfid error", e);
						callback.onFailure();
					}
				}
			}

			@Override
			public void onFailureOrTimeout()
			{
				callback.onFailure();
			}
		});
	}
	
	/**
	 * Restores the constructor's schedule: first after 40 s, then every 4 min.
	 */
	public void sendDataIntent() {
		if(alarmManager != null) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 40000,
					  4 * 60 * 1000, dataintent);
		}
	}
	
	/**
	 * Returns false if the storage check throws.
	 */
	public boolean isOnGoingVisit() {
		boolean z = false;
		try {
			VisitStorage vs = new VisitStorage(mContext);
			z = vs.isOngoingVisit();
		} catch(Exception e) {
			
		}
		return z;
		
	}
	
	public void setTimeChanged(boolean timeChanged) {
		SharedPreferences.Editor editor = mSharedSettings.edit();
		editor.putBoolean(PREF_TIME_CHANGED, timeChanged);
		editor.commit();
	}
	
	public boolean isTimeChaned() {
		return  mSharedSettings.getBoolean(PREF_TIME_CHANGED, false);
	}
	
	public TesMessage getActiveMessage() {
		return tesMessage;
	}
	
	public void setActiveMessage(TesMessage tesMessage) {
		this.tesMessage = tesMessage;
	}
	
	public Boolean isNewMessage() {
		return newMessage;
	}
	
	/**
	 * Only a true value notifies the home activity, with message what 2. Errors while sending are
	 * ignored.
	 */
	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
		if(mMessengerHomeActivity != null && newMessage) {
			try {
				Message msg = Message.obtain(null,2);
				mMessengerHomeActivity.send(msg);
			} catch(Exception e){
				
			}
		}
	}
	
	public void setMessenger(Messenger messenger) {
		mMessengerHomeActivity = messenger;
	}

	/**
	 * Cancels all four repeating alarms, empties every outgoing queue on both clients and
	 * disconnects.
	 */
	public void stopData() {
		if(alarmManager != null) {
			EventLog.add("Cancel alarmManager Intent");
			if(pendingIntentKeepAlive != null) {
				alarmManager.cancel(pendingIntentKeepAlive);
			}
			if(pendingConnectionIntent != null) {
				alarmManager.cancel(pendingConnectionIntent);
			}
			if(pending != null) {
				alarmManager.cancel(pending);
			}
			if(dataintent != null) {
				alarmManager.cancel(dataintent);
			}
		}
		getDm80Facade().emptyAllOutQueue(getDm80Facade().getPrimaryClient());
		getDm80Facade().emptyAllOutQueue(getDm80Facade().getSecondaryClient());
		getDm80Facade().disconnect();
	}
	
	/**
	 * The alarms are cancelled only while the primary is logged in. CANCEL_MAIL is always
	 * persisted, so later logins leave the log alarms off.
	 */
	public void cancelLog() {
		if(isPrimaryLoggedIn && alarmManager != null){
			alarmManager.cancel(pendingConnectionIntent);
			alarmManager.cancel(pending);
		}
		SharedPreferences settings =  ApplicationState.getContext().getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_MAIL_LOG, CANCEL_MAIL);
		editor.commit();
	}
	
	/**
	 * Reschedules at once only while the primary is logged in: the connection service after 15 s,
	 * mail after 120 s. ENABLE_MAIL is always persisted, so the next login schedules both.
	 */
	public void turnonLog() {
		if(isPrimaryLoggedIn && alarmManager != null){
			alarmManager.cancel(pendingConnectionIntent);
			alarmManager.cancel(pending);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 15000,PERIOD, pendingConnectionIntent);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+120000, SEND_MAIL, pending);
		}
		SharedPreferences settings =  ApplicationState.getContext().getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_MAIL_LOG, ENABLE_MAIL);
		editor.commit();
	}
	
	/**
	 * Restores the login flags and settings from storage. With network, it flags a first login and
	 * logs in again if either server flag was set. Without network, it restores the offline state:
	 * the keep-data flag, the user, and the PIN setting and lock timeout, which default to false
	 * and 30.
	 */
	public synchronized void  reconnectSession(){
		isPrimaryLoggedIn = getPrimaryLogginInfo();
		isSecondaryLoggedIn = getSecondaryLogginInfo();
		
		SessionSettings ss = SettingsStorage.get().loadSettings();
		if(ss != null){
			EventLog.add("Reload settings");
			sessionSettings = ss;
		}
		
		
			if(checkInternetConnection()) {
				internetConnected = true;
				EventLog.add("internetConnected 1: " + internetConnected);
				setFirstLoggin = true;
				EventLog.add("isPrimaryLogged in = "+isPrimaryLoggedIn);
				EventLog.add("isSecondaryLoggedIn in = "+isSecondaryLoggedIn);
				if(isPrimaryLoggedIn || isSecondaryLoggedIn) {
					loggin();
				}
				
			} else {
				Is_LoggedIn = getLoggedInKeepData();
				
				//No internet
				User user = getUserData();
				if(user == null){
					EventLog.add("username is null");
				} else {
					EventLog.add("username is: " + user.name);
				}
				LoggedInUser.getInstance().user = user;
	
				internetConnected = false;
				EventLog.add("internetConnected 2: " + internetConnected);

				if(sessionSettings != null) {
					sessionSettings.pinCodeEnabled = mSharedSettings.getBoolean(PREF_PINCODE_ENABLED, false);
					sessionSettings.keyLockTimeout = mSharedSettings.getInt(PREF_LOCK_TIME, 30);
				}
			}
		}
	
	/**
	 * Offline login: succeeds only when the name and password equal the stored ones. A match marks
	 * the session logged in, persists that, and loads stored messages for later sending.
	 * internetConnected is always cleared.
	 */
	public boolean reconnectAfterSpecialLogout(String userName, String pwd){
		boolean result = false;
		SessionSettings ss = SettingsStorage.get().loadSettings();
		if(ss != null) {
			sessionSettings = ss;
		}
		isPrimaryLoggedIn = getPrimaryLogginInfo();
		isSecondaryLoggedIn = getSecondaryLogginInfo();
		
		User user = getUserData();
		if(user == null){
			EventLog.add("username is null");
		} else {
			LoggedInUser.getInstance().user = user;
			if(userName.equals(user.name) && pwd.equals(user.password)) {
				result = true;
				Is_LoggedIn = true;
				isLoggingOut = false;
				storeisloggedinInfo(Is_LoggedIn);
				loadAllStoredMessages();
			}
		}
		
		internetConnected = false;
		EventLog.add("internetConnected 4: " + internetConnected);
		
		return result;
	}

	
	/**
	 * Rebuilds the user from preferences, records the app version, reloads settings and empties
	 * both queues, then logs in. The callback records whether the server could be reached.
	 */
	private void loggin() {
		User user = getUserData();
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		if(user == null){
			EventLog.add("username is null");
		} else {
			EventLog.add("username is: " + user.name);
		}
		loggedInUser.user = user;
		loggedInUser.applicationVersion = mVersionLoader.getVersionNameAndCode().toString();
		
		SettingsStorage.get().loadSettings(mContext);
		dm80Facade.emptyOutQueue(getDm80Facade().getPrimaryClient());
		dm80Facade.emptyOutQueue(getDm80Facade().getSecondaryClient());
		
        		loginUser(user,   new Session.LoginCallback() {

        			@Override
        			public void onSuccess() {
					internetConnected = true;
        			}

        			@Override
        			public void onFailure(int reason, String msg) {
        				internetConnected = false;
        			}

        		});
	}
}
