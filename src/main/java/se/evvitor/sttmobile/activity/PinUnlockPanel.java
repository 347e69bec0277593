/*
 * Shows a full-screen dialog that covers the app until the logged-in user's password is typed
 * again, or until the user logs out. Showing it marks the session as locked. The unlock button
 * hashes the typed code with CryptoUtil.md5Sum and compares the hash with the stored user
 * password; only a match clears the lock. The logout button shows a progress dialog, resets the
 * session's on and off times, starts the session logout and clears local storage. After two
 * seconds it closes everything and calls the listener so the host activity can finish. Back and
 * search keys do nothing while the dialog is up.
 */
package se.evvitor.sttmobile.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RequiredVisitDataStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.util.CryptoUtil;

public class PinUnlockPanel extends Dialog {

	private EditText mEntry;
	private TextView mLabel;
	private Button mUnlockButton;
	private Button mLogoutButton;
	ProgressDialog mDialog;
	private Session mSession;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the panel; both delayed dismissals below run through it.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what; 
        }
    };
    /**
     * Called once, at the end of the delayed logout sequence, after the progress dialog closes and
     * before the panel dismisses itself.
     */
    private LogoutListner mListener;

	public PinUnlockPanel(Context context, Session session, LogoutListner listner) {
		super(context, R.style.UnlockPanel);
		mSession = session;
		mListener = listner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		if (window != null)
			EventLog.add("window is: " + window);
		// The fullscreen flag is applied before setContentView so the layout is inflated into a
		// window that already hides the status bar.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.unlockpin);

		initView();
		updateView();
	}

	void initView() {
		mEntry = (EditText) findViewById(R.id.entry);
		mLabel = (TextView) findViewById(R.id.label);
		mUnlockButton = (Button)findViewById(R.id.unlock);
		mUnlockButton.setOnClickListener(mUnlockListener);
		mLogoutButton = (Button)findViewById(R.id.logout);

		mLogoutButton.setOnClickListener(mLogoutListener);
	}

	void updateView() {

		// Runs once from onCreate, so the entry starts empty when the dialog is first built.
		mLabel.setText(getContext().getText(R.string.PASSWORD_TEXT));
		mEntry.getText().clear();
		mEntry.setFocusable(true);
	}
	
	public void show () {
		super.show();
		// Every show sets the global lock flag, even when the panel is shown again. Dismissing the
		// panel does not clear it; only a matching password does.
		Session.setLocked(true);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // this disables the back button and search button while the
        // lock screen is being displayed
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) ||
            (keyCode == android.view.KeyEvent.KEYCODE_SEARCH)) {
            // Returning true consumes the key, so the dialog cannot be cancelled with back and the
            // search UI does not open over it.
            return true;       
        }
        return super.onKeyDown(keyCode, event);
    }
    void handleFailure() {
    	Toast.makeText(getContext(), getContext().getText(R.string.PASSWORD_WRONG),Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes the panel 500 ms after the call, on mHandler's thread.
	 */
	void showUnlockSuccess() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, 500);
	}
	
	View.OnClickListener mUnlockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String code = mEntry.getText().toString();
			// An empty entry is ignored without a toast, so the panel stays up.
			if(!TextUtils.isEmpty(code))
			{
				LoggedInUser loggedInUser = LoggedInUser.getInstance();
				String enteredPassword = CryptoUtil.md5Sum(code);
				// With no logged-in user, nothing happens and the panel stays locked.
				if(loggedInUser!=null && loggedInUser.user!=null)
				{
					// The stored password must hold the same md5 form that CryptoUtil.md5Sum
					// produces, because the two strings are compared directly.
					if(loggedInUser.user.password.equals(enteredPassword))
					{
					    dismiss();
						Session.setLocked(false);
						mEntry.getText().clear();
					}
					else
					  handleFailure();
				}
				
			}
		}
	};
	
	View.OnClickListener mLogoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Display progress dialog
			mDialog = ProgressDialog
					.show(getContext(),
							null,
							getContext()
									.getText(R.string.log_out));
			// -1 is the "unknown" value that the activities' onResume checks for, so no timeout
			// lock fires after this logout.
			mSession.setOffTime(-1);
			mSession.setOnTime(-1);

			// now logout user
			mSession.storeUpgradeAction(true); 
			mSession.cancelOnlineIntent();
			// Both callbacks are empty, so the local cleanup below runs right away and does not
			// wait for the logout to succeed or fail.
			mSession.logoutUser(new Session.LogoutCallback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(int httpCode, String psaErrorCode) {
				}
			});

			RequiredVisitDataStorage
					.cleanRequiredVisitAllFiles();
			LockInfoStorage lis = new LockInfoStorage(
					getContext());
			lis.deleteAllLockInfoExceptProtected();
			PersonInfoStorage pis = new PersonInfoStorage(
					getContext());
			pis.deleteAllPersonInfoExceptProtected();
			VisitStorage vs = new VisitStorage(
					getContext());

			CommonVisitStorage cvs = new CommonVisitStorage(
					getContext());
			// The cutoff is now minus timeToStoreFinishedVisits seconds, converted to
			// milliseconds. For example, 86400 gives 86,400,000 ms, so entries older than one day
			// are deleted.
			Date compareToDate = new Date(
					System.currentTimeMillis()
							- (mSession.getSettings().timeToStoreFinishedVisits * 1000));
			vs.deleteOldEntries(compareToDate);
			cvs.deleteOldEntries(compareToDate);
			// This runs after the age-based purge and removes inactive visits whatever their age.
			vs.deleteAllInactiveVisit();

			// remove the progress dialog
			mHandler.postDelayed(new Runnable() {

				// After 2000 ms, in this order: the progress dialog closes, the listener finishes
				// the host activity, and the panel is dismissed.
				@Override
				public void run() {
					mDialog.dismiss();

					mListener.logout();

					dismiss();
				}
			}, 2000);
		}
	};
	
	public interface LogoutListner{
		public void logout();
	}

	

}
