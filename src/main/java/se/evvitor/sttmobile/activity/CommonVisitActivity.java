/*
 * Runs one visit shared by several service consumers: it loads every consumer and the session's
 * common active visit, lets the user pick consumers and performed services, then starts and ends
 * the visit. onCreate seeds performed services from planned ones and builds a services tab and a
 * consumers tab, but only while the visit has no end time. startVisit stamps the start and stores
 * the visit in the background. setUiAsStarted sets timeStarted, which endVisit needs before it can
 * split the elapsed time across the chosen consumers, report them and clear the session's visit.
 * visitInfo, timeStarted and mInfoImage are shared by the lifecycle methods, the click handlers
 * and the list callbacks.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.GroupEntity;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.ServiceInfoStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

/**
 * Implements the expandable services list's callback, so ticking or unticking a service there
 * arrives in setItemChecked.
 */
public class CommonVisitActivity extends SttMobileTabActivity implements ExpandableListAdapter.ItemCheckedListner {


	public static final String EXTRA_START_VISIT="StartVisit";
	public static final String EXTRA_END_VISIT = "EndVisit";
	public static final String EXTRA_VISIT_EXCEPTION_GUID = "VisitExceptionGuid";
	public static final String EXTRA_VISIT_EXCEPTION_TEXT = "VisitExceptionText";
	/**
	 * Id of the only quick-action item added to the info icon's popup.
	 */
	public static final int SELECT_EXCEPTION = 1;
	private static final int DIALOG_CONFIRM_START_VISIT = 0;
	private static final int DIALOG_CONFIRM_STOP_VISIT = 1;
	private static final int DIALOG_MISSING_SERVICE = 2;
	private static final int DIALOG_MISSING_CONSUMERS = 3;
	/**
	 * Compared against the visitStartClickMode setting to pick single tap, double tap or long
	 * press as the way to start a visit.
	 */
	private static final int STARTBUTTON_MORMAL_MODE=1;
	private static final int STARTBUTTON_DUBBEL_CLICK_MODE=2;
	private static final int STARTBUTTON_LONG_CLICK_MODE=3;
	private static final String SoL_SERVICE = "SoL";
	private static final String LSS_SERVICE = "LSS";
	private static final String HSL_SERVICE = "HSL";
	private static final String Administration = "Administration";
	TextView dateText;
	/**
	 * Visit being edited; re-read from the session in onCreate and onResume, and the activity
	 * finishes whenever the session holds none.
	 */
	private CommonVisit visitInfo;
	/**
	 * Every consumer from PersonInfoStorage; the consumers tab lists all of them and ticks those
	 * found in visitInfo.patiensArray.
	 */
	private Vector<ServiceConsumer> serviceConsumers = new Vector<ServiceConsumer>();
	/**
	 * Reference point for time accounting: elapsed seconds since this moment are added to
	 * visitInfo.timeSpentOnVisit in onDestroy and endVisit, and both skip that step while it is
	 * null.
	 */
	private Date timeStarted;
	private ListView userListView;
	TabHost mTabHost;
	Vibrator mVibrator;
	private NfcIntentHandler nfc;
	TextView descriptionText;
	TextView userText;
	TextView datumTid;
	QuickAction action;
	ImageView mInfoImage;
	
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Counts start-button taps in double-tap mode; it resets only on reaching two, so two taps at
	 * any interval start the visit.
	 */
	private int doubleClickCounter=0;
	public static final int DEFAULT_Operation=0;
	public static final int LockOperation=1;
	public static final int UnlockOperation=2;
	CheckedTextView mCheckedTextView=null;
	
	String mReasonException="";
	private ExpandableListView mExpandableListView;
	/**
	 * Groups shown in the services tab, built by initData and handed to the adapter in
	 * initExpandList, so initData must run first.
	 */
	private List<GroupEntity> mGroupCollection;
	
	public String delimeter="\r\n";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nfc = new NfcIntentHandler(this,NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
		TitleBarHelper.registerContentAndCustomTitle(R.layout.commonvisit, this, session());

		userListView = (ListView) findViewById(R.id.user_list);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			
			
			visitInfo = session().getCommonActiveVisit();

			// Finishes if the loader yields null; an exception inside the loader still gives an
			// empty list, and the activity continues.
			serviceConsumers = loadServiceConsumers();
			if (serviceConsumers == null) {
				finish();
			}else{			
				ServiceConsumerAdapter adapter = new ServiceConsumerAdapter(this,R.layout.serviceconsumeritem, serviceConsumers);
				userListView.setAdapter(adapter);
				// Reuses the title bar's logout image as an info icon, pinned top right with
				// 12-pixel top and right margins; its visibility is set further down from the
				// performed services.
				mInfoImage=(ImageView)findViewById(R.id.logout_image);				
				mInfoImage.setImageResource(R.drawable.info);
				RelativeLayout.LayoutParams lp=new android.widget.RelativeLayout.LayoutParams(mInfoImage.getLayoutParams());
				lp.setMargins(0, 12, 12, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				mInfoImage.setLayoutParams(lp);			
				mInfoImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						final ActionItem addAction = new ActionItem(
								SELECT_EXCEPTION,
								getString(R.string.action_direct_transfered));

						action = new QuickAction(CommonVisitActivity.this,
								QuickAction.HORIZONTAL);
						action.addActionItem(addAction);
						action.show(v);					
					}
				});		
				
