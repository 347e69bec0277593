/*
 * Shows the session's active visit with a single start/stop button and reports each change to the
 * server as a registration message. The button's tag holds the next action: 0 starts the visit,
 * setting status 1 and storing it, and 1 stops it, setting status 3, storing it as finished,
 * clearing the active visit and closing. Cancel and Back clear the active visit without changing
 * it.
 */
package se.evvitor.sttmobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;

public class PersonalActivity extends SttMobileLockActivity {
	private Button activityButton;
	private Visit mVisit;
	private Button cancelButton;
	TextView personalActivityStatus;
	View mActivityStatusSeparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personnelactivityview);

		// With no active visit the activity finishes at once.
		mVisit = session().getActiveVisit();

		if (mVisit != null) {

			activityButton = (Button) findViewById(R.id.activityaction);
			// Tag 0 means the next click starts; a status other than 0 or 1 keeps tag 0 and the
			// layout's button text.
			activityButton.setTag(0);

			if (mVisit.status == 0) {
				activityButton.setText(R.string.button_start_activity);
			} else if (mVisit.status == 1) {
				activityButton.setText(R.string.button_stop_activity);
				activityButton.setTag(1);
			}

			if (!TextUtils.isEmpty(mVisit.getName())) {
				TextView v = (TextView) findViewById(R.id.activity_title_text);
				v.setText(mVisit.getName());
			}

			if (!TextUtils.isEmpty(mVisit.description)) {
				TextView v = (TextView) findViewById(R.id.descriptiontext);
				v.setText(mVisit.description);
			}

			personalActivityStatus = (TextView) findViewById(R.id.activity_status);
			mActivityStatusSeparator = findViewById(R.id.activity_status_separator);
			updateActivityStatusText();

			cancelButton = (Button) findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					session().setActiveVisit(null);
					finish();
				}
			});

			activityButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag is a boxed Integer, so equals(0) compares values; the button
					// switches to stop before starting so the next click stops.
					if (activityButton.getTag().equals(0)) {
						updateButtonState(1);
						startVisit();
					} else if (activityButton.getTag().equals(1)) {
						stopVisit();
					}
				}
			});
		} else {
			finish();
		}
	}

	private void updateButtonState(int state) {
		// Only the switch to the stop state is handled; other states leave the button unchanged.
		if (state == 1) {
			activityButton.setText(R.string.button_stop_activity);
			activityButton.setTag(1);
		}
	}

	/**
	 * Marks the visit started with status 1, appends the start time to the status text, drops it
	 * from the required list, stores it and sends ACT_START; failures are only printed and the
	 * screen stays open.
	 */
	private void startVisit() {
		mVisit.autoStart = false;
		mVisit.startTime = CalendarUtil.getTime();
		mVisit.started = true;
		mVisit.status = 1;
		// Show status info below text..
		String s = personalActivityStatus.getText().toString();
		String string = getString(R.string.started);
		String formattedTime = CalendarUtil.getFormattedTime(mVisit.startTime);
		personalActivityStatus.setText(s + "\n" + string + ": " + formattedTime);
		session().getVisitHandler().removeFromRequiredList(mVisit);

		// trigger sending process as well
		try {
			EventLog.add("Start visit " + mVisit.status);
			session().getVisitHandler().storeVisit(mVisit);
			try {
				RegistrationMessage message = new RegistrationMessage();
				message.eventType = "ACT_START";
				message.visitStartTime = mVisit.startTime;
				message.teamID = session().getUser().teamId;
				message.personellID = session().getPersonnelId();
				message.visitId = mVisit.serverId;
				message.instanceId = mVisit.instanceID;
				session().getRegMsgHandler().sendRegistrationMessage(
						message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sets status 3, stores the visit as finished, clears the active visit, removes it from
	 * planned activities ignoring any error, sends ACT_STOP with both times, and finishes even if
	 * sending fails.
	 */
	private void stopVisit() {
		mVisit.endTime = CalendarUtil.getTime();
		mVisit.started = false;
		EventLog.add("report end visit");

		mVisit.status = 3;
		session().getVisitHandler().storeFinishedVisit(
				mVisit);
		session().setActiveVisit(null);

		try {
			session().getVisitHandler().removeFromPlannedActivities(mVisit);
		} catch (Exception e) {}

		try {
			RegistrationMessage message = new RegistrationMessage();
			message.eventType = "ACT_STOP";
			message.visitStartTime = mVisit.startTime;
			message.visitStopTime = mVisit.endTime;
			message.teamID = session().getUser().teamId;
			message.personellID = session().getPersonnelId();
			message.visitId = mVisit.serverId;
			message.instanceId = mVisit.instanceID;
			session().getRegMsgHandler().sendRegistrationMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	private void updateActivityStatusText() {
		StringBuilder sb = new StringBuilder();
		if (mVisit.isPlanned()) { // Regular visits do not have time information
			// Show time data for planned visit
			if (mVisit.olddate == null && mVisit.startTime != null) {
				mVisit.olddate = mVisit.startTime;
			}
			// The planned time is left out when Session.REMOVE_TIME_FROM_PLANNED_VISIT is set.
			if (mVisit.olddate != null && !Session.REMOVE_TIME_FROM_PLANNED_VISIT) {
				sb.append(mVisit.calculateTime(mVisit.olddate));
				sb.append(' ');
			}

			if (mVisit.status == 1 && mVisit.startTime != null) {
				// Append the start time of a started visit
				sb.append("\n");
				sb.append(getString(R.string.started));
				sb.append(": ");
				sb.append(CalendarUtil.getFormattedTime(mVisit.startTime));
			}
		}
		personalActivityStatus.setText(sb.toString());
	}

	@Override
	public void onBackPressed() {
		// Clears the active visit before leaving, as the cancel button does.
		session().setActiveVisit(null);
		super.onBackPressed();
	}

}
