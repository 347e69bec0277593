/*
 * Lists nearby locks found by a lock search and lets the user start a visit by unlocking the
 * matching lock. onStart runs the search, and its callback either jumps straight to an alarm, lock
 * admin or already-started visit screen, or fills the list with visits grouped by consumer.
 * Tapping a row calls unlockAndStartVisit, openLockAdminVisit or openUnplannedVisit, and each of
 * these stores a visit as the session's active visit before the next activity reads it. Tapping a
 * LockInfo row asks for confirmation, then links that lock to the active visit's consumer.
 * onResume sends a logged-out session to login, and NFC foreground dispatch is switched on and off
 * with visibility.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.lock.util.Gate;

public class LockSearchActivity extends SttMobileListActivity {

	/**
	 * Shared between unlockAndStartVisit and its unlock callbacks, which dismiss it; it is only
	 * created while the activity is visible.
	 */
	private ProgressDialog unlockDialog;
	/**
	 * Set in onResume only when the session is logged in and cleared in onPause;
	 * unlockAndStartVisit uses it to decide whether to show and dismiss the unlock progress
	 * dialog.
	 */
	private boolean isActivityVisible = false;
	private Context context;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to be distinct
	 * from each other.
	 */
	private static final int DIALOG_CONFIRM_LINK_LOCK = 0;
	private static final int DIALOG_BATTERY_CHANGE = 2;
	private static final int DIALOG_BATTERY_CRITICAL = 3;
	private static final int DIALOG_KEYS_EXPIRED = 20;
	private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
	private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;

	/**
	 * Static, so every instance shares it; the item click handler writes it and the confirm
	 * dialog's yes button reads it later.
	 */
	private static LockInfo selectedLockInfo;

	private NfcIntentHandler nfc;

	private Vibrator mVibrator;

	@Override
	public void onPause() {
		super.onPause();
		EventLog.add("LockSearchActivity NotVisible");
		// Turning off NFC foreground dispatch here pairs with enableForeground in onResume, so
		// tags are only captured while this screen is in front.
		nfc.disableForeground();
		isActivityVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("LockSearchActivity Visible");
		// A logged-out session is redirected to login and this activity finishes, leaving NFC
		// disabled and the visibility flag false.
		if (!session().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			isActivityVisible = true;
			nfc.enableForeground();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any lifecycle callback that uses it, since onPause and onResume call into
		// nfc unconditionally.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
		super.onCreate(savedInstanceState);
		context = this;
		TitleBarHelper.registerContentAndCustomTitle(R.layout.list, this, session());
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row carries its data in the view tag set by the adapters; a row whose tag
				// is neither a Visit nor a LockInfo, such as a status-3 visit row with a null tag,
				// does nothing.
				Object o = view.getTag();
				if (o instanceof Visit) {
					// Matches the marker rows that populateListView creates with the same literal
					// description; these start a fresh unplanned visit instead of the tapped one.
					if(((Visit)o).description == "@@Unplanned"){
						openUnplannedVisit((Visit)o);
						return;
					}
					// The lock admin setting sends a planned visit to the admin screen instead of
					// unlocking it.
					if (session().getSettings().isLockAdminMode()) {
						openLockAdminVisit((Visit) o);
					} else {
						unlockAndStartVisit((Visit) o);
					}

				}
				if (o instanceof LockInfo) {
					// Kept in the static field because showDialog returns at once and the dialog's
					// button listener needs the lock later.
					selectedLockInfo = (LockInfo) o;
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(DIALOG_CONFIRM_LINK_LOCK);
						}
					});

				}

			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Indeterminate progress shown for the whole search; every branch of the callback below
		// dismisses it.
		final ProgressDialog searchDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_SEARCHING), true);

		SttLockSearcher sls = new SttLockSearcher();
		sls.searchForLocks(getApplicationContext(), new SttLockSearcher.LockSearchCallback() {
			@Override
			public void onSearchFinished(final Vector<Visit> list) {

				// Checked first: in alarm mode (not action mode) with lock support and at least
				// one result, the first visit is renamed as unplanned and opened in the alarm lock
				// screen.
				if (session().getSettings().isAlarmMode() && !session().getSettings().isActionMode()
						&& session().getSettings().lockSupportEnabled && !list.isEmpty()) {
					list.firstElement().name = LockSearchActivity.this.getText(R.string.title_unplanned_visit)
							.toString();
					session().setActiveVisit(list.firstElement());
					Intent intent = new Intent(LockSearchActivity.this, AlarmLockActivity.class);
					startActivity(intent);
					finish();
					searchDialog.dismiss();
					return;
				}

				// Lock admin mode opens only the first found visit; an empty list skips both
				// shortcuts and reaches the loop below.
				if (session().getSettings().isLockAdminMode() && !list.isEmpty()) {
					openLockAdminVisit(list.firstElement());
					searchDialog.dismiss();
					return;
				}

				// Unstarted visits lose their performed services; the first started visit resumes
				// at once and later visits are never visited. Example: for [A unstarted, B
				// started, C unstarted], A is cleared, B opens, C is untouched.
				for (Visit v : list) {
					if (!v.isStarted()) {
						v.performedServices = null;
					}

					if (v.isStarted()) {
						EventLog.add("Found a started visit");
						v.autoStart = true;
						v.presenceVerificationMethod = "STT-LOCK";

						session().setActiveVisit(v);
						searchDialog.dismiss();

						Intent intent = new Intent(LockSearchActivity.this, VisitActivity.class);
						startActivity(intent);

						session().setTagViewActive(false);
						finish();

						return;
					}
				}

				// Posted to the UI thread because it replaces the list adapter and dismisses the
				// dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						populateListView(list);
						searchDialog.dismiss();
					}
				});
			}

			@Override
			public void onSearchFailed() {
				runOnUiThread(new Runnable() {
					public void run() {
						searchDialog.dismiss();
					}
				});
			}
		}, session());

	}

	/**
	 * The visit goes into the session first because both callbacks read it back from the session
	 * rather than from the parameter; the unlock always targets the consumer's first lock.
	 */
	private void unlockAndStartVisit(final Visit visit) {
		session().setActiveVisit(visit);

		if (isActivityVisible) {
			unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING), true);
		}

		Lock lock = new Lock(visit.consumer.locks.firstElement());
		lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(),
				new LockCommandCallback() {
					@Override
					public void onSuccess(Lock lockInfo) {

						// A 600 ms vibration confirms a successful unlock.
						if (mVibrator != null) {
							mVibrator.vibrate(600);
						}

						// --- Get battery level
						Visit visit = session().getActiveVisit();
						visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();

						if (isActivityVisible) {
							unlockDialog.dismiss();
						}

						// The session may hold a different or null visit by now, so only a
						// non-null one is updated.
						if (visit != null) {
							visit.setLocked(false);
							visit.autoStart = true;
							visit.presenceVerificationMethod = "STT-LOCK";

							visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();

							// Battery level is stored as text on the consumer's first non-gate
							// lock and also on its first lock, which may be the same object.
							LockInfo visitLockInfo = getVisitLockInfo();
							if (visitLockInfo != null) {
								visitLockInfo.batteryStatus = "" + lockInfo.lastBatteryStatus();
							}

							visit.consumer.locks.firstElement().batteryStatus = "" + lockInfo.lastBatteryStatus();

							session().setActiveVisit(visit);
						}

						Intent intent = new Intent(LockSearchActivity.this, VisitActivity.class);
						startActivity(intent);

						// --- Remove from planned
						Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
						session().getVisitHandler().removeFromPlannedActivities(visit);

						plannedActivities.add(visit);

						finish();
					}

					@Override
					public void onFailure(final Lock lockInfo, final int errorCode) {
						// The session's active visit is cleared on failure; error code 7 shows the
						// critical battery dialog, and any other code shows a one-off alert built
						// here instead of through onCreateDialog.
						Visit visit = session().getActiveVisit();
						visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();

						runOnUiThread(new Runnable() {
							public void run() {
								unlockDialog.dismiss();
								session().setActiveVisit(null);

								if (errorCode == 7) {
									showDialog(DIALOG_BATTERY_CRITICAL);
								} else {
									showLockFailedDialog();
								}
							}

							private void showLockFailedDialog() {
								AlertDialog alertDialog = new AlertDialog.Builder(LockSearchActivity.this).create();
								alertDialog.setTitle(getText(R.string.warning));
								alertDialog.setMessage(getText(R.string.lock_communication_error));
								alertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Do nothing
									}
								});
								alertDialog.show();
							}
						});
					}
				});

	}

	/**
	 * Gives one "found locks" section when the vector is non-empty; an empty vector installs an
	 * empty adapter, which clears the list.
	 */
	public void populateListViewWithLockInfos(Vector<LockInfo> lockInfos) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		if (lockInfos.size() > 0) {
			adapter.addSection(getString(R.string.found_locks),
					new LockInfoAdapter<LockInfo>(context, R.layout.activity_list_item, lockInfos),
					R.drawable.section_background_3);
		}

		setListAdapter(adapter);
	}

	/**
	 * Groups consecutive visits that share a consumer id into one section titled with the
	 * consumer's name, closing each group with an unplanned marker row for that consumer. Example:
	 * [A1, A2, B1] gives section A with A1, A2 and a marker, then section B with B1 and a marker.
	 * Same-consumer visits that are not adjacent end up in separate sections.
	 */
	public void populateListView(Vector<Visit> visitsWithLocks) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		if (visitsWithLocks.size() > 0) {
			Vector<Visit> tempVisits = new Vector<Visit>();
			Visit tempVisit = visitsWithLocks.get(0);

			for (Visit v : visitsWithLocks) {
				if (tempVisit != null
						&& tempVisit.consumer.id == v.consumer.id) {
					tempVisits.add(v);
				} else {
					if (tempVisit != null
							&& tempVisit.consumer.id != v.consumer.id) {
						// When the consumer id changes, the finished group gets its marker row and
						// its section, and a new group starts with the current visit.
						Visit unplannedVisit = new Visit();
						unplannedVisit.description = "@@Unplanned";
						unplannedVisit.consumer = tempVisit.consumer;
						
						tempVisits.add(unplannedVisit);
						
						adapter.addSection(tempVisit.consumer.firstName + " " + tempVisit.consumer.lastName,
								new VisitAdapter<Visit>(context, R.layout.simple_list_item, tempVisits));
						tempVisits = new Vector<Visit>();
						tempVisits.add(v);
					}
				}
				tempVisit = v;
			}
			// Closes the last group, whose consumer is taken from the final visit held in
			// tempVisit.
			if(tempVisits.size() >= 0 ){
				Visit unplannedVisit = new Visit();
				unplannedVisit.description = "@@Unplanned";
				unplannedVisit.consumer = tempVisit.consumer;
				tempVisits.add(unplannedVisit);
				adapter.addSection(tempVisit.consumer.firstName + " " + tempVisit.consumer.lastName,
						new VisitAdapter<Visit>(context, R.layout.simple_list_item, tempVisits));
			}
		}

		setListAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_CONFIRM_LINK_LOCK:
			// The consumer named here is the same one the selected lock is linked to when the user
			// confirms.
			builder.setMessage(
					getText(R.string.alert_confirm_link_lock) + " "
							+ session().getActiveVisit().consumer.firstName + " "
							+ session().getActiveVisit().consumer.lastName + "? "
							+ getText(R.string.alert_admin_mode_reminder))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							linkLockInfoWithConsumer(selectedLockInfo, session().getActiveVisit().consumer);
							dialog.cancel();
						}
					})
					.setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_BATTERY_CHANGE:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_low_level)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_BATTERY_CRITICAL:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_critical)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.key_expired)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_LOCK_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.lock_communication_error)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED_NO_INTERNET:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.key_expired_no_intenet)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	/**
	 * Sets owner, server id and validity dates (both the current time) on the lock info, then
	 * starts the asynchronous configuration and registration. Without waiting for that, it adds
	 * the lock to the consumer and stores it; a storage IOException is only printed.
	 */
	private void linkLockInfoWithConsumer(LockInfo lockInfo, ServiceConsumer consumer) {

		Lock currentLock = new Lock(lockInfo.address);

		lockInfo.personId = consumer.id;
		lockInfo.validFrom = new Date();
		lockInfo.validUntil = new Date();
		lockInfo.serverID = consumer.serverId;
		getLockConfigurationAndRegisterInTes(currentLock, consumer);

		consumer.addLock(lockInfo);
		LockInfoStorage lis = new LockInfoStorage(context);
		try {
			lis.insertLockInfo(lockInfo, consumer.serverId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the lock for its configuration; on success it applies the configuration, starts
	 * registerLockInTes and shows a toast with the registration result. The progress dialog is
	 * dismissed right after registration starts and again in each registration callback.
	 */
	public void getLockConfigurationAndRegisterInTes(final Lock lock, final ServiceConsumer consumer) {
		final ProgressDialog gettingSettingsDialog = ProgressDialog.show(this, "",
				getText(R.string.ALERT_GETTING_SETTINGS), true);

		LockCommandCallback lockCommandCB = new LockCommandCallback() {
			@Override
			public void onSuccess(Lock lockInfo) {
				lock.setLockConfiguration(lockInfo.lockConfiguration());
				lock.registerLockInTes(consumer, session(), new LockCommandCallback() {
					@Override
					public void onSuccess(Lock lockInfo) {
						runOnUiThread(new Runnable() {
							public void run() {
								gettingSettingsDialog.dismiss();
								Toast.makeText(getApplicationContext(), R.string.alert_lock_registered_in_tes,
										Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onFailure(Lock lockInfo, int errorCode) {
						runOnUiThread(new Runnable() {
							public void run() {
								gettingSettingsDialog.dismiss();
								Toast.makeText(getApplicationContext(), R.string.alert_lock_not_registered_in_tes,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				runOnUiThread(new Runnable() {
					public void run() {
						gettingSettingsDialog.dismiss();
					}
				});
			}

			@Override
			public void onFailure(Lock lockInfo, int errorCode) {
				runOnUiThread(new Runnable() {
					public void run() {
						gettingSettingsDialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.ALERT_ERROR_GETTING_SETTINGS,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		};

		// Nothing happens until the lock answers; the progress dialog stays up until then.
		lock.requestConfiguration(lockCommandCB);

	}

	/**
	 * Renames the visit to the unplanned title, makes it the active visit and hands over to the
	 * admin screen, ending this activity.
	 */
	protected void openLockAdminVisit(Visit visit) {
		visit.name = LockSearchActivity.this.getText(R.string.title_unplanned_visit).toString();
		session().setActiveVisit(visit);
		Intent intent = new Intent(LockSearchActivity.this, LockAdminVisitActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds a new visit for the marker's consumer that auto-starts with STT-LOCK presence
	 * verification, then unlocks the consumer's first lock. Unlike unlockAndStartVisit, success
	 * leaves the planned activity list unchanged.
	 */
	protected void openUnplannedVisit(Visit visit) {
		Visit unplannedVisit = new Visit();
		if (unplannedVisit != null) {
			unplannedVisit.consumer = visit.consumer;
			unplannedVisit.autoStart = true;
			unplannedVisit.name = getText(R.string.title_unplanned_visit).toString();
			unplannedVisit.presenceVerificationMethod = "STT-LOCK";
		}
		session().setActiveVisit(unplannedVisit);

		final ProgressDialog unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING), true);

		Lock lock = new Lock(unplannedVisit.consumer.locks.firstElement());
		lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(),
				new LockCommandCallback() {
					@Override
					public void onSuccess(Lock lockInfo) {

						if (mVibrator != null) {
							mVibrator.vibrate(600);
						}

						// Battery level is recorded on the visit in both outcomes.
						final int batteryLevel = lockInfo.lastBatteryStatus();
						unplannedVisit.visitLockBatteryLevel = batteryLevel;

						unlockDialog.dismiss();
						unplannedVisit.setLocked(false);

						final Intent intent = new Intent(LockSearchActivity.this, VisitActivity.class);
						startActivity(intent);
						finish();
					}

					@Override
					public void onFailure(Lock lockInfo, final int errorCode) {

						final int batteryLevel = lockInfo.lastBatteryStatus();
						unplannedVisit.visitLockBatteryLevel = batteryLevel;

						runOnUiThread(new Runnable() {
							public void run() {
								unlockDialog.dismiss();
								session().setActiveVisit(null);
								showLockFailedDialog(errorCode);
							}

							private void showLockFailedDialog(final int errorCode) {
								// Error codes 70 and 71 select the two key-expired dialogs; any
								// other code shows the communication error dialog.
								if (errorCode == 70) {
									showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
								} else if (errorCode == 71) {
									showDialog(DIALOG_KEYS_EXPIRED);
								} else {
									showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
								}
							}
						});
					}
				});

	}

	/**
	 * Returns the first lock of the active visit's consumer that Gate.isGate rejects, or null when
	 * the list is null, empty or holds only gates.
	 */
	private LockInfo getVisitLockInfo() {
		LockInfo lockInfo = null;
		Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;
		if (locks != null && locks.size() > 0) {

			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i))) {
					lockInfo = session().getActiveVisit().consumer.locks.get(i);
					break;
				}
			}

			return lockInfo;
		} else {
			return lockInfo;
		}
	}

	// ----------------------- ListAdapters ---------------------------------------------
	private static class LockInfoAdapter<T extends LockInfo> extends ArrayAdapter<T> {
		private Vector<T> items;

		@SuppressWarnings("unchecked")
		public LockInfoAdapter(Context context, int textViewResourceId, Vector<T> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		/**
		 * Reuses convertView when given and tags the row with its LockInfo so the click handler
		 * can link it; only the address is shown, in the top-right text, and the other three texts
		 * are blanked.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_list_item, null);
			}
			LockInfo lock = items.get(position);
			if (lock != null) {
				v.setTag(lock);

				TextView tl = (TextView) v.findViewById(R.id.toplefttext);
				TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
				TextView tr = (TextView) v.findViewById(R.id.toprighttext);
				TextView br = (TextView) v.findViewById(R.id.bottomrighttext);

				if (tl != null) {
					tl.setText("");
				}
				if (bl != null) {
					bl.setText("");
				}
				if (tr != null) {
					tr.setText(lock.address);
				}
				if (br != null) {
					br.setText("");
				}
			}
			return v;

		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling, which would also finish this
		// activity.
		finish();
		super.onBackPressed();
	}

	/**
	 * Expects simple_list_item to have a TextView as its root. Marker rows show the unplanned
	 * title; visits with status 3 get empty text and no tag.
	 */
	private static class VisitAdapter<T extends Visit> extends ArrayAdapter<T> {
		private Vector<T> items;

		@SuppressWarnings("unchecked")
		public VisitAdapter(Context context, int textViewResourceId, Vector<T> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		/**
		 * The inflated or reused root is cast directly to TextView. A normal visit shows its start
		 * time formatted by CalendarUtil, then a space and the visit name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, null);
			}
			Visit visit = items.get(position);
			if (visit != null) {

				TextView tt = (TextView) v;

				if (tt != null) {
					if(visit.description == "@@Unplanned"){
						tt.setText(R.string.title_unplanned_visit);
						tt.setTag(visit);
					}else if (visit.status != 3) {
						tt.setText(CalendarUtil.getFormattedTime(visit.getStartTime()) + " " + visit.name);
						tt.setTag(visit);
					} else {
						tt.setText("");
						tt.setTag(null);
					}
				}
			}
			return v;

		}
	}

}