				// Without an active visit, the activity finishes, since the code below dereferences
				// visitInfo.
				if (visitInfo == null) {
					finish();
				} else {
					if (visitInfo != null && visitInfo.name != null) {
						TitleBarHelper.setTitle(this, visitInfo.name);
					}
					else TitleBarHelper.setTitle(this, "");
					
					
					// Seeds performed services with a new Service built from each planned one, but
					// only while the list is null, so selections already made survive re-creation.
					if (visitInfo.performedServices == null) {
						visitInfo.performedServices = new ArrayList<Service>();						
						if (visitInfo.plannedServices != null) {
							for (int i = 0; i < visitInfo.plannedServices.size(); i++) {
								Service s = new Service(visitInfo.plannedServices.get(i));
								visitInfo.performedServices.add(s);
							}
						}
					}
					
					// Guarantees a non-null consumer list, which the click handlers and
					// updateHeader dereference without checking.
					if (visitInfo.patiensArray == null) {					
						visitInfo.patiensArray = new Vector<ServiceConsumer>();
					}

					// Header is the time span when both times exist, then, for a status 1 visit
					// with a start time, the description if any and a "started" line.
					StringBuilder sb = new StringBuilder();
					if (visitInfo.startTime != null
							&& visitInfo.endTime != null) {
						sb.append(visitInfo.getTimeSpan());
						sb.append(' ');
					}					
					if (visitInfo.status == 1
							&& visitInfo.startTime != null) {
						if(!TextUtils.isEmpty(visitInfo.description))
						sb.append(visitInfo.description);
						sb.append("\n");
						sb.append(getString(R.string.started));
						sb.append(": ");
						sb.append(CalendarUtil
								.getFormattedTime(visitInfo.startTime));
					}
					setTextView(R.id.top_text, sb.toString());

					mTabHost = getTabHost();

					// While the visit has no end time, the services tab is added first and the
					// consumer list gets its click handling; an ended visit shows only the
					// consumers tab, whose rows then change nothing.
					if (visitInfo.endTime == null) {
						initData();
						initExpandList(visitInfo.performedServices);
						TabHost.TabSpec serviceSpec = mTabHost.newTabSpec(
								getText(R.string.tab_services).toString()).setContent(
								R.id.all_services_list);
						serviceSpec.setIndicator(getText(R.string.tab_services));
						mTabHost.addTab(serviceSpec);
						addServiceConsumerCheckboxes(R.id.user_list,serviceConsumers, visitInfo.patiensArray);
					}					
					mTabHost.addTab(mTabHost.newTabSpec(
							getText(R.string.title_consumers).toString())
							.setIndicator(getText(R.string.title_consumers))
							.setContent(R.id.user_list));
					// Tab 0 is the services tab for an open visit and the consumers tab for an
					// ended one.
					mTabHost.setCurrentTab(0);


					if (visitInfo.endTime == null) {

						if (visitInfo.started) {
							setUiAsStarted();
						} else {
							// An unstarted visit shows the start button only in action mode;
							// otherwise the button is hidden.
							if (session().getSettings().isActionMode()) {
								setTextView(R.id.visit_button, getText(R.string.button_start_visit));
							} else {
								findViewById(R.id.visit_button).setVisibility(
										View.GONE);
							}

						}
					} else if (visitInfo.status == 3) {
						findViewById(R.id.visit_button).setVisibility(
								View.GONE);

					}

					final int startButtonMode = session().getSettings().visitStartClickMode;
					final Button b = (Button) findViewById(R.id.visit_button);
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Button b = (Button) v;
							// The button's current text decides the action: the start label
							// starts, any other label (set by setUiAsStarted) ends the visit.
							if (b.getText().equals(getText(R.string.button_start_visit))) {
								// In single-tap mode isActionMode is passed as the confirmation,
								// so without action mode the confirm dialog appears first.
								if (startButtonMode==STARTBUTTON_MORMAL_MODE){
									boolean isConfirmed = session().getSettings().isActionMode() ;
									startVisit(isConfirmed);
								}else
								if (startButtonMode==STARTBUTTON_DUBBEL_CLICK_MODE){//dubbel click
									doubleClickCounter++;
									if (doubleClickCounter==2){
										boolean isConfirmed = session().getSettings().isActionMode();
										doubleClickCounter=0;
										startVisit(isConfirmed);
									}								
								}
								
							}else{
								// Ending from the button marks presence verification as "None" and
								// flags the tag view before the checks in endVisit.
								if (visitInfo!=null){
									visitInfo.presenceVerificationMethod = "None";
									session().tagViewActive = true;
								}
								endVisit(false,false,false);
							}
								
								
							}
						
					});
					// In long-press mode a plain tap on the start label does nothing; only the
					// long press starts, and it reports the event as handled only then.
					if(startButtonMode==STARTBUTTON_LONG_CLICK_MODE){
						b.setOnLongClickListener(new View.OnLongClickListener() {						
							@Override
							public boolean onLongClick(View v) {
								Button b = (Button) v;
								boolean retVal = false;
								 if (b.getText().equals(getText(R.string.button_start_visit))) {
										boolean isConfirmed = session().getSettings().isActionMode();
										startVisit(isConfirmed);
										retVal = true;
								 }
								return retVal;							
							}
						});
					
					}
					
					// The info icon is shown only when at least one performed service has
					// serviceType set; addCheckMark and setItemChecked repeat this check after
					// each change.
					boolean performedServiceDirectTypeFound=false;
                    
					if (visitInfo.performedServices != null) {
						for (Service serviceIterator : visitInfo.performedServices) {
							if(serviceIterator.serviceType){
								performedServiceDirectTypeFound=true;
								break;
							}
						}
					}
					
					if(performedServiceDirectTypeFound){
						//show service info button
						mInfoImage.setVisibility(View.VISIBLE);
					}
					else{
						mInfoImage.setVisibility(View.INVISIBLE);
					}
					
					
					ActivityUtil.changeTabWidgetStyle(getTabWidget());
			}
		}
	
	}
	@Override
	public void onPause() {
		super.onPause();
		EventLog.add("VisitActivity Notvisible");

		// Stops NFC foreground dispatch while hidden; onResume turns it back on.
		nfc.disableForeground();
	}
	
	/**
	 * Stores the current visit when the user leaves the activity, so an ongoing visit can be resumed later on.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		new CommonVisitStorage(this).storeVisit(visitInfo);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		nfc.enableForeground();
		EventLog.add("VisitActivity visible");

		// A logged-out session sends the user to LoginActivity and closes this screen.
		if (!session().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Re-reads the visit so that a visit cleared from the session elsewhere closes this
			// screen on return.
			visitInfo = session().getCommonActiveVisit();					
			
			if (visitInfo == null) {
				finish();
			} else {

			session().setTagViewActive(false);
				nfc.enableForeground();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Saves an unfinished visit after adding the seconds since timeStarted, e.g. timeStarted
		// 10:02:00 and destruction at 10:05:30 adds 210 seconds.
		if (visitInfo != null && !visitInfo.isFinished() && timeStarted != null) {
			visitInfo.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
			new CommonVisitStorage(this).storeVisit(visitInfo);
		}
		if (mTabHost != null) {
			mTabHost.clearAllTabs();
		}
		mTabHost = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog on first showDialog; tab switches use the same string texts that were
		// passed as tags when the tabs were added.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_START_VISIT:
			builder.setMessage(
					getText(R.string.alert_confirm_start_visit))
					.setCancelable(false).setPositiveButton(
							getText(R.string.button_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startVisit(true);
								}
							}).setNegativeButton(getText(R.string.button_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_CONFIRM_STOP_VISIT:
			// Confirms a stop that came less than 30 seconds after the start; "yes" re-enters
			// endVisit with confirmed true.
			builder.setMessage(
					getText(R.string.alert_confirm_stop_visit)).setCancelable(
					false).setPositiveButton(
					getText(R.string.button_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							endVisit(true,false,false);						
						}
					}).setNegativeButton(getText(R.string.button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining clears autoStart, as does every dialog that sends the user
							// back to fix the visit.
							visitInfo.autoStart = false;
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_MISSING_SERVICE:
			builder.setMessage(
					getText(R.string.alert_missing_service)).setCancelable(
					true).setPositiveButton(getText(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							visitInfo.autoStart = false;
							// Switches to the services tab so a service can be picked; that tab
							// exists only while the visit has no end time.
							getTabHost().setCurrentTabByTag(
									getText(R.string.tab_services).toString());							
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_MISSING_CONSUMERS:
			builder.setMessage(
					getText(R.string.consumers_missing)).setCancelable(
					true).setPositiveButton(getText(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							visitInfo.autoStart = false;
							getTabHost().setCurrentTabByTag(
									getText(R.string.title_consumers).toString());
						}
					});
			dialog = builder.create();
			break;
			
		
		// Only cancels itself and returns to the first tab.
		case DIALOG_NOT_SUPPORTED_TEST:
			builder.setMessage(
					getText(R.string.buy_addon)).setCancelable(
					false).setPositiveButton(
					getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							mTabHost.setCurrentTab(0);
						}
					});
			dialog = builder.create();
			break;
		
	}
		return dialog;
	}
	
	
	/**
	 * Starts the visit once confirmed: an already started visit only gets its started UI, and an
	 * unconfirmed call shows the confirm dialog, whose "yes" calls back with true.
	 */
	public void startVisit(boolean confirmed){		
		
			if (visitInfo != null) {
				EventLog.add("Start visit Start");
				if(visitInfo.isStarted()){
					//we have auto started a visit								
					setUiAsStarted();
				
			}else
				if (!confirmed) {
					showDialog(DIALOG_CONFIRM_START_VISIT);
				} 
				else {				
					// Stamps start time, started flag and status 1, then appends the "started"
					// line to the current header text rather than rebuilding it.
					visitInfo.autoStart = false;
					visitInfo.startTime=CalendarUtil.getTime();
					visitInfo.started = true;					
					visitInfo.status = 1;
					String s=((TextView)findViewById(R.id.top_text)).getText().toString();
					setTextView(R.id.top_text, s + "\n"+ getString(R.string.started)+ ": "+ CalendarUtil.getFormattedTime(visitInfo.startTime));
					// setUiAsStarted runs after started and startTime are set, so its choice of
					// how to set timeStarted depends on what isStarted() reads.
					setUiAsStarted();
					// A visit that was not planned is added to the handler's planned activities so
					// it is tracked like a planned one.
					if (!visitInfo.isPlanned()) {
						Vector <PersonnelActivity>activities =session().getVisitHandler().getPlannedActivities();
						activities.add(visitInfo);	
					}				
					session().getVisitHandler().removeFromRequiredList(visitInfo);
					// Storage runs on a separate thread so the UI is not blocked; any exception
					// there is swallowed.
					new Thread(new Runnable() {
						public void run() {
							try{
							    
								EventLog.add("Start visit "+visitInfo.status);
								new CommonVisitStorage(CommonVisitActivity.this).storeVisit(visitInfo);
								}
							catch(Exception ex){}
						}
					}).start();
					EventLog.add("Start visit Stop");
				}
			}
		
	}
	
	/**
	 * Ends the visit only after checks in order: consumers present, a service chosen when one is
	 * expected, and a confirmation for stops under 30 seconds; each failed check shows a dialog
	 * and leaves the visit open.
	 */
	public void endVisit(boolean confirmed,boolean isEndByLock,boolean isLocked) {
		EventLog.add("endVisit start");
		boolean serviceListFound=false;
		
		// Missing-service checks apply only when the handler has a non-empty service list to
		// choose from.
		if (session().getVisitHandler().getServiceList() != null&& session().getVisitHandler().getServiceList().size() > 0){
			serviceListFound=true;	
		}
		
		if (visitInfo != null && !visitInfo.isFinished()) {		
			if (visitInfo.patiensArray != null && !visitInfo.patiensArray.isEmpty()) {			
				// An unplanned visit needs at least one performed service; a planned visit needs
				// one only if it had planned services.
				if (!visitInfo.isPlanned()	&& visitInfo.performedServices.isEmpty() && serviceListFound) 
					showDialog(DIALOG_MISSING_SERVICE);				
				else 
				     if (visitInfo.isPlanned() && visitInfo.plannedServices != null
								&& !visitInfo.plannedServices.isEmpty()	&& visitInfo.performedServices.isEmpty() && serviceListFound) 
						showDialog(DIALOG_MISSING_SERVICE);
				else 
					if (!confirmed && CalendarUtil.getTime().getTime() - visitInfo.startTime.getTime() < 30 * 1000) 					 
					    showDialog(DIALOG_CONFIRM_STOP_VISIT);
							
			     else{
					// Without timeStarted nothing is reported, yet the code below still clears the
					// session's visit and finishes.
					if (visitInfo == null || timeStarted == null) {					  
						} else {
						// Adds whole seconds since timeStarted; integer division drops the
						// remainder, e.g. 95,800 ms adds 95.
						visitInfo.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
						visitInfo.endTime=CalendarUtil.getTime();
						// in case only planned services exist, show warning to report them as well
						if (visitInfo.performedServices != null && visitInfo.performedServices.size() > 0) {
							EventLog.add("report STATUS_SERVICED visit");
						} else if (visitInfo.performedServices != null
								&& visitInfo.performedServices.isEmpty()
								&& visitInfo.plannedServices != null
								&& visitInfo.plannedServices.size() > 0) {
							
							// Clearing endTime keeps the visit unfinished so the user can add a
							// service and stop again.
							visitInfo.endTime=null;
							showDialog(DIALOG_MISSING_SERVICE);
							return;
						}
						EventLog.add("report end visit");
						// Status 3 and the end time must be set before calculateAndReportvisit,
						// which reads endTime.
						visitInfo.status = 3;
					    calculateAndReportvisit();
						
						session().getVisitHandler().storeCommonFinishedVisit(visitInfo);
					}					
					// From here the visit leaves the session and the planned list; a removal
					// failure is ignored so the screen still closes.
					session().setCommonActiveVisit(null);
					try{
						session().getVisitHandler().removeFromPlannedActivities(visitInfo);
						}
					catch(Exception ex){}
					EventLog.add("endVisit stop");					
				
					// Vibrator pattern: no delay, 50 ms on, 100 ms off, 50 ms on; -1 means no
					// repeat.
					long [] pattern={0,50,100,50};
					mVibrator.vibrate(pattern, -1);
									
					finish();
				}
			} 
			else showDialog(DIALOG_MISSING_CONSUMERS);
					
			}
		}
		
	/**
	 * Switches to the plan tab if a plan view exists, else to services, and relabels the button as
	 * stop, which the button handler reads to choose between start and end.
	 */
	private void setUiAsStarted() {
		TabHost tabHost = getTabHost();
		if (findViewById(R.id.planview) != null) {
			tabHost.setCurrentTabByTag(getText(R.string.tab_plan).toString());
		} else {
			tabHost.setCurrentTabByTag(getText(R.string.tab_services).toString());
		}
		Button b = (Button) findViewById(R.id.visit_button);
		b.setText(R.string.button_stop_visit);
		b.invalidate();

		// The local clock only starts when the visit is not yet started. For a visit already
		// started, timing resumes from its recorded startTime plus the time already accumulated.
		if (!visitInfo.isStarted()) {
			timeStarted=CalendarUtil.getTime();
			session().getActiveVisit().startTime=timeStarted;
		} else {
			// Example: startTime 10:00:00 with 120 seconds spent gives timeStarted 10:02:00, so a
			// stop at 10:10:00 adds 480 and the total becomes 600.
			timeStarted = new Date(visitInfo.startTime.getTime() + visitInfo.timeSpentOnVisit * 1000);
		}
	}

	private void setTextView(int id, CharSequence text) {
		setTextView(id, text, R.string.value_not_available);
	}

	/**
	 * Empty or null text clears the view instead of showing a placeholder.
	 */
	private void setTextView(int id, CharSequence text, int defaultText) {
		TextView t = (TextView) findViewById(id);
		if (text != null && text.length() > 0) {
			t.setText(text);
		} else {
			t.setText("");
		}
	}
   private static final int DIALOG_NOT_SUPPORTED_TEST=12;
	/**
	 * Adds the service in the tapped row's tag to the performed services after copying data into
	 * it from the matching planned service, or else from the handler's service list; a service
	 * found in neither is not added.
	 */
	private void addCheckMark(CheckedTextView cb) {

		int index=-1;		
		Service s=(Service)cb.getTag();		
		ListView lv=(ListView)findViewById(R.id.planned_services_list);
		if (visitInfo.plannedServices == null|| visitInfo.plannedServices.indexOf(s) != -1)
				lv.setItemChecked(visitInfo.plannedServices.indexOf(s) + 1, true);
			ArrayList<Service> otherServices = session().getVisitHandler().getServiceList();
				if (visitInfo != null && visitInfo.plannedServices != null && ( index = visitInfo.plannedServices.indexOf(s)) != -1) {							               
					s.copy(visitInfo.plannedServices.get(index));							
					if (visitInfo.performedServices != null) {
								visitInfo.performedServices.add(s);							
							}

						} 
				else{					
				                         int index1 = otherServices.indexOf(s);											
										 if(index1!=-1){
											 s.copy(otherServices.get(index1));
												 if (visitInfo.performedServices != null)
													 visitInfo.performedServices.add(s);
										 						
												}         			    
								   }
						
					// Re-evaluates the info icon, as onCreate does, after the performed list
					// changed.
					boolean performedServiceDirectTypeFound=false;					
					if (visitInfo.performedServices != null) {
						for (Service serviceIterator : visitInfo.performedServices) {
							if(serviceIterator.serviceType){
								performedServiceDirectTypeFound=true;
								break;
							}
						}
					}
					
					if(performedServiceDirectTypeFound){
						//show service info button
						mInfoImage.setVisibility(View.VISIBLE);
					}
					else{
						mInfoImage.setVisibility(View.INVISIBLE);
					}
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is reported as handled; other keys keep the superclass
		// result.
		boolean retVal = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (event.isLongPress()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	
	/**
	 * Binds the groups from initData to the expandable list; this activity receives its check
	 * callbacks, and arrayList is the performed services the adapter starts from.
	 */
	private void initExpandList(ArrayList<Service> arrayList) {
		mExpandableListView = (ExpandableListView)findViewById(R.id.all_services_list);
		ExpandableListAdapter mExpandableAdapter = new ExpandableListAdapter(this,
				mExpandableListView,
				mGroupCollection,this,arrayList);
		mExpandableListView.setAdapter(mExpandableAdapter);
		// Only a first group named with the granted_services text is expanded at start.
		if (mGroupCollection != null && mGroupCollection.size() > 0 
				&& mGroupCollection.get(0).Name.equals(getString(R.string.granted_services))){
			mExpandableListView.expandGroup(0);
		}
	}

	/**
	 * Builds the service groups from ServiceInfoStorage, either one group per type or one per
	 * subcategory, chosen by the session's sort flag.
	 */
	private void initData() {

		ServiceInfoStorage stoarge = new ServiceInfoStorage();
		
		final boolean showServices = true;
		
			List<Service> itemsSol = null;
			List<Service> itemsAdministration = null;
			List<Service> itemsHSL = null;
			List<Service> itemsLSS = null;
		if (showServices) {
			itemsSol = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge.getServiceInfoByType(SoL_SERVICE));
			itemsAdministration = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge.getServiceInfoByType(Administration));
			itemsHSL = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge.getServiceInfoByType(HSL_SERVICE));
			itemsLSS = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge.getServiceInfoByType(LSS_SERVICE));
		}
		mGroupCollection = new ArrayList<GroupEntity>();
		GroupEntity ge;
		
		if (showServices) {
			// Type order is SoL, HSL, LSS, Administration, and a type with no services gets no
			// group.
			if(Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE==false){
			if (itemsSol != null && itemsSol.size() > 0) {
				ge=new GroupEntity();
				ge.Name= SoL_SERVICE;
				ge.GroupItemCollection.addAll(itemsSol);
				mGroupCollection.add(ge);
			}
			if (itemsHSL != null && itemsHSL.size() > 0) {
				ge=new GroupEntity();
				ge.Name= HSL_SERVICE;
				ge.GroupItemCollection.addAll(itemsHSL);
				mGroupCollection.add(ge);
			}

			if (itemsLSS != null && itemsLSS.size() > 0) {
				ge=new GroupEntity();
				ge.Name= LSS_SERVICE;
				ge.GroupItemCollection.addAll(itemsLSS);
				mGroupCollection.add(ge);
			}
			if (itemsAdministration != null && itemsAdministration.size() > 0) {
				
				ge=new GroupEntity();
				ge.Name= Administration;
				ge.GroupItemCollection.addAll(itemsAdministration);
				mGroupCollection.add(ge);
			}
			}else{
				// Each inner map holds a single entry, so every subcategory becomes one group, in
				// the order sorItemsAccordingTosubCategory returns them.
				ArrayList<?> items = sorItemsAccordingTosubCategory();
				if(items!=null && items.size()>0){
					for (int i = 0; i < items.size(); i++) {
						ArrayList<Map<String,List<Service>>> object=(ArrayList<Map<String,List<Service>>>)(items.get(i));
						if(object!=null && object.size()>0){
							for (Map<String,List<Service>> hashmap:object ) {
								for (Map.Entry<String,List<Service>> entry  : hashmap.entrySet()) {
									ge=new GroupEntity();
									ge.Name= entry.getKey();
									ge.GroupItemCollection.addAll(entry.getValue());
									mGroupCollection.add(ge);
								}
							}
						
						}						
					}
				}
			}
		}
	}
	@Override
	public void setItemChecked(Service service, boolean status) {
    int index=-1;
		
		ArrayList<Service> otherServices = session().getVisitHandler().getServiceList();
		if(status){		
             // A service absent from the handler's service list is not added even when ticked.
             index = otherServices.indexOf(service);											
				 if(index!=-1){
					 service.copy(otherServices.get(index));
						 if (visitInfo.performedServices != null)
							 visitInfo.performedServices.add(service);
				 						
						}         			    
		}else{
			if (visitInfo.performedServices != null){
				index=visitInfo.performedServices.indexOf(service);
				if(index!=-1){
					Service  s=visitInfo.performedServices.get(index);
					visitInfo.performedServices.remove(index);
				}
			}		    
		}
			
					
		boolean performedServiceDirectTypeFound=false;					
		if (visitInfo.performedServices != null) {
			for (Service serviceIterator : visitInfo.performedServices) {
				if(serviceIterator.serviceType){
					performedServiceDirectTypeFound=true;
					break;
				}
			}
		}
					
		if(performedServiceDirectTypeFound){
			//show service info button
			mInfoImage.setVisibility(View.VISIBLE);
		}
		else{
			mInfoImage.setVisibility(View.INVISIBLE);
		}
		
		// The header names the first performed service and counts the selected consumers, or shows
		// only the start state when no service remains.
		if (visitInfo.performedServices != null && visitInfo.performedServices.size()>0){
			
			updateHeader(visitInfo.patiensArray.size(),visitInfo.performedServices.get(0).name);
			
		}
		else updateHeader(visitInfo.patiensArray.size(),null);
			
		}
	
	/**
	 * Reads all persons through one cursor that is always closed; on an exception the error is
	 * logged and an empty list returned.
	 */
	private Vector<ServiceConsumer> loadServiceConsumers() {
		Vector<ServiceConsumer> sc = new Vector<ServiceConsumer>();
		PersonInfoStorage pis = new PersonInfoStorage(this);
		Cursor c = null;
		try {
			c = pis.getAllPersonInfoByLastName();
			EventLog.add("Found " + c.getCount() + " persons");
			sc = pis.getUsers(c);
			
		} catch (Exception e) {
			EventLog.add("loadServiceConsumers:" + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return sc;
	}
	
	/**
	 * Installs a fresh consumer adapter, ticks rows already in the selected list, and keeps
	 * visitInfo.patiensArray in step with taps.
	 */
	private void addServiceConsumerCheckboxes(int viewId,
			  Vector<ServiceConsumer> servicesConsumers,
			Vector<ServiceConsumer> selectedServices) {
		int i = 0;
		ListView lv = (ListView) findViewById(viewId);
		ListAdapter adapter = new ServiceConsumerAdapter(this,
				R.layout.serviceconsumeritem, servicesConsumers);
		lv.setAdapter(adapter);
		if (selectedServices != null && selectedServices.size() > 0) {
			// Row positions match indexes in servicesConsumers because the adapter is backed by
			// that same list.
			for (ServiceConsumer s : servicesConsumers) {
				if (selectedServices.indexOf(s) != -1)
					if(viewId==R.id.user_list){
					lv.setItemChecked(i, true);
					}
				i++;
			}
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				CheckedTextView cb = (CheckedTextView) v;
				ServiceConsumer s = (ServiceConsumer) cb.getTag();
				// before API 16 the click is delivered before the checked state toggles
				if (Build.VERSION.SDK_INT < 16) {
					if (cb.isChecked() == false) {
						int index = servicesConsumers.indexOf(s);							
						if (index != -1	&& visitInfo.patiensArray != null)							
								visitInfo.patiensArray.add(s);
					} else {
						if (visitInfo.patiensArray != null) {
							int index = visitInfo.patiensArray.indexOf(s);
							if (index != -1) {
								ServiceConsumer sBeforeDeletion = visitInfo.patiensArray.get(index);
								visitInfo.patiensArray.remove(index);
							}
						}
					}
				}else{
					// From API 16 the row is already toggled, so isChecked is the new state:
					// checked adds the consumer, unchecked removes its first equal entry.
					if (cb.isChecked()) {
						int index = servicesConsumers.indexOf(s);							
						if (index != -1	&& visitInfo.patiensArray != null)
								visitInfo.patiensArray.add(s);
						
					} else {
						if (visitInfo.patiensArray != null) {
							int index = visitInfo.patiensArray.indexOf(s);
							if (index != -1) {
								ServiceConsumer sBeforeDeletion = visitInfo.patiensArray.get(index);
								visitInfo.patiensArray.remove(index);
							}
						}
					}
					
				}
				// The header refreshes only when a performed service exists; otherwise the
				// consumer count is not shown.
				if (visitInfo.performedServices != null && visitInfo.performedServices.size()>0){
					
					updateHeader(visitInfo.patiensArray.size(),visitInfo.performedServices.get(0).name);
					
				}
				
				
			}
		});

	}
	
	/**
	 * Shows each consumer as name and ssn on two lines and tags the row with the consumer so click
	 * handlers can read it back.
	 */
	private static class ServiceConsumerAdapter extends ArrayAdapter<ServiceConsumer> {

		private Vector<ServiceConsumer> items;
		private int viewResours;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,Vector<ServiceConsumer> items) {
		
			super(context,textViewResourceId, items);
			this.items = items;
			viewResours = textViewResourceId;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Recycled rows are reused; a layout is inflated only when none is given, and its root
			// must be a TextView for the cast below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(viewResours, null);
			}
			if (items != null) {
				ServiceConsumer o = items.get(position);
				if (o != null) {
					v.setTag(o);
					final TextView tt = (TextView) v;
					tt.setText(o.getName()
							+ "\n" + o.ssn);
					tt.setTag(o);

				}
			}
			return v;
		}	
		
	}
	
	
	/**
	 * Splits the visit time evenly between the selected consumers and reports one visit per consumer.
	 */
	private void calculateAndReportvisit(){
		int diff,size,timeToappend;
		// Worked case: 10:00:00 to 10:30:00 with 3 consumers gives diff 1,800,000 ms and 600,000
		// ms each, so slots run 10:00–10:10, 10:10–10:20 and 10:20–10:30; endVisit reaches this
		// only with at least one consumer, so size is never zero.
		diff=(int)(visitInfo.endTime.getTime()-visitInfo.startTime.getTime());
		size=visitInfo.patiensArray.size();
		timeToappend=diff/size;
		System.out.println("time to append"+timeToappend);
		long startTime;
		
		// Dropping the seconds of the start means the first slot begins on the whole minute.
		Date startDate=downtoNearestWholeMinute(visitInfo.startTime);
		startTime=startDate.getTime();
		

		for(int i=0;i<size;i++){	
			ServiceConsumer consumer=visitInfo.patiensArray.get(i);
			
			Visit v=new Visit();		
			
			v.consumer=consumer;
			// Every per-consumer visit shares the common visit's performed services list.
			v.performedServices=visitInfo.performedServices;
			
			Date date1=new Date(startTime);
			Date date2=toNearestWholeMinute(date1);
			v.startTime=date2;
			System.out.println("starttime: "+date2);
			
			// Code 1 is reported before the end time is set; codes 2 and 3 follow with it.
			session().getVisitHandler().reportCommonVisit(v,1);
			startTime = date2.getTime();
			date1=new Date(startTime+timeToappend);
			date2=toNearestWholeMinute(date1);
			v.endTime=date2;
			System.out.println("endtime: "+date2);
			
			session().getVisitHandler().reportCommonVisit(v,2);
			
			session().getVisitHandler().reportCommonVisit(v,3);
			
			// The next slot starts at this rounded end, so rounding carries forward; e.g. a 7 min
			// 30 s share starting 10:00 ends 10:08, and the next ends 10:16.
			startTime = date2.getTime();
			}
		
	}
	
	
	/**
	 * Rounds up: any second count of one or more moves to the next minute, e.g. 10:15:30 becomes
	 * 10:16:00, while 10:15:00 is unchanged; milliseconds are not touched.
	 */
	static Date toNearestWholeMinute(Date d)
	{
	    Calendar c = new GregorianCalendar();
	    c.setTime(d);
	    if(c.get(Calendar.SECOND) >= 1)
	        c.add(Calendar.MINUTE, 1);
	    c.set(Calendar.SECOND,0);
	    return c.getTime();
	}
	
	/**
	 * Adding zero minutes leaves the minute as is, so this only zeroes the seconds, e.g. 10:15:30
	 * becomes 10:15:00.
	 */
	static Date downtoNearestWholeMinute(Date d)
	{
	    Calendar c = new GregorianCalendar();
	    c.setTime(d);
	    if(c.get(Calendar.SECOND) >= 1)
	        c.add(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND,0);
	    return c.getTime();
	}
	
	@Override
	public void onBackPressed(){    	
    	// Clearing the session's visit means a return would finish the screen, while onDestroy
    	// still saves time through the visitInfo field.
    	session().setCommonActiveVisit(null);
		super.onBackPressed();		
	}
	
 /**
  * With no service name, shows only the started line or nothing; otherwise builds "name,
  * for_label, count, users", stores that as the visit description and adds the started line only
  * to the displayed text.
  */
 private void updateHeader(int sizeConsumers,String serviceName){
		
		if(serviceName==null){
			if (visitInfo.isStarted()) {
				setTextView(R.id.top_text, getString(R.string.started) + ": "+ CalendarUtil.getFormattedTime(visitInfo.startTime));
			}
			else setTextView(R.id.top_text,"");
			
		   }
		else{
			StringBuilder sb=new StringBuilder();
			sb.append(serviceName);
			sb.append(" ");
			sb.append(getString(R.string.for_label));
			sb.append(" ");
			sb.append(sizeConsumers);
			sb.append(" ");
			sb.append(getString(R.string.users));
			// The description is stored before the started line is appended, and onCreate shows it
			// under the start time for a status 1 visit.
			visitInfo.description=sb.toString();	
			if (visitInfo.isStarted()) {
				sb.append("\n");
				sb.append(getString(R.string.started));
				sb.append(": "+ CalendarUtil.getFormattedTime(visitInfo.startTime));
		  }
			setTextView(R.id.top_text, sb.toString());
			
		}

	}
	
	/**
	 * Returns one list per type in the fixed order SoL, HSL, LSS, Administration, each list
	 * holding single-entry maps from getItemsFromSubCat.
	 */
	private ArrayList<?> sorItemsAccordingTosubCategory(){		
		ArrayList<Object> items = new ArrayList<Object>();
		items.add(getItemsFromSubCat(SoL_SERVICE));
		items.add(getItemsFromSubCat(HSL_SERVICE));
		items.add(getItemsFromSubCat(LSS_SERVICE));
		items.add(getItemsFromSubCat(Administration));
		return items;
	}

	/**
	 * Makes one single-entry map per subcategory of the type, holding that subcategory's services;
	 * a type without subcategories yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<?> getItemsFromSubCat(String type){
		ArrayList<Object> temp = new ArrayList<Object>();
		ServiceInfoStorage stoarge = new ServiceInfoStorage();
		Cursor c=stoarge.getServiceSubCategoryCusor(type);
		List<String> subCats=null;		
		if (c != null) {
			subCats= stoarge.getServiceSubCategory(c);			
		}
		if(c!=null)c.close();
		
		if(subCats!=null && subCats.size()>0){
			for (String string : subCats) {
				List<Service> items = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge.getServiceByTypeAndSubCategoryCusor(type,string));
				Map<String, List<Service>> hashmap= new HashMap<String, List<Service>>();
				String cat;
				// A subcategory equal to its type is keyed by the type alone only if it is the
				// sole one; e.g. type SoL with subcategories SoL and X gives keys "SoL/SoL" and
				// "SoL/X".
				if(string.equals(type)){
					if(subCats.size()==1){
				         cat=type;
					}
					else cat=type+"/"+string;
				}else cat=type+"/"+string;
				hashmap.put(cat, items);
				
				temp.add(hashmap);	
			}
		}
		return temp;
	}
	}
