/*
 * Runs the sign-in screen. It checks the entered credentials and the stored connection settings,
 * builds a User for the session to log in, and then goes to team selection or a home screen,
 * depending on the session's mode settings. Dialogs appear only while the activity is visible. The
 * static isLoading flag is set by dialogShow and cleared by dialogDismiss, and it keeps onResume
 * from redirecting during a login. A delayed MSG_CANCEL_RUN message acts as a three-minute login
 * timeout that both login callbacks cancel. A pop-up menu opens settings, a user list, about, or
 * log sending with a screenshot.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.acra.ErrorReporter;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.PreviousUsers;
import se.evvitor.sttmobile.data.Team;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.dialogs.LoginDialogs;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CryptoUtil;
import se.evvitor.sttmobile.wizard.MainActivity;

public class LoginActivity extends SttMobileActivity {

	/**
	 * Preference keys. Within this class only PREF_LOGGIN_TIME is written, after a successful
	 * login.
	 */
	public static final String PREF_USER_NAME = "username", PREF_LOGOUT_TIME = "logoutTime",PREF_LOGGIN_TIME="logginTime";
	public static final String PREF_USER_PASSWORD_FIRSTPART = "passwordFirst", PREF_USER_PASSWORD_SECONDPART = "passwordSecond";
	public static final String PREF_USER_RSA_PASSWORD_FIRSTPART = "firstRSA", PREF_USER_RSA_PASSWORD_SECONDPART = "secondRSA";
	/**
	 * Boolean intent extra; when true, onResume shows dialog 1337 and calls stopData on the
	 * session.
	 */
	public static final String SHOW_INVALID_SESSION = "SHOW_INVALID_SESSION";
	/**
	 * Handles the login timeout. dialogShow does nothing while the activity is hidden, so the
	 * message reposts itself every 10 s until the dialog can be shown; without that the timeout
	 * would pass silently.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CANCEL_RUN:
				// Retry later while the activity is not visible.
				if (isActivityVisible)
				{
					dialogShow(2);
				} else {
					if (mHandler != null) {
						Message msg1 = mHandler.obtainMessage(MSG_CANCEL_RUN);
						mHandler.sendMessageDelayed(msg1, 10000);
					}
				}

				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Static so that other screens can read it through isLoading() without an instance. It is true
	 * from a visible dialogShow until the next dialogDismiss, whatever the dialog is.
	 */
	private static boolean isLoading = false;
	private DialogFragment mDialogFragment;
	/**
	 * MSG_CANCEL_RUN is 100, the literal the login callbacks pass to removeMessages. ID_SETTINGS
	 * and SELECT_GROUP are both 1, but one is a menu action id and the other a request code, so
	 * they never meet.
	 */
	private static final int MSG_CANCEL_RUN = 100, ID_SETTINGS = 1,
			ID_GET_USERS = 2, ID_ABOUT = 3, ID_SEND_LOG = 4, SELECT_GROUP = 1;
	SharedPreferences mPrefs;
	ImageView mSettingImage;
	public static final int NOTFICATION_ID = 145635;
	/**
	 * Gates dialogShow. It is set only on the non-redirecting path of onResume and cleared in
	 * onPause.
	 */
	private boolean isActivityVisible = false;
	/**
	 * Set in onCreate and cleared after the settings wizard opens or on destroy, so the
	 * missing-settings check runs at most once per creation.
	 */
	boolean mLaunchedFirstTime = false;
	private NfcIntentHandler nfc;
	
	public void onPause() {
		super.onPause();
		// Pairs with enableForeground in onResume, so NFC foreground dispatch is active only while
		// this screen is in front.
		nfc.disableForeground();
		EventLog.add("LoginActivity NotVisible");

		isActivityVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mLaunchedFirstTime = false;

	}

	public void onResume() {
		super.onResume();
		nfc.enableForeground();
		EventLog.add("LoginActivity Visible");
		if (session() != null) {
			boolean isPrimaryloggedin = session().getPrimaryLogginInfo();
			boolean isSecondaryloggedin = session().getSecondaryLogginInfo();
			// Copies the session's primary and secondary login flags into setloginInfo before
			// isLoggedIn is checked.
			session().setloginInfo(isPrimaryloggedin, isSecondaryloggedin);
			// Redirects only when logged in and neither this screen nor TeamSelectionActivity is
			// mid-login; otherwise a login in progress would be torn away. Lock mode goes to
			// LockHomeActivity, any other mode to HomeActivity, and this screen finishes.
			if (session().isLoggedIn() && !isLoading
					&& !TeamSelectionActivity.isLoading()) {
				EventLog.add("Already logged in, redirecting...");
				if (session().getSettings().isLockMode()) {
					startActivity(new Intent(LoginActivity.this,
							LockHomeActivity.class));
				} else {
					startActivity(new Intent(LoginActivity.this,
							HomeActivity.class));
				}
				finish();
				return;
			} else if (!isLoading
					&& !TeamSelectionActivity.isLoading()
					&& session() != null
					&& session().getSettings() != null
					&& session().isLoggedIn()) {
				if (session().getSettings().isLockMode()) {
					startActivity(new Intent(LoginActivity.this,
							LockHomeActivity.class));
				} else {
					startActivity(new Intent(LoginActivity.this,
							HomeActivity.class));
				}
				finish();
				return;
			} else {
				if (mLaunchedFirstTime) {
					String phoneNumber = mPrefs.getString("setting_phone", "")
							.trim();
					String dm801adress = mPrefs.getString("setting_dm80_1", "")
							.trim();

					if (TextUtils.isEmpty(dm801adress)) {
						Intent settings = new Intent(LoginActivity.this,
								MainActivity.class);

						startActivity(settings);
						mLaunchedFirstTime = false;
					} else if (TextUtils.isEmpty(phoneNumber)) {
						Intent settings = new Intent(LoginActivity.this,
								MainActivity.class);

						startActivity(settings);
						mLaunchedFirstTime = false;
					}

				}
				isActivityVisible = true;
			}
		}
		// onNewIntent never calls setIntent, so this reads the extra from the intent that created
		// the activity, again on each resume that does not redirect.
		if (getIntent().getBooleanExtra(SHOW_INVALID_SESSION, false)) {
			dialogShow(1337);
			session().stopData();
		}
	}

	/**
	 * Called when an intent reaches this existing instance. It only fills the username field from
	 * a non-empty "userName" extra.
	 */
	public void onNewIntent(Intent intent) {		
		if (intent != null) {
			String s = intent.getStringExtra("userName");
			if (s != null && !TextUtils.isEmpty(s)) {
				EditText mUserName = (EditText) findViewById(R.id.txt_username);
				mUserName.setText(s);
			}
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here because onResume and onPause call into it on every visibility change.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);
		
		VersionLoader versionLoader = new VersionLoader(this);	
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		// Stores the version name and code in the LoggedInUser singleton.
		loggedInUser.applicationVersion = versionLoader.getVersionNameAndCode();

				
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Loads the stored settings into SettingsStorage before the title bar and the login views
		// are set up.
		SettingsStorage.get().loadSettings(this);
		mLaunchedFirstTime = true;

		TitleBarHelper.registerContentAndCustomTitle(R.layout.login, this,
				session());

		mSettingImage = (ImageView) findViewById(R.id.logout_image);
		mSettingImage.setImageResource(R.drawable.settings);
		mSettingImage.setVisibility(View.VISIBLE);
		mSettingImage.setPadding(0, 25, 15, 0);

		final ActionItem settings = new ActionItem(ID_SETTINGS,
				getResources().getString(R.string.title_settings),
				getResources().getDrawable(android.R.drawable.ic_menu_preferences));
		final ActionItem getUsers = new ActionItem(ID_GET_USERS,
				getResources().getString(R.string.menu_get_user),
				getResources().getDrawable(android.R.drawable.ic_menu_my_calendar));
		final ActionItem about = new ActionItem(ID_ABOUT, getResources()
				.getString(R.string.title_about),
				getResources().getDrawable(android.R.drawable.ic_menu_info_details));
		final ActionItem sendLog = new ActionItem(ID_SEND_LOG, getResources()
				.getString(R.string.menu_send_log), getResources().getDrawable(android.R.drawable.ic_menu_send));

		// Menu shown from the settings icon. The listener dispatches on the action id, not on the
		// position.
		final QuickAction quickAction = new QuickAction(this,
				QuickAction.VERTICAL);

		quickAction.addActionItem(settings);
		quickAction.addActionItem(getUsers);
		quickAction.addActionItem(about);
		quickAction.addActionItem(sendLog);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == ID_SETTINGS) {
							Intent settings = new Intent(LoginActivity.this,
									MainActivity.class);

							startActivity(settings);
						} else if (actionId == ID_GET_USERS) {
							Intent prevActiveUsers = new Intent(
									LoginActivity.this,
									UserSelectionActivity.class);
							startActivity(prevActiveUsers);
						} else if (actionId == ID_ABOUT) {
							Intent about = new Intent(LoginActivity.this,
									AboutActivity.class);
							startActivity(about);
						} else if (actionId == ID_SEND_LOG) {
							// Log sending needs a connection. The current screen is first saved to
							// picture.jpg, the file MailActivity deletes on cancel or back.
							if(session().checkInternetConnection()){
							takePict();
							Intent m = new Intent(LoginActivity.this,
									MailActivity.class);
							
							startActivity(m);
							}
						}

					}
				});
		mSettingImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

		Button launch = (Button) findViewById(R.id.login_button);

		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The alarm sound is copied on a worker thread so file I/O stays off the UI
				// thread; a failure is only logged.
				new Thread(new Runnable() {
					public void run() {
						try {
							moveAlarmSound();
						} catch (IOException e) {
							EventLog.add("DID NOT WORK: " + e);
						}
					}
				}).start();
				final EditText usernameEditText = (EditText) findViewById(R.id.txt_username);
				final EditText passwordEditText = (EditText) findViewById(R.id.txt_password);
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						usernameEditText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				String mUserName = usernameEditText.getText().toString();
				String mPassword = passwordEditText.getText().toString();
				final String phoneNumber = mPrefs.getString("setting_phone", "").trim();
				final String dm801adress = mPrefs.getString("setting_dm80_1", "").trim();

				ErrorReporter.getInstance().putCustomData("PhoneNumber",
						phoneNumber);
				ErrorReporter.getInstance().putCustomData("KEY_DM80_1",
						dm801adress);
				ErrorReporter.getInstance().putCustomData("UserName",
						mUserName);
				// Checks run in a fixed order: username (dialog 7), password (6), DM80 address
				// (8), phone (9). The first empty field shows its dialog and stops the login.
				if (mUserName == null || mUserName.length() <= 0) {

					dialogShow(7);
					return;

				} else if (mPassword == null || mPassword.length() <= 0) {

					dialogShow(6);
					return;

				} else if (dm801adress == null || dm801adress.length() <= 0) {
					dialogShow(8);
					return;

				} else if (phoneNumber == null || phoneNumber.length() <= 0) {
					dialogShow(9);
					return;
				}
				// The username is saved to the previous-users list before the login outcome is
				// known.
				PreviousUsers.saveUser(mUserName, getApplicationContext());
				if (usernameEditText == null || passwordEditText == null) {
					return;
				}

				User newUser = null;
				if (newUser == null && (mUserName != null) && mUserName.length() > 0) {
					newUser = new User();
					newUser.name = mUserName;

				}
				if (newUser == null) {
					return;
				}

				// Two encodings of the password are sent: an MD5 sum and an RSA encryption. pwd2
				// keeps the string "null" when rsaEncrypt throws.
				newUser.password = CryptoUtil.md5Sum(mPassword);
				String pwd2 = "null";
				try {
					pwd2 = CryptoUtil.rsaEncrypt(mPassword);
				} catch (Exception e) {

				}
				newUser.pwd2 = pwd2;
				// When a logout is still in progress, the DM80 connection is dropped before the
				// new login starts.
				if (session().isLoggingOut()) {
					session().getDm80Facade().disconnect();
				}
				if (session().checkInternetConnection()) {
					// 180000 ms gives a three-minute timeout. Both callbacks remove the message;
					// if it fires first, the handler shows dialog 2.
					Message msg = mHandler.obtainMessage(MSG_CANCEL_RUN);
					mHandler.sendMessageDelayed(msg, 180000);

					dialogShow(11);
					// The user record goes to the session before loginUserFromActivity is called
					// with it.
					session().saveUserInfo(newUser);

					session().loginUserFromActivity(newUser,
							new Session.LoginCallback() {
								@Override
								public void onSuccess() {
									// The callback may arrive off the UI thread, so the dialog and
									// navigation work is posted to it.
									runOnUiThread(new Runnable() {
										public void run() {

											SharedPreferences.Editor editor = mPrefs.edit();
											editor.putLong(PREF_LOGGIN_TIME,Calendar.getInstance().getTimeInMillis());
											editor.commit();

											if (mHandler != null) {
												mHandler.removeMessages(100);
											}
											dialogDismiss();
											// Lock-admin mode always opens team selection. Action
											// mode, alarm mode with lock support, and lock mode
											// open it only when teamSelectionResponed is true, and
											// they record that result in isTeamValidateDone. In
											// those three modes the screen otherwise stays with
											// its dialog dismissed. Any other mode goes straight
											// home.
											if (session().getSettings().isLockAdminMode()) {

												Intent groupSelectionIntent = new Intent(
														LoginActivity.this,
														TeamSelectionActivity.class);
												Vector<Team> teamList = session()
														.getTeamList();
												// With exactly one team its id is passed as
												// "TeamId"; with several teams no extra is set.
												if (teamList.size() == 1) {
													groupSelectionIntent
															.putExtra(
																	"TeamId",
																	teamList.firstElement().id);
												}
												startActivityForResult(
														groupSelectionIntent,
														SELECT_GROUP);
											}else if (session().getSettings().isActionMode()) {								
											    if (session().teamSelectionResponed ==true) {												   													 									
												   session().isTeamValidateDone = true;
												   Intent groupSelectionIntent = new Intent(LoginActivity.this,TeamSelectionActivity.class);
												   Vector<Team> teamList = session().getTeamList();
												  
													if (teamList.size() == 1) {
														groupSelectionIntent.putExtra("TeamId",teamList.firstElement().id);
													}
													startActivityForResult(groupSelectionIntent,SELECT_GROUP);
													

											     }
												else{
													session().isTeamValidateDone = false;
												}
											} else if (session().getSettings().isAlarmMode() && session().getSettings().lockSupportEnabled) {								
											    if (session().teamSelectionResponed ==true) {												   													 									
												   session().isTeamValidateDone = true;
												   Intent groupSelectionIntent = new Intent(LoginActivity.this,
																TeamSelectionActivity.class);
												   Vector<Team> teamList = session().getTeamList();
												  
													if (teamList.size() == 1) {
														groupSelectionIntent.putExtra("TeamId",
														teamList.firstElement().id);
													}
													startActivityForResult(groupSelectionIntent,SELECT_GROUP);	

											     }
												else{
													session().isTeamValidateDone = false;
												}
											}
											else if (session().getSettings().isLockMode()) {
												
												if (session().teamSelectionResponed ==true) {
													
													
													session().isTeamValidateDone = true;
													Intent groupSelectionIntent = new Intent(LoginActivity.this,TeamSelectionActivity.class);
													Vector<Team> teamList = session().getTeamList();
													  
													if (teamList.size() == 1) {
														groupSelectionIntent.putExtra("TeamId",teamList.firstElement().id);
													}
													startActivityForResult(groupSelectionIntent,SELECT_GROUP);
													

											     }
												else{
													
													session().isTeamValidateDone = false;
												}
											} else {
												if (session().getSettings().isLockMode()) {
													startActivity(new Intent(LoginActivity.this,
															LockHomeActivity.class));
												} else {
													startActivity(new Intent(LoginActivity.this,
															HomeActivity.class));
												}
												finish();
											}

										}
									});
								}

								@Override
								public void onFailure(final int reason,
										String msg) {
									runOnUiThread(new Runnable() {
										public void run() {
											if (mHandler != null) {
												mHandler.removeMessages(100);
											}
											dialogDismiss();
											// Reasons 3, 4, 10 and 14 have dialogs of their own;
											// any other code shows dialog 2. Example: reason 7
											// shows dialog 2.
											if (reason == 3
													|| reason == 4
													|| reason == 10
													|| reason == 14) {
												dialogShow(reason);
											} else {
												dialogShow(2);
											}
										}
									});
								}

							});

				} else {
					// Without a connection the session is logged out, both outcomes are ignored,
					// and dialog 5 is shown.
					session().logoutUser(
							new Session.LogoutCallback() {

								@Override
								public void onSuccess() {
								}

								@Override
								public void onFailure(int reason, String msg) {
								}

							});

					dialogShow(5);

				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Only results for SELECT_GROUP are acted on, and only RESULT_OK and RESULT_CANCELED; any
		// other result code is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// With a team selected, the home screen for the current mode opens and this screen
			// finishes.
			if (requestCode == SELECT_GROUP) {
				if (session().getSettings().isLockMode()) {
					Intent homeIntent = new Intent(LoginActivity.this,
							LockHomeActivity.class);
					startActivity(homeIntent);
				} else {
					Intent homeIntent = new Intent(LoginActivity.this,
							HomeActivity.class);
					startActivity(homeIntent);
				}
				finish();
			}
			break;
		case Activity.RESULT_CANCELED:
			if (requestCode == SELECT_GROUP) {
				EventLog.add("activity.RESULT_CANCELED - logging out");

				try {
					dialogDismiss();
					// Both login flags are stored as false on a worker thread while the logout
					// proceeds.
					new Thread(new Runnable() {
						public void run() {
							session().storeLogginInfo(false,
									false);

						}
					}).start();
	
					dialogShow(12);// logging out
					// Dialog 2 is shown whether the logout succeeds or fails; the UI part is
					// posted to the UI thread.
					session().logoutUser(new Session.LogoutCallback() {

						@Override
						public void onSuccess() {
							dialogDismiss();

							runOnUiThread(new Runnable() {
								public void run() {
									
									dialogShow(2);

								}
							});
						}

						@Override
						public void onFailure(final int reason, String msg) {
							dialogDismiss();

							runOnUiThread(new Runnable() {
								public void run() {
									
									dialogShow(2);

								}
							});
						}

					});
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * Shows dialog 13 and sends the log on a worker thread. The dialog is dismissed only if the
	 * activity is still visible when the send returns.
	 */
	public void sendLogAsMail() {

		dialogShow(13);

		final Activity activity1 = this;

		Thread logSenderThread = new Thread() {
			public void run() {
				LogHandler.sendLogAsMail((SttMobileActivity) activity1);

				if (isActivityVisible) {
					dialogDismiss();
				}
			}
		};
		logSenderThread.start();
	}

	/**
	 * Copies the decor view's drawing cache into a new bitmap before the cache is disabled,
	 * because turning the cache off may drop its bitmap. The copy is written as JPEG at quality 90
	 * to picture.jpg in the files directory, over any earlier file. Errors are only printed.
	 */
	private void takePict() {

		String mPath = getFilesDir().toString()
				+ "/picture.jpg";
		View v = getWindow().getDecorView();
		v.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		File imageFile = new File(mPath);

		OutputStream fout = null;
		try {
			fout = new FileOutputStream(imageFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Static accessor for the loading flag used in the redirect checks.
	 */
	public static boolean isLoading() {
		return isLoading;
	}

	/**
	 * Copies the raw alarm resource to the public Ringtones directory as STTAlarmSignal.wav. The
	 * directory is created first, and an existing file is left alone.
	 */
	private void moveAlarmSound() throws IOException {
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		File alarmfile = new File(path, "STTAlarmSignal.wav");
		path.mkdirs();

		if (!alarmfile.exists()) {
			InputStream myInput = this.getResources().openRawResource(
					R.raw.alarm);
			OutputStream myOutput = new FileOutputStream(alarmfile);

			byte[] buffer = new byte[myInput.available()];
			myInput.read(buffer);
			myOutput.write(buffer);
			// Close the streams
			myInput.close();
			myOutput.close();
		} else {
			EventLog.add("FILE EXISTS");
		}
	}

	/**
	 * A long press of MENU is reported as handled; every other key keeps the result from super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean eventHandled = super.onKeyDown(keyCode, e);

		if (keyCode == KeyEvent.KEYCODE_MENU && e.isLongPress()) {
			eventHandled = true;
		}
		return eventHandled;
	}

	/**
	 * Does nothing while the activity is hidden. Otherwise it dismisses the current dialog so only
	 * one is shown, and it uses commitAllowingStateLoss so that a commit after the state is saved
	 * does not throw.
	 */
	public void dialogShow(int dialogId) {
		if (isActivityVisible) {
			dialogDismiss();
			mDialogFragment = LoginDialogs.newInstance(dialogId);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(mDialogFragment, "dialog");
			ft.commitAllowingStateLoss();
			isLoading = true;
		}
	}
		
	/**
	 * Dismiss errors are swallowed, and isLoading is cleared even when no dialog exists.
	 * mDialogFragment is kept, so a later call dismisses the same fragment again.
	 */
	private void dialogDismiss() {
		if (mDialogFragment != null) {
			try {
				
				mDialogFragment.dismiss();
				
			} catch (Exception e) {
			}
		}
		isLoading = false;
	}

	/**
	 * Starts a session logout and ignores both outcomes.
	 */
	public void logoutUser() {
		session().logoutUser(new Session.LogoutCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason, String msg) {
			}
		});
	}
}
