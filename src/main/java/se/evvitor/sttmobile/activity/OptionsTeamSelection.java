/*
 * Lets the user pick a team from the session's team list, or reuses the logged-in user's team when
 * started with the OPTIONSTART extra, then prunes old local records and asks the visit handler for
 * that team's plan data behind a progress dialog. When the request callback succeeds, visits with
 * status 1 and 3 are rebuilt from local storage into the visit handler's planned and stored lists,
 * alarms are reloaded in alarm mode, and the activity finishes with RESULT_OK. A failure finishes
 * with RESULT_CANCELED. A static Handler and Runnable, shared by all instances, post a five-minute
 * timeout that cancels the activity if the loading dialog is still showing.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.alarm.AlarmMonitor;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.Team;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.NoteInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.storage.schema.VisitInfoTable;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

public class OptionsTeamSelection extends SttMobileListActivity {
	/**
	 * Preference keys in the "logginfile" preferences; the chosen team id is saved split into two
	 * halves under them.
	 */
	public static final String PREF_TEAM_ID_FIRST_PART = "teamIdfirst";
	public static final String PREF_TEAM_ID__SECOND_PART = "teamIdsecond";

	/**
	 * Static, so shared across instances; these are set only on the team-list path of onCreate and
	 * nulled once a plan request answers, after which requestRequiredData posts no timeout until
	 * onCreate sets them again.
	 */
	private static Handler timeHandler = null;
	private static Runnable updateTimeTask = null;
	private NfcIntentHandler nfc;

	public void onPause() {
		super.onPause();
		EventLog.add("TeamSelectionActivity Notvisible");
		// Turns off the NFC foreground dispatch that onResume turned on for a logged-in session.
		nfc.disableForeground();
	}

	public void onResume() {
		super.onResume();
		EventLog.add("TeamSelectionActivity Visible");

		// With OPTIONSTART the window stays invisible, so only the loading dialog is seen.
		if (getIntent() != null && getIntent().getBooleanExtra("OPTIONSTART", false)) {
			getWindow().getDecorView().setVisibility(View.INVISIBLE);
		}
		else {
			setVisible(true);
		}

		// Without a login the activity hands over to LoginActivity and finishes; NFC foreground
		// dispatch is enabled only while logged in.
		if (!session().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			nfc.enableForeground();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the OPTIONSTART branch because that branch may return early, and onPause
		// and onResume use nfc unconditionally.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);

		if (getIntent() != null && getIntent().getBooleanExtra("OPTIONSTART", false)) {
			// we have started options here
			getWindow().getDecorView().setVisibility(View.INVISIBLE);
			// With a known team id the plan is requested at once and onCreate returns, so no
			// layout, click listener or timeout task is set up on this path; without a team id it
			// falls through to the normal team list.
			if (session().getUser() != null && session().getUser().teamId != null) {
				requestRequiredData(session().getUser().teamId);
				return;
			}
		} else {
			setVisible(true);
		}
		// Default result, replaced only when a plan load succeeds.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.dialog_listview);

		TitleBarHelper.updateTitle(this);
		final ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		timeHandler = new Handler();
		// Timeout task posted by requestRequiredData; it runs endActivity, which cancels only if
		// the dialog is still up.
		updateTimeTask = new Runnable() {
			public void run() {
				endActivity();
			}
		};

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the Team that TeamAdapter.getView stored on the row.
				Team t = (Team) ((TextView) view).getTag();
				final String teamId = t.id;
				SharedPreferences settings = getSharedPreferences("logginfile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				// Split at half the length, rounded down: an id of length 5 gives a first part of
				// 2 characters and a second of 3; each half is trimmed before saving.
				String firstPart = teamId.substring(0, teamId.length() / 2);
				String secondPart = teamId.substring(teamId.length() / 2, teamId.length());
				editor.putString(PREF_TEAM_ID_FIRST_PART, firstPart.trim());
				editor.putString(PREF_TEAM_ID__SECOND_PART, secondPart.trim());
				editor.commit();
				requestRequiredData(teamId);
			}
		});
	}

	/**
	 * Does nothing when the dialog is no longer showing, so a late timeout leaves the result and
	 * lifecycle alone.
	 */
	private void endActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	/**
	 * Appends every stored visit and common visit with status 1 to the visit handler's planned
	 * activities and marks each as started; unlike loadFinishedVisits, the list is not cleared
	 * first.
	 */
	public void loadOngoingVisits() {
		EventLog.add("loadOngoingVisits: Restoring visits from internal db");
		Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
		VisitStorage vs = new VisitStorage(getApplicationContext());
		vs.dumpDataBase();
		Visit v = null;
		Cursor c = vs.getVisitsWithStatus(new String[] { "1" });
		try {
			EventLog.add("Found " + c.getCount() + " visits to be restored");

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					v = vs.getVisitFromCursor(c);
					if (v != null) {
						if (v.status == 1) {
							v.started = true;
						}
						// A PERSON_ID of -1 marks a visit with no person record, so it is added
						// without a consumer; a non-numeric id throws, which is caught below and
						// ends the loop for the remaining rows.
						if (Integer.parseInt(VisitStorage.getCursorString(c,
								VisitInfoTable.PERSON_ID)) == -1) {
							if (v.status == 1) {
								plannedActivities.add(v);
							}
						} else {
							String ssn = VisitStorage.getCursorString(c,
									VisitInfoTable.PERSON_SSN);
							String person_id = VisitStorage.getCursorString(
									c, VisitInfoTable.PERSON_ID);
							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());
							// The person row is looked up by ssn and person id, and its cursor is
							// closed as soon as the consumer is read.
							Cursor c2 = pis.getPersonInfoCursorByIds(ssn,
									person_id);
							ServiceConsumer sc = PersonInfoStorage
									.getPersonInfoFromCursor(c2);
							c2.close();

							// When no stored person matches, a consumer is rebuilt from the person
							// fields kept on the visit itself.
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

							if (v.status == 1) {
								plannedActivities.add(v);
							}
						}

					}
				} while (c.moveToNext());

			}
		} catch (Exception e) {

			EventLog.add("getVisitsWithStatus:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());

		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		CommonVisitStorage storage = new CommonVisitStorage(
				getApplicationContext());
		CommonVisit simpleVisit = null;

		// Second pass over common visits with the same status; these need no consumer lookup.
		c = storage.getVisitsWithStatus(new String[] { "1" });

		try {
			EventLog.add("Found " + c.getCount() + " CommonVisit to be restored");

			if (c.getCount() > 0) {

				c.moveToFirst();

				do {
					simpleVisit = storage.getSimpleVisitFromCursor(c);
					if (simpleVisit != null && simpleVisit.status == 1) {
						simpleVisit.started = true;
						plannedActivities.add(simpleVisit);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {

			EventLog.add("getVisitsWithStatus:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());

		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

	}

	/**
	 * Clears the visit handler's stored visits, then refills them with visits and common visits of
	 * status 3, attaching consumers the same way as loadOngoingVisits; the started flag is not
	 * touched here.
	 */
	public void loadFinishedVisits() {

		EventLog.add("loadFinishedVisits: Restoring visits from internal db");
		Vector<Visit> storedVisits = session().getVisitHandler().getStoredVisits();
		storedVisits.clear();
		VisitStorage vs = new VisitStorage(getApplicationContext());
		vs.dumpDataBase();
		Visit v = null;
		Cursor c = vs.getFinishedVisits(new String[] { "3" });
		try {
			EventLog.add("Found " + c.getCount() + " visits to be restored");

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					v = vs.getVisitFromCursor(c);
					if (v != null) {
						if (Integer.parseInt(VisitStorage.getCursorString(c,
								VisitInfoTable.PERSON_ID)) == -1) {
							if (v.status == 3) {
								storedVisits.add(v);
							}
						} else {
							String ssn = VisitStorage.getCursorString(c,
									VisitInfoTable.PERSON_SSN);
							String person_id = VisitStorage.getCursorString(
									c, VisitInfoTable.PERSON_ID);
							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());
							Cursor c2 = pis.getPersonInfoCursorByIds(ssn,
									person_id);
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

							if (v.status == 3) {
								storedVisits.add(v);
							}
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			EventLog.add("getVisitsWithStatus:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		CommonVisitStorage storage = new CommonVisitStorage(
				getApplicationContext());
		CommonVisit simpleVisit = null;

		c = storage.getVisitsWithStatus(new String[] { "3" });
		try {
			EventLog.add("Found " + c.getCount() + " CommonVisit to be restored");

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					simpleVisit = storage.getSimpleVisitFromCursor(c);
					if (simpleVisit != null && simpleVisit.status == 3)
						storedVisits.add(simpleVisit);
				} while (c.moveToNext());
			}
		} catch (Exception e) {

			EventLog.add("getVisitsWithStatus:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());

		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}

	public void loadOngoingAlarms() {
		EventLog.add("loadOngoingAlarms: Restoring alarms from internal db");

		AlarmInfoStorage alarmStorage = new AlarmInfoStorage(
				ApplicationState.getContext());

		// The setting is multiplied by 1000 to get milliseconds, so it is read as seconds; 86400
		// puts the cutoff 24 hours back.
		Date oldDate = new Date(System.currentTimeMillis() - session().getSettings().timeToStoreFinishedVisits*1000);
		try {
			alarmStorage.deleteOldEntries(oldDate);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only alarms in the "Completed" state are read back, into the finished list cleared just
		// below.
		Cursor c = alarmStorage.getAlarmsCursor(new String[] {"Completed"});

		Vector<Alarm> finishedAlarms = session().getAlarmMonitor().getFinishedAlarms();
		finishedAlarms.clear();

		try {
			EventLog.add("Found " + c.getCount() + " alarms to be restored");

			if (c.getCount() > 0) {

				c.moveToFirst();
				Alarm alarm = null;
				do {
					alarm = alarmStorage.getSimpleAlarmFromCursor(c);
					if (alarm != null) {
						finishedAlarms.add(alarm);
					}
				} while (c.moveToNext());

			}

		} catch (Exception e) {

			EventLog.add("getAlarmsWithStatus:" + e.getMessage());
			EventLog.add("" + e.getStackTrace());

		} finally {
			c.close();
			c = null;
		}


		Alarm alarm;

		AlarmMonitor monitor = session().getAlarmMonitor();
		// Alarms returned by loadMonitoredAlarms are handed back to the monitor one by one so they
		// are watched again.
		Vector<Alarm> moitoredAlarms = monitor.loadMonitoredAlarms();
		for (Iterator<Alarm> alarmIter = moitoredAlarms.iterator(); alarmIter.hasNext();) {
			alarm = alarmIter.next();
			monitor.monitor(alarm);
		}

	}

	/**
	 * Shared by requestRequiredData, endActivity and both request callbacks, which dismiss it.
	 */
	ProgressDialog dialog = null;

	/**
	 * Posts the timeout, shows the dialog, prunes local storage older than the retention window,
	 * then starts the plan request; its callback does the reloading and ends the activity.
	 */
	public void requestRequiredData(final String teamId) {
		// start requesting plan data from server
		if (timeHandler != null && updateTimeTask != null) {
			// 300000 ms is five minutes.
			timeHandler.postDelayed(updateTimeTask, 300000); // 5min
		}

		dialog = ProgressDialog.show(this,
				"",
				getText(R.string.ALERT_LOADING_DATA), true);

		PersonInfoStorage pis = new PersonInfoStorage(
				getApplicationContext());
		VisitStorage vs = new VisitStorage(
				getApplicationContext());
		NoteInfoStorage nfs = new NoteInfoStorage(
				getApplicationContext());

		CommonVisitStorage cvs = new CommonVisitStorage(
				getApplicationContext());

		// The same retention cutoff as for alarms; visits, notes and common visits older than it
		// are deleted, and person entries marked as deleted are removed.
		Date compareToDate = new Date(System.currentTimeMillis() - session().getSettings().timeToStoreFinishedVisits*1000);

		vs.deleteOldEntries(compareToDate);
		nfs.deleteOldEntries(compareToDate);
		cvs.deleteOldEntries(compareToDate);
		pis.deleteAllEnteriesSetToDeleted(compareToDate);
		session().getVisitHandler().requestUpdatePlanData(teamId,
				new Session.RequiredDataCallback() {
					@Override
					public void onRequiredDataReceived() {

						// The list reloads run on the callback's thread; only the dialog and
						// finish steps move to the UI thread.
						loadOngoingVisits();
						loadFinishedVisits();

						if (session().getSettings().isAlarmMode()) {
							loadOngoingAlarms();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Removing the task stops the timeout from cancelling after this
								// success; nulling the statics means later requests post no
								// timeout until onCreate creates them again.
								if (timeHandler != null) {
									if (updateTimeTask != null) {
										timeHandler.removeCallbacks(updateTimeTask);
										updateTimeTask = null;
									}
									timeHandler = null;
								}

								// Any exception from dismiss is swallowed so the result and finish
								// still run.
								if (dialog != null && dialog.isShowing()) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
								}
								setResult(RESULT_OK);
								finish();
							}
						});
					}

					@Override
					public void onFailure(final int reason, final String msg) {
						EventLog.add("Fail:" + msg + " reson: " + reason);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (timeHandler != null) {
									if (updateTimeTask != null) {
										timeHandler.removeCallbacks(updateTimeTask);
										updateTimeTask = null;
									}
									timeHandler = null;
								}

								if (dialog != null && dialog.isShowing()) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
								}
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					}
				});
	}

	protected void onStart() {
		super.onStart();
		// The team list is shown only when the intent carries no "TeamId" string; onStart runs on
		// every start, so the adapter is rebuilt each time.
		if (getIntent().getExtras() == null || getIntent().getExtras().getString("TeamId") == null) {
			setListAdapter(new TeamAdapter(this, R.layout.simple_list_item, session().getTeamList()));
		}
	}

	/**
	 * Shows each Team by name in a single TextView row and stores the Team as the row's tag, which
	 * the click listener reads back.
	 */
	private class TeamAdapter extends ArrayAdapter<Team> {

		private Vector<Team> items;

		public TeamAdapter(Context context, int textViewResourceId, Vector<Team> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; a new one is inflated only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, null);
			}
			Team o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v;
				if (tt != null) {
					tt.setText(o.name);
					tt.setTag(o);
				}

			}
			return v;
		}

	}
}
