/*
 * Shows the planned visits of one service consumer passed in the launching intent, and turns a
 * chosen visit (or an unplanned one from the list footer) into the session's active visit by
 * unlocking that consumer's first non-gate lock before opening the visit screen. On start, an
 * already started visit skips the list and is resumed directly, and lock admin mode diverts to the
 * admin screen instead. Locks of device type 3 are handed to a Bluetooth LE activity, whose result
 * returns through onActivityResult into handleBatteryStatus; other locks are unlocked in place
 * through Lock.unlock with a callback. The session's active visit is the shared state: it is set
 * before each unlock attempt, cleared on failure, and read back by the success paths and by
 * getVisitLockInfo.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.LockLoaderCallback;
import se.evvitor.sttmobile.storage.schema.PersonInfoTable;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.util.Gate;

public class LockVisitsActivity extends SttMobileListActivity {

	public static final String EXTRA_TAG_ID = "TagId";
	/**
	 * Request code for LockChainActivity; onActivityResult only handles results carrying this
	 * code.
	 */
	private static final int BLE_LOCK = 230;
	private ServiceConsumer consumer = null;
	private Vibrator mVibrator = null;
	/**
	 * Progress dialog owned by unlockAndStartVisit; openUnplannedVisitLock shows its own local
	 * dialog and does not touch this field.
	 */
	private ProgressDialog unlockDialog;
	/**
	 * True only between a logged-in onResume and the next onPause; it gates showing and dismissing
	 * dialogs so they are not attached while the activity is hidden.
	 */
	private boolean isActivityVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_listview);

		 mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		ListView lv = this.getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tag is the row's item, set by VisitAdapter.getView; rows without a Visit
				// tag, such as alarm rows or the untagged footer, fall through and do nothing.
				Object o = view.getTag();

				if (o instanceof Alarm) {
				}
				else if (o instanceof Visit) {
					Visit visit = (Visit)o;
					if (visit != null) {
						
						if(consumer != null){
							LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
							 
							// Looks up locks by the serverId of the consumer received in onStart,
							// not the visit's own consumer, and stores the result on the visit's
							// consumer before unlocking.
							Cursor lockInfoCursor =  lis.getLockInfoByServerPersonId(consumer.serverId);
							if (lockInfoCursor != null) {
								visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
								if (lockInfoCursor != null)
									lockInfoCursor.close();
							}
						}
						LockVisitsActivity.this.unlockAndStartVisit(visit);

					}
				}
			}
		});
	}
	
	
	
	/**
	 * Runs on every return to the activity, so the consumer, the title and the list are rebuilt
	 * each time from the current intent and session.
	 */
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		 
		 if(intent != null) {
			
		Bundle bundel = getIntent().getExtras();
		if (bundel != null) {
			
			// The extra must hold a ServiceConsumer; consumer is dereferenced for the title right
			// after, so starting without it fails there.
			consumer = (ServiceConsumer) bundel.get("myObject");
			
		}
		}
		
	
		TitleBarHelper.setTitle(this, consumer.getName());
		Button b = new Button(this);

		b.setText(getText(R.string.title_unplanned_visit));
		TextView t = new TextView(this);
		
		t.setText(getText(R.string.title_unplanned_visit));
		t.setTextSize(25);
		t.setPadding(15, 15, 15, 15);
		// Guards against adding a second footer when onStart runs again on the same ListView.
		if (getListView().getFooterViewsCount() == 0)
			getListView().addFooterView(t);
		t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUnplannedVisitLock(consumer);		

			}
		});
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		Vector<Visit> plannedVisits = session().getVisitHandler().findPlannedVisitsByPersonInfo(consumer);
		
		// Check if visit is active
		if (plannedVisits.size() > 0) {
			
			Visit v = null;
			Iterator<Visit> it = plannedVisits.iterator();
			while (it.hasNext()) {
				v = it.next();
				// A visit that has not been started has its performedServices reset to null before
				// it is listed.
				if (!v.isStarted()) {
					
					v.performedServices = null;
				}
				// The first started visit wins: its locks are reloaded, it is marked to auto-start
				// with lock presence verification, made active, and VisitActivity opens in place
				// of this list.
				if (v.isStarted()) {
					EventLog.add("Found a started visit");
					
					
					try {
						
						
						LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
						Cursor lockInfoCursor =  lis.getLockInfoByServerPersonId(v.consumer.serverId);
						if (lockInfoCursor != null) {
							v.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
							if (lockInfoCursor != null)
								lockInfoCursor.close();
						}
						
						v.autoStart = true;
						v.presenceVerificationMethod = "STT-LOCK";
						session().setActiveVisit(v);
						
						Intent intent2 = new Intent(this, VisitActivity.class);
						this.startActivity(intent2);
						session().setTagViewActive(false);
					} catch (Exception e) {
					}
					// finish still runs when any step in the try throws, because the catch is
					// empty.
					finish();
					return;
				}
			}
		}
		// In lock admin mode the planned-visit section is never added, so the adapter set below
		// stays empty apart from the footer.
		if (session().getSettings().isLockAdminMode()) {
			this.openLockAdminVisit(consumer);
		}

		else {
 		if (plannedVisits.size() > 0) {
			adapter.addSection(getString(R.string.planned_visit), new VisitAdapter<Visit>(this, R.layout.activity_list_item_2, plannedVisits));
		} 
 		
		}
		
		setListAdapter(adapter);
	}
	
	/**
	 * Reads a string column by the name the PersonInfoTable entry reports; getColumnIndexOrThrow
	 * throws IllegalArgumentException when the cursor lacks that column.
	 */
	public static String getCursorString(Cursor c, PersonInfoTable col) {
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		}
	
	 /**
	  * Ids passed to showDialog and resolved by onCreateDialog; each id maps to one warning
	  * message.
	  */
	 private static final int DIALOG_KEYS_EXPIRED = 20; 
	 private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
	 private static final int DIALOG_BLE_COMMUNICATION_ERROR = 23; 
	 private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22; 
	 private static final int DIALOG_BATTERY_CHANGE = 2;
	 private static final int DIALOG_BATTERY_CRITICAL = 3;
	 private static final int DIALOG_BATTERY_DEAD = 24;
	 private static final int DIALOG_BLE_LOCK_ERROR = 158; 
	 private static final int DIALOG__SECURITY_DOOR_NOTIFICATION = 159;
	 private static final int DIALOG_BLE_DOOR_OPEN_NOTIFICATION = 160; 
	 
	 

	/**
	 * Builds each warning dialog once per id, as the legacy showDialog mechanism requires; every
	 * dialog has a single OK button that cancels it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new  AlertDialog.Builder(this);
		switch(id) {

		
		// The only dialog here that can also be dismissed with the back key.
		case DIALOG_BATTERY_CRITICAL:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.battery_critical))

					.setCancelable(true)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.key_expired))

					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_LOCK_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.lock_communication_error))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
			
			case DIALOG_BLE_COMMUNICATION_ERROR:
				builder.setIcon(android.R.drawable.stat_sys_warning) 
				.setTitle(getText( R.string.ALERT_NO_LOCKS_FOUND))
						.setMessage(getText(R.string.search_lock__error))
						.setCancelable(false)
						.setPositiveButton(getText(R.string.button_ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
		case DIALOG_KEYS_EXPIRED_NO_INTERNET:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.key_expired_no_intenet))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		// Reuses the battery-critical message but, unlike that dialog, cannot be cancelled.
		case DIALOG_BATTERY_DEAD:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.battery_critical))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLE_LOCK_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.ble_lock_error))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG__SECURITY_DOOR_NOTIFICATION:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.security_door_notification))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLE_DOOR_OPEN_NOTIFICATION:
			builder.setIcon(android.R.drawable.stat_sys_warning) 
			.setTitle(getText( R.string.warning))
					.setMessage(getText(R.string.error_door_open_notification))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		
		// Unknown ids return null, which showDialog does not accept.
		default:
			break;

		}

		return dialog;
	}
	
	
	/**
	 * Builds an unplanned visit for lock administration, makes it active at once, and loads the
	 * consumer's locks through a callback that starts LockAdminVisitActivity.
	 */
	protected void openLockAdminVisit(ServiceConsumer pi) {

		final Visit vi = new Visit();
		vi.consumer = pi;
		vi.name = getText(R.string.title_unplanned_visit).toString();

		session().setActiveVisit(vi);
		try{
			LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
			lis.startLoadingLocksWithCallback(vi.consumer,  new LockLoaderCallback() {

				@Override
				public void onLocksLoaded(Vector<LockInfo> locks) {
					// A null lock list from the loader keeps any locks the consumer already had.
					if (locks != null) {
						vi.consumer.locks = locks;
					}

					session().setActiveVisit(vi);

					Intent intent = new Intent(LockVisitsActivity.this, LockAdminVisitActivity.class);
					LockVisitsActivity.this.startActivity(intent);

				}
			});
		}catch(Exception e){
			EventLog.add("ConsumerActionActivity:openLockAdminVisit:"+e.getMessage()+"\n\r"+e.getStackTrace());
		}
		// Called as soon as startLoadingLocksWithCallback returns, regardless of whether
		// onLocksLoaded has run yet.
		finish();
	}


	/**
	 * Opens an unplanned visit without unlocking and with autoStart off; locks are read from
	 * storage only when the consumer has none loaded.
	 */
	protected void openUnplannedVisit(ServiceConsumer pi) {

		Intent intent = new Intent(this, VisitActivity.class);
		Visit visit = new Visit();
		visit.consumer = pi;
		visit.autoStart = false;
		visit.name = getText(R.string.title_unplanned_visit).toString();
		if (visit.consumer.locks == null) {
			LockInfoStorage lis = new LockInfoStorage(getApplicationContext());


			Cursor lockInfoCursor =  lis.getLockInfoByServerPersonId(visit.consumer.serverId);
			visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
			if (lockInfoCursor != null)
				lockInfoCursor.close();

		}
		session().setActiveVisit(visit);

		startActivity(intent);
		finish();

	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		EventLog.add("LockVisitsActivity Visible");
		// A logged-out session is sent to LoginActivity and isActivityVisible stays false.
		if (!session().isLoggedIn()) {
			startActivity(new Intent(LockVisitsActivity.this, LoginActivity.class));
			finish();
		}
		else{
			isActivityVisible = true;
		}
	
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		EventLog.add("LockVisitsActivity NotVisible");
		isActivityVisible = false;
	}
	
	/**
	 * Same unlock flow as unlockAndStartVisit, but for a new unplanned visit marked for auto-start
	 * with lock presence verification; failures map the error code to a specific dialog.
	 */
	private void openUnplannedVisitLock (ServiceConsumer consumer){
		Visit visit = new Visit();
		if (visit != null) {
			visit.consumer = consumer;
			visit.autoStart = true;
			visit.name = getText(R.string.title_unplanned_visit).toString();
			visit.presenceVerificationMethod = "STT-LOCK";
		}
		 // The visit becomes active before the lock check, so when the consumer has no locks the
		 // method returns with it still active and nothing shown.
		 session().setActiveVisit(visit);
		
		 Vector<LockInfo> locks = visit.consumer.locks;
			if (locks == null || locks.size() <= 0) {
				
				return;
			}

			
			LockInfo o = null;

			// Picks the first lock that is not a gate; with only gates, o stays null and nothing
			// further happens.
			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i))) {
					o = locks.get(i);
					break;
				}
			}
			
			
			
			if (o != null) {

				Lock vi = new Lock(o);
				
					// Device type 3 takes the Bluetooth LE path: the device must report
					// FEATURE_BLUETOOTH_LE, otherwise the no-locks-found dialog is shown.
					if(vi.getDeviceType() == 3){
						if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
							return;
						}
						Intent intent = new Intent(this, LockChainActivity.class);
						intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, vi.lockAddress);
						// Operation 1 is the value handleBatteryStatus treats as an unlock, on
						// which it opens VisitActivity.
						intent.putExtra(LockChainActivity.OPERATION_LOCK, 1);
						intent.putExtra("Lock", vi);
						this.startActivityForResult(intent, BLE_LOCK);
						return;
					}
					

					
					
					
					 // This local dialog hides the field of the same name; the callbacks below
					 // dismiss this local one.
					 ProgressDialog unlockDialog = ProgressDialog.show(LockVisitsActivity.this, "", getText(R.string.ALERT_UNLOCKING), true);
					vi.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {
						
						@Override
						public void onSuccess(Lock lockInfo) {


							
							
							if (mVibrator != null){
							mVibrator.vibrate(600);
						}
							try{
							unlockDialog.dismiss();
							}catch(Exception e){
								
							}
							// Success marks the visit created above as unlocked, vibrates for 600
							// ms, opens VisitActivity and closes this activity.
							visit.setLocked(false);

							Intent intent = new Intent(LockVisitsActivity.this, VisitActivity.class);
							LockVisitsActivity.this.startActivity(intent);
							
							finish();

						}
						
						@Override
						public void onFailure(Lock lockInfo, int errorCode) {
							

							// Posted to the UI thread because dialogs and the session change must
							// run there; the active visit is cleared so no half-started visit
							// remains.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try{
									unlockDialog.dismiss();
									}catch(Exception e){
										
									}
									session().setActiveVisit(null);
									showLockFailedDialog(errorCode);
								}
							});
							
							
						}
						
						
						// Shows nothing when the activity is hidden; for example errorCode 70
						// shows the no-internet key dialog, 71 the key-expired dialog, and any
						// other value the lock communication error.
						private void showLockFailedDialog(int errorCode) {
							if(isActivityVisible){
							if(errorCode == 70){
								showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
								return;
							}
							else if(errorCode == 71){
								showDialog(DIALOG_KEYS_EXPIRED);
								return;
							}
							else {
							showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
							}
						

						}
						}
					});

					
			}

	}
	
	
	/**
	 * Unlocks the first non-gate lock of a listed planned visit, then opens VisitActivity with
	 * that visit active and auto-started.
	 */
	private void unlockAndStartVisit (Visit visit){
		 
		 session().setActiveVisit(visit);
		
		 Vector<LockInfo> locks = visit.consumer.locks;
			if (locks == null || locks.size() <= 0) {
				
				return;
			}

			
			LockInfo o = null;

			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i))) {
					o = locks.get(i);
					break;
				}
			}
			
			
			
			if (o != null) {

				Lock vi = new Lock(o);
				
					if(vi.getDeviceType() == 3){
						if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
							return;
						}
						Intent intent = new Intent(this, LockChainActivity.class);
						intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, vi.lockAddress);
						intent.putExtra(LockChainActivity.OPERATION_LOCK, 1);
						intent.putExtra("Lock", vi);
						this.startActivityForResult(intent, BLE_LOCK);
						return;
					}
					
					

					
					
					// The progress dialog is created only when visible; otherwise the field keeps
					// any earlier dialog, and the try blocks below absorb a dismiss that fails.
					if(isActivityVisible){
					 unlockDialog = ProgressDialog.show(LockVisitsActivity.this, "", getText(R.string.ALERT_UNLOCKING), true);
					}
					vi.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {
						
						@Override
						public void onSuccess(Lock lockInfo) {
							
						
							
							if (mVibrator != null){
							mVibrator.vibrate(600);
						}
							if(isActivityVisible){
							try{
							unlockDialog.dismiss();
							}catch(Exception e){
								
							}
							}
							// Reads the visit back from the session rather than the parameter, so
							// a change made to the active visit during the unlock is the one
							// updated.
							Visit visit = LockVisitsActivity.this.session().getActiveVisit();
							
							if (visit != null) {
								visit.setLocked(false);
								visit.autoStart = true;
								visit.presenceVerificationMethod = "STT-LOCK";
								// Copies the lock's last battery status, as text, onto the first
								// non-gate lock of the active visit's consumer.
								getVisitLockInfo().batteryStatus = ""+lockInfo.lastBatteryStatus();
								LockVisitsActivity.this.session().setActiveVisit(visit);
								
							}
							
							Intent intent = new Intent(LockVisitsActivity.this, VisitActivity.class);
							LockVisitsActivity.this.startActivity(intent);
							Vector<PersonnelActivity> plannedActivities =
									LockVisitsActivity.this.session().getVisitHandler().getPlannedActivities();
							
							// The visit is removed through the handler and then appended to the
							// vector fetched beforehand.
							LockVisitsActivity.this.session().getVisitHandler().removeFromPlannedActivities(visit);
							plannedActivities.add(visit);
							
							finish();

						}
						
						@Override
						public void onFailure(Lock lockInfo, int errorCode) {
							

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try{
									unlockDialog.dismiss();
									}catch (Exception e) {
										
									}
									session().setActiveVisit(null);
									// Unlike openUnplannedVisitLock, the error code is not
									// inspected and the generic lock error alert is shown even
									// when the activity is hidden.
									showLockFailedDialog();
								}
							});
							
							
						}
						
						private void showLockFailedDialog() {
							AlertDialog alertDialog = new AlertDialog.Builder(
									LockVisitsActivity.this).create();
							alertDialog
							.setTitle(getText(R.string.ALERT_LOCK_ERROR_HEADER));
							alertDialog.setMessage(getText(R.string.ALERT_LOCK_ERROR));
							alertDialog.setButton(getText(R.string.button_ok),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									return;
									
								}
							});

							alertDialog.show();
						}
					});

					
			}

	}
	
	
	/**
	 * List adapter that renders each planned activity as start time, optional date and name,
	 * tagging every row with its item so the click listener can recover it.
	 */
	private static class VisitAdapter<T extends PersonnelActivity> extends ArrayAdapter<T> {

		private Vector<T> items;

		public VisitAdapter(Context context, int textViewResourceId, Vector<T> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when the list offers one and inflates the two-line row layout
			// only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_list_item_2, null);
			}
			final PersonnelActivity o = items.get(position);

			if (o != null) {
				v.setTag(o);
				
				TextView tl = (TextView) v.findViewById(R.id.toplefttext);
				TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
				TextView rt = (TextView) v.findViewById(R.id.righttext);

				if (tl != null) {
					tl.setText(CalendarUtil.getFormattedTime(o.getStartTime()));
				}

				if (bl != null) {
					Date dt = o.getStartTime();
					
					// The date line appears only for items not starting today; for today's items
					// the line is hidden with GONE.
					if (!CalendarUtil.isToday(dt)) {
						bl.setText(CalendarUtil.getFormattedDate(dt, this.getContext()));
					} else {
						bl.setVisibility(View.GONE);
					}
				}

				if (rt != null) {
					if (o instanceof Visit) {
						// Visits show their name; other PersonnelActivity items fall back to their
						// description field.
						rt.setText(((Visit)o).getName());
					} else {
						rt.setText(o.description);
					}
				}
				
			}
			return v;
		}
	}
	
	/**
	 * Returns the first non-gate lock of the active visit's consumer, or null when it has no locks
	 * or only gates; it requires an active visit to be set.
	 */
	private LockInfo getVisitLockInfo() {

		LockInfo	objLockInfo = null;

		Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;
		if (locks == null || locks.size() <= 0) {
			
			return objLockInfo;
		}

		
		

		for (int i = 0; i < locks.size(); i++) {
			if (!Gate.isGate(locks.get(i))) {
				objLockInfo = session().getActiveVisit().consumer.locks.get(i);
				break;
			}
		}
		
		
		return objLockInfo;

	}
	
	
	/**
	 * Long presses of the menu key are reported as handled so they go no further; other keys keep
	 * the default result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			handled = true;
		}
		return handled;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and RESULT_CANCELED for the BLE_LOCK request are handled; results without
		// data or without a Lock extra are ignored.
		switch (resultCode){
		case Activity.RESULT_OK:
			if(requestCode == BLE_LOCK){
				if(data != null){

					
					BleConfigurationValues batteryData = (BleConfigurationValues)data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
					int operationPerformed = data.getIntExtra(LockChainActivity.OPERATION_LOCK,0);
					Lock lock = (Lock) data.getSerializableExtra("Lock");
					if(lock != null){
					String address = lock.lockAddress;
					// Success is passed as resultCode 0 with errorCode 1, which the failure branch
					// of handleBatteryStatus never reads.
					handleBatteryStatus(lock, batteryData ,address,operationPerformed,0,1);
				}
			}
			}
			break;
		case Activity.RESULT_CANCELED:
			if(requestCode == BLE_LOCK){
				
				if(data != null){
					
					BleConfigurationValues batteryData = (BleConfigurationValues)data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
					// A missing ResultCode extra becomes -1, which matches none of the key-expired
					// codes checked later.
					int errorCode = data.getIntExtra("ResultCode", -1);
					if(batteryData !=null )
					EventLog.add(batteryData.toString());
					
					int operationPerformed = data.getIntExtra(LockChainActivity.OPERATION_LOCK,0);
					
					Lock lock = (Lock) data.getSerializableExtra("Lock");
					if(lock != null){
					String address = lock.lockAddress;
					handleBatteryStatus(lock, batteryData, address,operationPerformed,1,errorCode);
					}
				}
			}
			break;
		}
	}
	
	
	// resultCode is 0 when the lock operation succeeded and 1 when it failed
	private void handleBatteryStatus(Lock lockInfo, BleConfigurationValues batteryData, String address,
			int operationPerformed,int resultCode, int errorCode ) {
		
		
		// Applies a Bluetooth lock result: updates the active visit's locked state, records
		// battery data and sends it through the lock, then either opens the visit or shows the
		// most specific failure dialog.
		Visit visitInfo = session().getActiveVisit();
		// eventCode is 0 for operation 1 and 1 for any other operation; for example a successful
		// unlock passes eventCode 0 and resultCode 0 to sendLockMessage.
		int eventCode = 1;
		if (operationPerformed == 1){
			eventCode = 0;
		}
		
		// On success, operation 1 marks the visit unlocked with a 600 ms vibration; any other
		// operation marks it locked and plays the lock vibration pattern once.
		if(resultCode == 0){
		
			if (operationPerformed == 1){
				visitInfo.setLocked(false);
				
				
				if (mVibrator != null){
					mVibrator.vibrate(600);
				}
				
				}

			else{
				visitInfo.setLocked(true);
				if (mVibrator != null) {
					mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
				}
			
				
				
			}
			

		}
		// Runs for both success and failure, so the active visit must be non-null here.
		visitInfo.consumer.mainLock = true;
		boolean batteryWarning = false;
		if (batteryData != null) {
			int batteryVoltage = batteryData.batteryVoltage_mv;
			if (visitInfo != null)
				visitInfo.visitLockBatteryLevel = batteryVoltage;
			
			
			
			// Only battery_state 3 raises the warning; states 1 and 2 change nothing.
			if (batteryData.battery_state == 1) {
			
			} 
			else if (batteryData.battery_state == 2) {

			} 
			else if (batteryData.battery_state == 3) {

				batteryWarning = true;

			}
			
			
			// The lock message is sent only when battery data came back with the result.
			lockInfo.sendLockMessage(batteryData,eventCode,resultCode,session());



		}
		// Success always finishes this activity, but VisitActivity is opened only after operation
		// 1.
		if(resultCode == 0){
			if (operationPerformed == 1){
				visitInfo.setLocked(false);
			visitInfo.autoStart = true;
			visitInfo.presenceVerificationMethod = "STT-LOCK";
			
			session().setActiveVisit(visitInfo);
			
			Intent intent = new Intent(LockVisitsActivity.this, VisitActivity.class);
			LockVisitsActivity.this.startActivity(intent);
			}
			finish();
		}
		else{
			session().setActiveVisit(null);
			
			try{
				// Checks run in priority order: battery warning, then errorCode 0 or 2 for expired
				// keys, then status 6, 8, 11, any other positive status, and -1; for example
				// errorCode 2 with no battery warning shows the key-expired dialog. When
				// batteryData is null and no earlier check matches, reading status throws and the
				// empty catch leaves no dialog shown.
				if (batteryWarning)
					showDialog(DIALOG_BATTERY_CRITICAL);
				else if(errorCode == 0 || errorCode == 2){
				
					showDialog(DIALOG_KEYS_EXPIRED);
					
				}else if (batteryData.status == 6){
					
					showDialog(DIALOG_BATTERY_DEAD);
				}else if (batteryData.status == 8){
					
					showDialog(DIALOG__SECURITY_DOOR_NOTIFICATION);
				}else if (batteryData.status == 11){
					
					showDialog(DIALOG_BLE_DOOR_OPEN_NOTIFICATION);
				}else if (batteryData.status > 0){
					
					showDialog(DIALOG_BLE_LOCK_ERROR);
				}else if (batteryData.status == -1){
					
					showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
				
				}
			}
			catch (Exception e) {
				
			}
		}
		
		
	}

}
