/*
 * Shows a sectioned history list of the session's finished alarms and stored visits, and opens a
 * detail screen or a start/stop dialog when a row is tapped. onStart rebuilds the list adapter
 * from the session's alarm monitor and visit handler. Each adapter tags its row view with the
 * alarm or visit it shows, and the click listener set up in onCreate reads that tag to decide
 * where to go. The list's scroll position is saved in onSaveInstanceState, held in mListState and
 * reapplied once in onResume, while NFC foreground handling is on only between onResume and
 * onPause.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

public class HistoryActivity extends SttMobileListActivity {

	@Override
	public void onPause() {
		super.onPause();
		EventLog.add("HistoryActivity NotVisible");
		nfc.disableForeground();
		isActivityVisible = false;

	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityVisible = true;
		EventLog.add("HistoryActivity visible");

		// Android calls onRestoreInstanceState before onResume, so a position restored there is
		// applied to the list here.
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
		}
		// Cleared after use so a later resume does not jump back to an old saved position.
		mListState = null;
		nfc.enableForeground();
	}

	/**
	 * Set true in onResume and false in onPause; the log-sending thread reads it to decide whether
	 * to dismiss its progress dialog.
	 */
	private boolean isActivityVisible = false;

	private static final String LIST_STATE = "listState";
	private Parcelable mListState = null;

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Reads the same key that onSaveInstanceState writes; onResume applies the value.
		mListState = state.getParcelable(LIST_STATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		mListState = getListView().onSaveInstanceState();
		state.putParcelable(LIST_STATE, mListState);
	}

	/**
	 * Fills the three-row item layout for each finished alarm and stores the alarm as the row's
	 * tag for the click handler.
	 */
	private class AlarmAdapter extends ArrayAdapter<Alarm> {

		private Vector<Alarm> items;

		public AlarmAdapter(Context context, int textViewResourceId,
				Vector<Alarm> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; a new one is inflated only when the list has none to
			// offer.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_list_item_3_rows, null);
			}
			Alarm o = items.get(position);
			if (o != null) {
				v.setTag(o);
				TextView tl = (TextView) v.findViewById(R.id.toplefttext);
				TextView tr = (TextView) v.findViewById(R.id.toprighttext);
				TextView br = (TextView) v.findViewById(R.id.bottomrighttext);
				TextView mr = (TextView) v.findViewById(R.id.middlerighttext);
				TextView ml = (TextView) v.findViewById(R.id.middlelefttext);
				if (tl != null) {
					tl.setText(CalendarUtil.getFormattedTime(o.timeClosed));
				}

				if (ml != null) {
					// The date is shown only for alarms closed on an earlier day. For today it is
					// set to empty so that a recycled row does not keep another alarm's date.
					Date dt = o.timeClosed;
					if (!CalendarUtil.isToday(dt)) {
						ml.setText(CalendarUtil.getFormattedDate(dt,
								getContext()));
					} else {
						ml.setText("");
					}

				}

				if (tr != null) {
					// The consumer's name is used only when it is longer than one character, so an
					// empty or one-letter name falls back to the alarm code.
					if (o.consumer.getName() != null
							&& o.consumer.getName().length() > 1) {
						tr.setText(o.consumer.getName());
					} else {
						tr.setText(o.alarmCode);
					}
				}
				if (mr != null) {
					mr.setText(o.description);
				}

				if (br != null) {
					// A null reason clears the field instead of leaving the text of a previously
					// bound row.
					if (o.reasonText != null) {
						br.setText(o.reasonText);
					} else {
						br.setText("");
					}

				}

			}

			return v;
		}

	}

	/**
	 * Fills the two-row item layout for each stored visit, tagging the row with the visit. The
	 * text chosen depends on whether the visit is a CommonVisit and whether it has a consumer.
	 */
	private class VisitAdapter extends ArrayAdapter<Visit> {

		private Vector<Visit> items;

		public VisitAdapter(Context context, int textViewResourceId,
				Vector<Visit> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_list_item, null);
			}
			Visit o = items.get(position);
			if (o != null) {
				v.setTag(o);
				TextView tl = (TextView) v.findViewById(R.id.toplefttext);
				TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
				TextView tr = (TextView) v.findViewById(R.id.toprighttext);
				TextView br = (TextView) v.findViewById(R.id.bottomrighttext);

				if (tl != null) {
					tl.setText(CalendarUtil.getFormatTime(o.getEndTime()));
				}

				if (bl != null) {
					Date dt = o.getEndTime();

					// A missing end time or a visit that ended today leaves the date line empty.
					if (dt != null && !CalendarUtil.isToday(dt)) {
						bl.setText(CalendarUtil.getFormattedDate(dt,
								getContext()));
					} else {
						bl.setText("");
					}
				}

				if (tr != null) {

					// CommonVisit is tested before the general Visit branch. A visit with a
					// consumer shows the person's name on top and the visit name below. One
					// without a consumer shows its own name on top and the personal-activity text
					// below.
					if (o instanceof CommonVisit) {
						tr.setText(o.getName());
					} else if (o instanceof Visit) {
						Visit visit = o;
						if (visit.consumer != null) {
							tr.setText(o.getPersonName());
						} else {
							tr.setText(visit.getName());
						}
					} else {
						tr.setText(o.getName());
					}
				}
				if (br != null) {
					if (o instanceof CommonVisit) {
						if (!TextUtils.isEmpty(o.description)) {
							br.setText(o.description);
						} else {
							br.setText("");
						}
					} else if (o instanceof Visit) {
						Visit visit = o;
						if (visit.consumer != null) {
							br.setText(visit.getName());
						} else {
							br.setText(R.string.personal_activity);
						}
					} else {
						br.setText(o.description);
					}

				}

			}

			return v;
		}

	}

	/**
	 * The click handler sets mTitle and mMessage before calling showDialog with this id.
	 */
	private static final int DIALOG_SHOW_TIME = 1;
	private String mMessage;
	private String mTitle;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The managed dialog is built once and then reused, so the title and message are set again
		// here before each showing.
		if (id == DIALOG_SHOW_TIME) {
			AlertDialog alert = (AlertDialog) dialog;
			alert.setTitle(mTitle);
			alert.setMessage(mMessage);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		switch (id) {
		case DIALOG_SHOW_TIME:
			builder.setMessage(mMessage)
					.setTitle(mTitle)
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.cancel();
								}
							});
			alert = builder.create();
			break;
		default:
			// Any unknown id yields no dialog.
			alert = null;
		}
		return alert;
	}

	private NfcIntentHandler nfc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nfc = new NfcIntentHandler(this,
				NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);
		TitleBarHelper.registerContentAndCustomTitle(R.layout.list, this,
				session());
		ListView lv = getListView();
		// Dividers are turned off by clearing both the drawable and the height.
		lv.setTextFilterEnabled(true);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The tag is the Alarm or Visit that the adapters' getView stored on the row.
				Object o = view.getTag();
				if (o instanceof Alarm) {

					Intent intent = new Intent(HistoryActivity.this,
							AlarmActivity.class);
					// The session's active alarm is set before the start so the next screen can
					// read it from the session.
					session().setActiveAlarm((Alarm) o);
					startActivity(intent);
				} else if (o instanceof CommonVisit) {
					Intent intent = new Intent(HistoryActivity.this,
							CommonVisitHistoryActivity.class);
					session().setCommonActiveVisit((CommonVisit) o);
					startActivity(intent);

				} else if (o instanceof Visit) {

					Visit v = (Visit) o;
					// Only visits with a consumer open a detail screen. Others show a dialog whose
					// message has two lines, a start line and a stop line, each holding a
					// formatted time.
					if (v.consumer != null) {
						Intent intent = new Intent(HistoryActivity.this,
								FinishedVisitActivity.class);
						session().setActiveVisit((Visit) o);
						startActivity(intent);
					} else {
						mTitle = v.getName();
						StringBuilder sb = new StringBuilder();
						sb.append(getText(R.string.start)).append(": ");
						sb.append(CalendarUtil.getFormattedTime(v.startTime));
						sb.append("\n");
						sb.append(getText(R.string.stop)).append(": ");
						sb.append(CalendarUtil.getFormattedTime(v.endTime));
						mMessage = sb.toString();
						showDialog(DIALOG_SHOW_TIME);
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The adapter is rebuilt on each onStart, so returning from a detail screen shows the
		// session's current vectors.
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		Vector<Alarm> finishedAlarms = session().getAlarmMonitor()
				.getFinishedAlarms();
		// An empty vector adds no section. If both are empty, the list gets an adapter with no
		// sections.
		if (finishedAlarms.size() > 0) {
			adapter.addSection(
					getString(R.string.title_finished_alarms),
					new AlarmAdapter(this, R.layout.activity_list_item_3_rows,
							finishedAlarms), R.drawable.section_background_1);
		}
		Vector<Visit> storedVisits = session().getVisitHandler()
				.getStoredVisits();
		if (storedVisits.size() > 0) {
			adapter.addSection(getString(R.string.title_finished_visits),
					new VisitAdapter(this, R.layout.activity_list_item,
							storedVisits), R.drawable.section_background_2);
		}
		setListAdapter(adapter);
	}

	static final int MENU_SEND_LOG = 5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEND_LOG, 0, getText(R.string.menu_send_log))
				.setIcon(android.R.drawable.ic_menu_send);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {

		case MENU_SEND_LOG:
			// The screenshot is taken before MailActivity starts, so it captures this screen and
			// not the next one.
			takePict();
			Intent mailIntent = new Intent(HistoryActivity.this,
					MailActivity.class);
			startActivity(mailIntent);
			b = true;
			break;
		default:
			b = false;
		}
		return b;
	}

	// Saves a screenshot of the current window to the app's own files.
	private void takePict() {
		// A fixed name in the app's files directory, so each capture overwrites the last.
		String mPath = getFilesDir().toString()
				+ "/picture.jpg";

		View view = getWindow().getDecorView();
		// The drawing cache is enabled only long enough to copy it into a new bitmap, which keeps
		// the image after the cache is turned off.
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		File imageFile = new File(mPath);

		OutputStream fout;
		try {
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		} catch (FileNotFoundException e) {
			// Errors are only printed, and the caller goes on to start the mail screen either way.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an indeterminate progress dialog, sends the log on a new thread and dismisses the
	 * dialog afterwards only if the activity is still visible.
	 */
	public void sendLogAsMail(final HistoryActivity activity) {
		final ProgressDialog dialog = ProgressDialog.show(activity, "",
				getText(R.string.ALERT_SENDING_DATA), true);

		Thread logSenderThread = new Thread() {
			public void run() {
				LogHandler.sendLogAsMail(activity);
				if (isActivityVisible) {
					dialog.dismiss();
				}
			}
		};
		logSenderThread.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = super.onKeyDown(keyCode, event);
		// A long press of the menu key is reported as handled whatever the superclass returned.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			consumed = true;
		}
		return consumed;
	}
}
