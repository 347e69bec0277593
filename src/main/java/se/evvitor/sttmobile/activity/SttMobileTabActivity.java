/*
 * Base TabActivity that exposes the shared Session and re-applies the PIN lock on each resume. The
 * rules match the other lock-aware bases: an existing lock is shown at once, and otherwise the gap
 * between the recorded off and on times is compared with keyLockTimeout seconds. Unlike the other
 * bases, it dismisses the panel on every pause. The lock flag survives that dismissal, so the
 * panel comes back on the next resume until the password is entered.
 */
package se.evvitor.sttmobile.activity;

import android.app.TabActivity;
import android.os.Bundle;
import android.os.SystemClock;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;

public abstract class SttMobileTabActivity extends TabActivity implements ActivityWithSession {
	/**
	 * Reused across pauses and resumes; onPause only hides it and never clears the reference.
	 */
	PinUnlockPanel panel = null;

	@Override
	public Session session() {
		// the session is looked up via the application instead of storing a
		// reference to it
		return ((ApplicationState) getApplication()).session();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	// should be overwritten if needed
	protected void onResume() {
		super.onResume();
		Session mSession = ((ApplicationState) getApplication()).session();

		// if the user is logged in
		if (mSession.isLoggedIn()) {
			// if pin lock is enabled
			if (mSession.getSettings().pinCodeEnabled) {
				// Alarm handling takes priority, so the lock check is skipped while an alarm is
				// incoming or handled.
				if (!mSession.getAlarmController().isIncommingAlarm() && !mSession.getAlarmController().isAlarmHandled()) {

					if (Session.isLocked()) {

						// do this only if the panel is not in showing status
						if (panel == null) {
							panel = new PinUnlockPanel(this, mSession,
									new onLogoutListner());
						}
						if (!panel.isShowing()) {
							panel.show();
						}

						// The times are cleared so the lock is not judged again from old values on
						// the next resume.
						mSession.setOnTime(-1);
						mSession.setOffTime(-1);
						return;
					} else {

						long onTime = mSession.getOnTime();
						long offTime = mSession.getOffTime();
						// both times unknown: no screen lock needed
						if (onTime == -1 && offTime == -1) {
							// Nothing was recorded, so a panel still open is closed.
							if (panel != null) {
								if (panel.isShowing()) {
									panel.dismiss();
								}
							}
							return;
						}
						long timeDif;
						if (offTime > onTime) {

							EventLog.add("the time is: "
									+ SystemClock.elapsedRealtime());
							// The off time is newer and is measured against
							// SystemClock.elapsedRealtime(); for example, offTime 10000 and now
							// 40000 give 30000 ms.
							timeDif = SystemClock.elapsedRealtime() - offTime;
						} else {

							// Only the on time is known: the lock flag is set again if the panel
							// is visible, and the early return keeps the on time.
							if (offTime == -1) {
								if (panel != null) {
									if (panel.isShowing()) {
										Session.setLocked(true);
									}
								}
								return;
							}
							// The on time is later, so the gap is the off period itself, for
							// example 70000 - 10000 = 60000 ms.
							timeDif = onTime - offTime;
						}
						// Converting into milliseconds
						int dealyTime = mSession.getSettings().keyLockTimeout * 1000;

						// Strictly greater, so a gap exactly equal to the timeout does not show
						// the panel.
						if ((timeDif) > dealyTime) {
							if (panel == null) {
								panel = new PinUnlockPanel(this, mSession,
										new onLogoutListner());
							}

							if (!panel.isShowing()) {
								panel.show();
							}
						}
					}
				}
				// reset on and off times to the unknown value
				mSession.setOnTime(-1);
				mSession.setOffTime(-1);
			}
		}
	}

	/**
	 * Hiding the panel here does not unlock the session, so onResume shows it again through the
	 * Session.isLocked() branch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		EventLog.add("ONPAUSE");
		if (panel != null) {
			if (panel.isShowing()) {
				panel.dismiss();
			}
		}
	}

	/**
	 * Logging out from the panel finishes this tab host.
	 */
	private class onLogoutListner implements PinUnlockPanel.LogoutListner {
		@Override
		public void logout() {

			SttMobileTabActivity.this.finish();
		}

	}

}
