/*
 * Keeps the visit-related data for a logged-in user and requests it from the server through the
 * session's Dm80 facade. Request responses fill two in-memory models: requiredData holds services,
 * visit exception lists, planned activities and messages, and consumerData holds the person info
 * list. requiredData is also written to RequiredVisitDataStorage on background threads. Finished
 * or reported visits go to VisitStorage or CommonVisitStorage and are sent as VisitTaskMessage
 * tasks. A single Timer runs the delayed person-info refresh and the started-visit check, and
 * pollHandler queues the periodic message polls.
 */
package se.evvitor.sttmobile.visit;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.ConsumerList;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.NoteInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.RequiredVisitData;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.data.TesMessage;
import se.evvitor.sttmobile.data.VisitTaskMessage;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.dm80.MultiListRequest;
import se.evvitor.sttmobile.dm80.NoteRequest;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RequiredVisitDataStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.jalrizo.mobile.lock.LockFirmwareStorageUpdater;
import se.jalrizo.mobile.lock.util.Gate;

public class VisitController extends SttMobileTabVisit{
	
	/**
	 * Replaced wholesale by loadReqData and filled field by field by the required-data responses;
	 * several background threads read or rewrite it from storage.
	 */
	private RequiredVisitData requiredData = new RequiredVisitData();
	private ConsumerList consumerData = new ConsumerList();
	/**
	 * Set by requestRequiredData and requestUpdatePlanData, and read later by the chained
	 * PersonInfo request and the timed person-info refresh.
	 */
	private String lastTeamId;
	/**
	 * Only one callback is kept, so responses to an earlier required-data request report to
	 * whichever callback was passed most recently.
	 */
	private Session.RequiredDataCallback requiredDataCallback;
	private RequiredVisitDataStorage storage = null;
	/**
	 * Both the person-info refresh task and the started-visit reminder run on this one timer
	 * thread.
	 */
	private Timer timer = new Timer();
	private TimerTask consumerUpdateTask;
	private TimerTask startedVisitsCheckTimerTask;
	/**
	 * Kept newest first, because the store methods insert at index 0.
	 */
	private Vector<Visit> storedVisits = new Vector<Visit>();
	protected LockFirmwareStorageUpdater lockFirmwareStorageUpdater;
	private PollHandler pollHandler = new PollHandler(this);

	protected static final int FAILURE_NO_RESPONSE = 0;
	/**
	 * Both failure codes are 0, so a callback receives the same value from either path.
	 */
	protected static final int FAILURE_MISSING_DATA = 0;
	private Session session;
	
	// TODO Introducera konstanta för felhantering
	
	public VisitController(Session session) {
		this.session = session;
	}
	
	public Vector<ServiceConsumer> getPersonInfoList() {
		// Returns the live list when it is a Vector, so changes by the caller reach consumerData;
		// when it is null an empty, unattached Vector comes back.
		return ensureVector(consumerData.consumerList);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Service> getServiceList() {
		// An empty ArrayList comes back when serviceList is null or is not an ArrayList.
		return (ArrayList<Service>)ensureArrayList(requiredData.serviceList);
	}
	
	public Vector<TesListItem> getVisitExceptionCancel() {
		return ensureVector(requiredData.visitExceptionCancel);
	}
	
	public Vector<TesListItem> getVisitExceptionMissed() {
		return ensureVector(requiredData.visitExceptionMissed);
	}

	
	public Vector<PersonnelActivity> getPlannedActivities() {
		return ensureVector(requiredData.plannedActivities);
	}
	
	public Vector<TesMessage> getTesMessageList(){
		return ensureVector(requiredData.tesMessages);
	}

	/**
	 * Adds the new messages ahead of the existing ones, so the most recently fetched batch comes
	 * first.
	 */
	private void addTesMessageList(Vector<TesMessage> messages){
		//Adding message if required list already exists, otherwise setting new list.
		requiredData.tesMessages = ensureVector(requiredData.tesMessages);
		// The result of ensureVector is assigned back before adding, since adding to a fresh
		// Vector that was not stored would lose the messages.
		requiredData.tesMessages.addAll(0, messages);
	}
	
	/**
	 * Removes one matching visit from the in-memory planned activities, then a background thread
	 * loads the stored copy, removes the equal entry and rewrites the storage. The loop stops
	 * after the first successful removal.
	 */
	public void removeFromPlannedActivities(final PersonnelActivity removeThisPlannedActivity) {
		for(PersonnelActivity pa: requiredData.plannedActivities){
			//If visit in commonVisits have same name (description), serverId or id with one of the plannedActivities, then remove.
			if(pa instanceof Visit && removeThisPlannedActivity instanceof CommonVisit){
				final Visit v1 = (Visit)pa; 
				final CommonVisit v2 = (CommonVisit)removeThisPlannedActivity;
				// Names, ssn values and server ids are compared by content, and an id of -1 never
				// matches by id. Ids are row ids of CommonVisitStorage, so only a common visit's
				// id is compared (a planned visit's id is a VisitStorage row id).
				if((v1 instanceof CommonVisit && v1.id == v2.id && v1.id != -1) || (TextUtils.equals(v1.name, v2.name) && TextUtils.equals(v1.consumer.ssn, v2.consumer.ssn) && TextUtils.equals(v1.consumer.serverId, v2.consumer.serverId) && TextUtils.equals(v1.serverId, v2.serverId))){
					EventLog.add("removeFromPlannedActivities: Found by matching description,name or id");
					//Used to e notified when item was removed.
					boolean found = requiredData.plannedActivities.remove(v1);
					new Thread(new Runnable(){
						@Override
						public void run() {
							// The stored copy is a separately loaded object, so the removal relies
							// on equals matching v1 against the loaded entry; storage is rewritten
							// only when that removal succeeds.
							RequiredVisitData data = getStorage().loadData();
							if(data.plannedActivities.remove(v1)){
								getStorage().deleteAll();
								getStorage().store(data);
							}
						}
					}).start();
					if(found){
						break;
					}
				}
			}else if(pa instanceof Visit && removeThisPlannedActivity instanceof Visit){
				final Visit v1 = (Visit)pa;
				final Visit v2 = (Visit)removeThisPlannedActivity;
				// Two visits match when they have the same id other than -1, or when name,
				// consumer ssn, consumer server id and visit server id are all equal.
				// TextUtils.equals treats two nulls as equal.
				if((v1.id == v2.id && v1.id != -1) || (TextUtils.equals(v1.name, v2.name) && TextUtils.equals(v1.consumer.ssn, v2.consumer.ssn) && TextUtils.equals(v1.consumer.serverId, v2.consumer.serverId) && TextUtils.equals(v1.serverId, v2.serverId))){
					EventLog.add("removeFromPlannedActivities: Found by matching description,name or id");
					//Used to e notified when item was removed.
					boolean found = requiredData.plannedActivities.remove(v1);
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								RequiredVisitData data = getStorage().loadData();
								if(data.plannedActivities.remove(v1)){
									getStorage().deleteAll();
									getStorage().store(data);
								}
							} catch(Exception e) {
								EventLog.addError("Exception", e);
							}
						}
					}).start();
					if(found){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Changes only the stored copy, not the in-memory list; the load, remove and rewrite run on a
	 * new thread, so the call returns before storage is updated.
	 */
	public void removeFromRequiredList(final PersonnelActivity plannedActivity){
		new Thread(new Runnable(){
			@Override
			public void run() {
				RequiredVisitData data = getStorage().loadData();
				if(data!=null && data.plannedActivities!=null && plannedActivity!=null && data.plannedActivities.remove(plannedActivity)){
					getStorage().deleteAll();
					getStorage().store(data);
				}
			}
		}).start();
	}
	
	public void loadReqData(){
		// Discards any unsaved in-memory changes and takes whatever the storage returns.
		requiredData = getStorage().loadData();
	}
	
	public void deletAllReqData(){
		getStorage().deleteAll();
	}
	
	/**
	 * Creates the storage on first use and reuses that instance for every later load, store and
	 * delete.
	 */
	private RequiredVisitDataStorage getStorage() {
		if(storage==null) {
			storage = new RequiredVisitDataStorage();
		}
		return storage;
	}

	public void loadRequiredData() {
		EventLog.add("Loading stored RequiredData...");
	}
	
	public void storePersonInfoData(){
		if(consumerData.hasUnsavedChanges){
			//TODO: store person info
		}
	}
	
	public void storeRequiredData() {
		if(requiredData.hasUnsavedChanges) {
			try {
				EventLog.add("Deleting all previous RequiredData...");
				EventLog.add("Storing RequiredData...");
				requiredData.hasUnsavedChanges = false;
				EventLog.add("Finished storing RequiredData...");
			} catch(Exception e) {
				EventLog.addError("Failed to save required data.",e);
			}
		}
	}
	
	public Vector<Visit> getStoredVisits(){
		return ensureVector(storedVisits);
	}
	
	
	
	public void deleteNotUsedPersonInfo(){
		
		PersonInfoStorage pis = new PersonInfoStorage(ApplicationState.getContext());
		pis.cleanupProtectedPersonInfo();
	}
	
	public void loadStoredVisits(){
	}

	@SuppressWarnings("rawtypes")
	private Vector ensureVector(Object data){
		if(data instanceof Vector){
			return (Vector)data;
		}else{
			return new Vector();
		}
	}
	
	@SuppressWarnings("rawtypes")
	private ArrayList ensureArrayList(Object data){
		if(data instanceof ArrayList){
			return (ArrayList)data;
		}else{
			return new ArrayList();
		}
	}
	
	/**
	 * The filter value is "teamId,date", using the date of the last received list, or the literal
	 * text null when there is none, as in "12,null" for team 12.
	 */
	public void requestPersonInfo(String teamId, final Session.RequiredDataCallback callback) {
		Date consumerDate = consumerData.getPersonInfoListDate();
		String s =  consumerDate == null?"null":CalendarUtil.getDateString(consumerDate);
		
		session.getDm80Facade().send(new ListRequest("PersonInfo","TeamID",teamId+","+ s) {
			
			@Override
			public void onResponse(Object data) {
				// The response replaces the whole consumer list; a null or non-Vector response
				// leaves an empty list.
				consumerData.consumerList = (Vector<ServiceConsumer>)ensureVector(data);
				consumerData.updatePersonInfoListDate();
				consumerData.hasUnsavedChanges = true;
				if(callback != null) callback.onRequiredDataReceived();
				// Clears the pending refresh task on success and on failure, so
				// schedulePersonInfoUpdate can schedule a new one.
				unblockPersonInfoUpdates();
				EventLog.add("Received person info.");
			}
			
			@Override
			public void onFailureOrTimeout() {
				if(callback!=null) callback.onFailure(FAILURE_NO_RESPONSE,null); 
				unblockPersonInfoUpdates();
			}
			
			@Override
			public String toString(){
				return "PersonInfoListRequest";
			}
		});
	}

	public void requestPersonInfo(String teamId) {
		requestPersonInfo(teamId,null);
	}

	public String getLastTeamId() {
		return lastTeamId;
	}
	
	/**
	 * Clears the storage and writes the current requiredData object on a new thread. The object is
	 * not copied, so fields changed before the thread runs are included.
	 */
	public void saveRequiredData() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				getStorage().deleteAll();
				getStorage().store(requiredData);
			}
		}).start();
	}
	
	public void requestTesMessage(final Session.FetchTesMessageListCallback callback){
		// Asks only for messages newer than lastMessagesRequest. That timestamp moves forward only
		// after a successful response.
		session.getDm80Facade().send(new ListRequest("NewMessages", "PersonnelId", session.getUser().personnelId, requiredData.lastMessagesRequest) {
			@Override
			public void onResponse(Object data) {
				// The timestamp is taken when the response is handled, not when the request was
				// sent.
				requiredData.lastMessagesRequest = CalendarUtil.getDateTimeString(CalendarUtil.getTime());
				Vector<TesMessage> newMessages = (Vector<TesMessage>) ensureVector(data);
				if(!newMessages.isEmpty()) {
					session.setNewMessage(true);
					addTesMessageList(newMessages);
					saveRequiredData();
				}
				// Called on every successful response, even with an empty list, so callback must
				// not be null; on failure it is not called.
				callback.onSuccess(newMessages);
				// Success and failure both queue the next poll 900000 ms (15 minutes) ahead, so
				// polling continues after a failed request.
				pollHandler.queueMessagePoll(900000);
			}
			
			@Override
			public void onFailureOrTimeout() {
				pollHandler.queueMessagePoll(900000);
			}
			
			@Override
			public String toString(){
				return "NewMessagesListRequest";
			}
		});
	}

	public void requestNoteListData(String serverId, final Session.FetchNoteListCallback noteListCallback) {
		EventLog.add("Requesting NoteList data.");
		// The callback gets an empty Vector when the response is null or not a Vector, and it must
		// not be null.
		session.getDm80Facade().send(new NoteRequest(serverId) {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(Object data) {
				Vector<NoteInfo> v = (Vector<NoteInfo>) ensureVector(data);
				noteListCallback.onFetchNoteListDataReceived(v);				
			}

			@Override
			public void onFailureOrTimeout() {
				noteListCallback.onFailure(FAILURE_NO_RESPONSE,null); 
			}
		});
	}
	
	/**
	 * Picks one of three request chains by settings. Lock-admin mode fetches only person info.
	 * Action mode without lock mode fetches the required lists and then person info. Every other
	 * case fetches person info and then loads lock firmware.
	 */
	public void requestRequiredData(String teamId, final Session.RequiredDataCallback cb) {
		requiredDataCallback = cb;
		lastTeamId = teamId;
		// Writes the team id into the logged-in user singleton, where reportVisit and sendNote
		// read it for their task messages.
		LoggedInUser.getInstance().user.teamId = lastTeamId;
		deleteNotUsedPersonInfo();
		// Cancels any pending person-info refresh, since these requests fetch the person info list
		// themselves.
		unblockPersonInfoUpdates();
		EventLog.add("Requesting required data.");
		requiredData.user = session.getUser();	
		Date consumerDate = consumerData.getPersonInfoListDate();
		final String s =  consumerDate == null?"null":CalendarUtil.getDateString(consumerDate);
		if(session.getSettings().isLockAdminMode()){
			session.getDm80Facade().send(new ListRequest("PersonInfo","TeamID",teamId+","+ s) {
				@Override
				public void onResponse() {
					EventLog.add("requestRequiredData>>onResponse");
					requiredDataCallback.onRequiredDataReceived();
					unblockPersonInfoUpdates();
				}

				@Override
				public void onFailureOrTimeout() {
					EventLog.add("requestRequiredData>>onFailure");
					requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null); 
					unblockPersonInfoUpdates();
				}
				
				@Override
				public String toString(){
					return "RequiredDataMultiListRequest";
				}
			});
		}else if(session.getSettings().isActionMode() && !session.getSettings().isLockMode()){	
			session.getDm80Facade().send(new MultiListRequest(
					new ListRequest[] {
						new ListRequest("TESList", "Category", "SERVICELIST"),
						new ListRequest("TESList", "Category", "VISITEXCEPT_CANCEL"),
						new ListRequest("TESList", "Category", "VISITEXCEPT_MISSED"),
						new ListRequest("PersonnelSchedule","PersonnelID",session.getUser().personnelId),
						new ListRequest("NewMessages","PersonnelId",session.getUser().personnelId)
					}) {
				@Override
				public void onResponse(Object data) {
					Vector v = ensureVector(data);
					// The five sub-requests answer in order, so anything other than exactly five
					// results counts as missing data and nothing is updated.
					if(v.size() != 5) {
						requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null);
					} else {
						requiredData.user = session.getUser();
						@SuppressWarnings("unchecked")
						Vector<TesListItem> tesListItems = ensureVector(v.elementAt(0));
						// Each TESList item from the SERVICELIST category becomes a Service with
						// the same id, text as name, type, service type and subcategory.
						requiredData.serviceList = new ArrayList<Service>(tesListItems.size()); 
						for(int i = 0; i < tesListItems.size(); ++i) {
							Service service = new Service();
							TesListItem item = tesListItems.get(i);
							service.id = item.itemId;
							service.name = item.itemText;
							service.type = item.type;
							service.serviceType= item.serviceType;
							service.subCategory= item.subCategory;
							requiredData.serviceList.add(service);
						}
						requiredData.visitExceptionCancel = (Vector<TesListItem>) ensureVector(v.elementAt(1));
						requiredData.visitExceptionMissed = (Vector<TesListItem>)ensureVector(v.elementAt(2));
						requiredData.plannedActivities = (Vector<PersonnelActivity>)ensureVector(v.elementAt(3));
						requiredData.tesMessages = (Vector<TesMessage>)ensureVector(v.elementAt(4));
						// When useNotesMode is 3, unread messages do not set the new-message flag
						// and no message poll is queued here.
						if(session.getSettings().useNotesMode != 3) {
							for(TesMessage message : requiredData.tesMessages) {
								if(!message.isRead) {
									session.setNewMessage(true);
									break;
								}
							}
							// The first message poll after login is queued 45000 ms (45 seconds)
							// ahead. Later polls use the 15 minute delay in requestTesMessage.
							pollHandler.queueMessagePoll(45000);
						}
						// The message list just received counts as the latest fetch, so the next
						// NewMessages poll asks only for newer messages.
						requiredData.lastMessagesRequest = CalendarUtil.getDateTimeString(CalendarUtil.getTime());
						requiredData.hasUnsavedChanges = true;
						requiredData.setWhenPutIntoQueueTime();
						// The stored copy is rewritten on a background thread while the chained
						// person-info request goes out, so the two can overlap.
						new Thread(new Runnable(){
							@Override
							public void run() {
								getStorage().deleteAll();
								getStorage().store(requiredData);
							}
						}).start();
						EventLog.add("Received required data.");
						loadStoredVisits();
						
						// The caller gets onRequiredDataReceived only after this second request
						// answers. A failure here reports missing data even though the lists above
						// are already kept and stored.
						session.getDm80Facade().send(new ListRequest("PersonInfo","TeamID",lastTeamId+","+ s) {
						
							@Override
							public void onResponse() {
								EventLog.add("requestRequiredData>>onResponse");
								// Firmware loading starts before the callback, only on this
								// success path.
								loadFirmwareFiles();
								requiredDataCallback.onRequiredDataReceived();
								unblockPersonInfoUpdates();
							}

							@Override
							public void onFailureOrTimeout() {
								EventLog.add("requestRequiredData>>onFailure");
								requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null); 
								unblockPersonInfoUpdates();
							}
							
							@Override
							public String toString(){
								return "RequiredDataMultiListRequest";
							}
						});
					}
				}
				
				@Override
				public void onFailureOrTimeout() {
					requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null); 
				}
				
				@Override
				public String toString(){
					return "RequiredDataMultiListRequest";
				}
			});	
			
			
		}else{
			//With firmware files
			session.getDm80Facade().send(new ListRequest("PersonInfo","TeamID",teamId+","+ s) {
				@Override
				public void onResponse() {
					//TODO: thread save ?
					loadFirmwareFiles();
					EventLog.add("requestRequiredData>>onResponse");
					requiredDataCallback.onRequiredDataReceived();
					unblockPersonInfoUpdates();
				}

				@Override
				public void onFailureOrTimeout() {
					EventLog.add("requestRequiredData>>onFailure");
					requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null); 
					unblockPersonInfoUpdates();
				}
				
				@Override
				public String toString(){
					return "RequiredDataMultiListRequest";
				}
			});
		}
	}
	
	
	/**
	 * Refreshes services, exception lists and planned activities like the action-mode branch of
	 * requestRequiredData, but without messages, the person-info request or firmware. The callback
	 * fires as soon as the four lists arrive.
	 */
	public void requestUpdatePlanData(String teamId, final Session.RequiredDataCallback cb) {
		requiredDataCallback = cb;
		lastTeamId = teamId;
		LoggedInUser.getInstance().user.teamId = lastTeamId;
		deleteNotUsedPersonInfo();
		unblockPersonInfoUpdates();
		EventLog.add("Requesting required data.");
		
		
		requiredData.user = session.getUser();	
		session.getDm80Facade().send(new MultiListRequest(
				new ListRequest[] {
					new ListRequest("TESList", "Category", "SERVICELIST"),
					new ListRequest("TESList", "Category", "VISITEXCEPT_CANCEL"),
					new ListRequest("TESList", "Category", "VISITEXCEPT_MISSED"),
					new ListRequest("PersonnelSchedule","PersonnelID",session.getUser().personnelId)
				}) {
			@Override
			public void onResponse(Object data) {
				Vector v = ensureVector(data);
				// The four sub-requests answer in order, so any other count is reported as missing
				// data and requiredData stays unchanged.
				if(v.size() != 4) {
					requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null);
				} else {
					requiredData.user = session.getUser();
					@SuppressWarnings("unchecked")
					Vector<TesListItem> tesListItems = ensureVector(v.elementAt(0));
					requiredData.serviceList = new ArrayList<Service>(tesListItems.size()); 
					for(int i = 0; i < tesListItems.size(); ++i) {
						Service service = new Service();
						TesListItem item = tesListItems.get(i);
						service.id = item.itemId;
						service.name = item.itemText;
						service.type = item.type;
						service.serviceType= item.serviceType;
						service.subCategory= item.subCategory;
						requiredData.serviceList.add(service);
					}
					requiredData.visitExceptionCancel = (Vector<TesListItem>) ensureVector(v.elementAt(1));
					requiredData.visitExceptionMissed = (Vector<TesListItem>)ensureVector(v.elementAt(2));
					// Replaces the planned activity list, so local removals made through
					// removeFromPlannedActivities are lost unless the server has the same state.
					requiredData.plannedActivities = (Vector<PersonnelActivity>)ensureVector(v.elementAt(3));
					requiredData.hasUnsavedChanges = true;
					requiredData.setWhenPutIntoQueueTime();
					new Thread(new Runnable(){
						@Override
						public void run() {
							getStorage().deleteAll();
							getStorage().store(requiredData);
						}
					}).start();
					EventLog.add("Received required data.");
					loadStoredVisits();
					requiredDataCallback.onRequiredDataReceived();
				}
			}
			
			@Override
			public void onFailureOrTimeout() {
				requiredDataCallback.onFailure(FAILURE_MISSING_DATA,null); 
			}
			
			@Override
			public String toString(){
				return "RequiredDataMultiListRequest";
			}
		});	
	}
	
	/**
	 * Does nothing unless lock support is enabled. Otherwise each call creates a new updater and
	 * replaces the previous reference.
	 */
	private void loadFirmwareFiles(){
		if(session.getSettings().lockSupportEnabled){
			EventLog.add("load FIRMWARE files");
			// start locks firmware update
			lockFirmwareStorageUpdater = new LockFirmwareStorageUpdater(session,ApplicationState.getContext());
			lockFirmwareStorageUpdater.update();
		}
	}
	
	public void schedulePersonInfoUpdate(final Session.RequiredDataCallback callback) {
		// Schedules only when no task is pending and the current list has expired. The field is
		// cleared only through cancelPersonInfoUpdateTask, so a scheduled task blocks further
		// scheduling until a person-info response, a failure or a required-data request clears it.
		if(consumerUpdateTask == null && consumerData.isPersonInfoExpired()) {
			consumerUpdateTask = new TimerTask() {
				@SuppressWarnings("synthetic-access")
				@Override
				public final void run() {
					// If no list is in memory, the stored list for lastTeamId is loaded first, and
					// expiry is checked again on that loaded list before any request.
					if(consumerData.consumerList == null){
						consumerData = ConsumerList.loadConsumerData(lastTeamId);
					}
					if(consumerData.isPersonInfoExpired()) {
						requestPersonInfo(getLastTeamId(),callback);
					}
				}
			};
			// Timer.schedule throws IllegalStateException when the timer or the task has been
			// cancelled; that case is ignored, and the field keeps the unscheduled task.
			try {
				if(callback == null){
					//Without a callback the PersonInfo update starts with a longer delay
					timer.schedule(consumerUpdateTask, 5000); 
				}else{
					//With a callback the PersonInfo update starts with a short delay
					timer.schedule(consumerUpdateTask, 10);
				}
			} catch (IllegalStateException te){
				// already cancelled
			}
		}
	}
	
	public void schedulePersonInfoUpdate() {
		schedulePersonInfoUpdate(null);
	}
	
	/**
	 * Synchronized so that cancelling and clearing the field happen together when called from
	 * response threads and the caller's thread.
	 */
	synchronized void cancelPersonInfoUpdateTask() {
		if(consumerUpdateTask!=null) {
			consumerUpdateTask.cancel();
			consumerUpdateTask = null;
		}
	}

	public void unblockPersonInfoUpdates() {
		cancelPersonInfoUpdateTask();
	}
	
	/**
	 * Stores the visit locally first and then queues a VisitTaskMessage on the task handler.
	 * visit.consumer must not be null, because its ssn is read before any null check.
	 */
	public void reportVisit(Visit visit, int status) {
		if(visit != null) {
			EventLog.add("Reporting visit: " + visit.getKey() + " TimeSpent: " + visit.timeSpentOnVisit);
			visit.operator = session.getUserName();
			VisitStorage visitStorage = new VisitStorage(getBaseContext());
			visitStorage.storeVisit(visit);
			
			VisitTaskMessage tm = new VisitTaskMessage();
			tm.ssn = visit.consumer.ssn;
			tm.personnelId = session.getPersonnelId();
			tm.operator = session.getUserName();
			tm.status = status;
			tm.visitStartTime = visit.startTime;
			tm.visitId = visit.getKey();
			tm.exceptionGuid = visit.exceptionGuid;
			tm.noteMessage = visit.noteDescription;
			tm.presenceVerificationMethod = visit.presenceVerificationMethod;
			tm.btDeviceBatteryStatus = visit.btDeviceBatteryStatus;
			if(LoggedInUser.getInstance().user!=null){
				tm.teamID = LoggedInUser.getInstance().user.teamId;
			}
			tm.visitStopTime = visit.endTime;
			tm.timeChanged = session.isTimeChaned();
			//Add the first lock in the list that is not a gate
			if(visit.consumer!=null && visit.consumer.locks!=null){
				Vector<LockInfo> locks = visit.consumer.locks;
				
				if(locks != null && locks.size() > 0) {
				
					LockInfo lockInfo = null;
					for(int i = 0 ; i < locks.size() ; i++) {
						if( ! Gate.isGate(locks.get(i))) {
							lockInfo = locks.get(i);
							break;
						}
					}
					
					if(lockInfo != null) {
						Vector<LockInfo> lockVector = new Vector<LockInfo>();
						lockVector.add(lockInfo);
						tm.locks = lockVector;
					}
					
				}
			}
			
			// Only status 2 carries performed service ids. A null performedServices list still
			// sends an empty list for that status.
			if(status == 2) {
				//Add performed services to VisitTaskMessage.
				tm.performedServices = new ArrayList<String>();
				if(visit.performedServices!=null){
					for(Service s : visit.performedServices){
						tm.performedServices.add(s.id);
					}
				}
			}
			
			this.session.getTaskHandler().sendTask(tm);
		}
	}
	
	/**
	 * Builds the same task message as reportVisit but does not store the visit and sends no lock
	 * information.
	 */
	public void reportCommonVisit(Visit visit, int status) {
		if(visit != null) {
			EventLog.add("Reporting visit: " + visit.getKey() + " TimeSpent: " + visit.timeSpentOnVisit);
			visit.operator = session.getUserName();
			VisitTaskMessage tm = new VisitTaskMessage();
			tm.ssn = visit.consumer.ssn;
			tm.personnelId = session.getPersonnelId();
			tm.operator = session.getUserName();
			tm.status = status;
			tm.visitStartTime = visit.startTime;
			tm.visitId = visit.getKey();
			tm.exceptionGuid = visit.exceptionGuid;
			tm.noteMessage = visit.noteDescription;
			tm.presenceVerificationMethod = visit.presenceVerificationMethod;
			tm.btDeviceBatteryStatus = visit.btDeviceBatteryStatus;
			if(LoggedInUser.getInstance().user!=null){
				tm.teamID = LoggedInUser.getInstance().user.teamId;
			}
			tm.visitStopTime = visit.endTime;
			tm.timeChanged = session.isTimeChaned();
			if(status == 2) {
				//Add performed services to VisitTaskMessage.
				tm.performedServices = new ArrayList<String>();
				if(visit.performedServices!=null){
					for(Service s : visit.performedServices){
						tm.performedServices.add(s.id);
					}
				}
			}
			
			this.session.getTaskHandler().sendTask(tm);
		}
	}
	
	public void sendNote(Visit visit, String noteMsg) {
		// A null visit or an empty or null note sends nothing. Notes go with status 4 and the
		// current time as note time, not with the visit times.
		if(visit != null && !TextUtils.isEmpty(noteMsg)) {
			EventLog.add("Reporting visit: " + visit.getKey() + " TimeSpent: " + visit.timeSpentOnVisit);
			VisitTaskMessage tm = new VisitTaskMessage();
			tm.ssn = visit.consumer.ssn;
			tm.personnelId = session.getPersonnelId();
			tm.operator = session.getUserName();
			tm.status = 4;
			tm.noteTime = CalendarUtil.getTime();
			tm.visitId = visit.getKey();
			tm.noteMessage = noteMsg;
			if(LoggedInUser.getInstance().user!=null){
				tm.teamID = LoggedInUser.getInstance().user.teamId;
			}
			this.session.getTaskHandler().sendTask(tm);
		}
	}
	
	/**
	 * Persists the visit and puts it at the front of the in-memory stored list. getStoredVisits
	 * returns the field itself because it is always a Vector.
	 */
	public void storeFinishedVisit(Visit visit) {
		EventLog.add("Saving finished visit to db.");
		visit.operator = session.getUserName();
		VisitStorage visitStorage = new VisitStorage(getBaseContext());
		visitStorage.storeVisit(visit);
		getStoredVisits().add(0,visit);
	}
	
	/**
	 * Same as storeFinishedVisit but writes to CommonVisitStorage, whose row ids are separate from
	 * those of VisitStorage.
	 */
	public void storeCommonFinishedVisit(CommonVisit visit) {
		EventLog.add("Saving finished visit to db.");
		visit.operator = session.getUserName();
		CommonVisitStorage visitStorage = new CommonVisitStorage(getBaseContext());
		visitStorage.storeVisit(visit);
		getStoredVisits().add(0,visit);
	}
	
	public void storeVisit(Visit visit) {
		EventLog.add("Saving visit to db");
		VisitStorage visitStorage = new VisitStorage(getBaseContext());
		visitStorage.storeVisit(visit);
	}
	
	/**
	 * Linear search that returns the first consumer whose rfid equals the argument, or null. The
	 * argument must not be null.
	 */
	public ServiceConsumer findPersonInfoByRFID(String rfid) {
		EventLog.add("Searching for PersonInfo by RFID.");
		Enumeration e = getPersonInfoList().elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			// Elements that are not ServiceConsumer objects are logged and skipped instead of
			// ending the search.
			if(!(o instanceof ServiceConsumer)) {
				EventLog.add("Skipped invalid PersonInfo.");
				continue;
			}
			ServiceConsumer pi = (ServiceConsumer)o;
			if(rfid.equals(pi.rfid)) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	
	public ServiceConsumer findPersonInfoByKey(String key) {
		EventLog.add("Searching for PersonInfo by key.");
		Enumeration e = getPersonInfoList().elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			if(!(o instanceof ServiceConsumer)) {
				EventLog.add("Skipped invalid PersonInfo.");
				continue;
			}
			ServiceConsumer pi = (ServiceConsumer)o;
			// Compares against the consumer's getKey value; the key argument must not be null.
			if(key.equals(pi.getKey())) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	
	/**
	 * Matches on serverId and assumes every element is a ServiceConsumer, since each one is cast
	 * without a type check.
	 */
	public ServiceConsumer findPersonInfoById(String id) {
		EventLog.add("Searching for PersonInfo by id.");
		Enumeration e = getPersonInfoList().elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			ServiceConsumer pi = (ServiceConsumer)o;
			if(id.equals(pi.serverId)) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	
	// TODO Optimise (important)
	// Skapa och hantera lookup-tabell?
	
	@SuppressWarnings("unchecked")
	public Vector<Visit> findPlannedVisitsByPersonInfo(ServiceConsumer pi) {
		
		EventLog.add("Searching for planned visits by PersonInfo.");
		
		Vector<Visit> list = new Vector<Visit>();
		// A null consumer yields an empty list. Otherwise all planned visits whose consumer equals
		// pi are returned in list order.
		if(pi == null) {
			EventLog.add("Aborting search, bad PersonInfo.");
		} else {
			Vector<PersonnelActivity> plannedVisits = getPlannedActivities();
			Enumeration e = plannedVisits.elements();
			while(e.hasMoreElements()) {
				Object o = e.nextElement();
				if(o instanceof Visit) {
					if(pi.equals(((Visit)o).consumer)) {
						EventLog.add("Found matching visit.");
						list.addElement((Visit)o);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Schedules a single check after half the reminder timeout. For example, a
	 * monitorReminderTimeout of 600 seconds gives 600 * 1000 / 2 = 300000 ms.
	 */
	public synchronized void scheduleStartedVisitReminder() {
		if(startedVisitsCheckTimerTask==null) {
			startedVisitsCheckTimerTask = new TimerTask() {
				@Override
				public final void run() {
					checkStartedVisits();
				}
			};
			timer.schedule(startedVisitsCheckTimerTask,session.getSettings().monitorReminderTimeout * 1000 / 2);
		}
	}
	
	public synchronized void checkStartedVisits() {
		if(session.isLoggedIn()) {
			EventLog.add("Checking started visits.");
			// The field is cleared only when logged in, so a new reminder can be scheduled only
			// after a check ran while a user was logged in.
			startedVisitsCheckTimerTask = null;
			
			getFirstStartedVisit();

		}
	}
	
	@SuppressWarnings("unchecked")
	public Visit getFirstStartedVisit() {
		Vector<PersonnelActivity> plannedVisits = getPlannedActivities();
		Enumeration e = plannedVisits.elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			if(!(o instanceof Visit)) continue;
			Visit visit = (Visit)o;
			if(visit.isStarted() && !visit.isFinished()) {
				return visit;
			}
		}
		
		return null;
	}
	
	/**
	 * Cancels both tasks but leaves the timer itself running. startedVisitsCheckTimerTask stays
	 * set, so scheduleStartedVisitReminder schedules nothing more until checkStartedVisits clears
	 * it.
	 */
	public void cancelTimerTasks() {
		cancelPersonInfoUpdateTask();
		if(startedVisitsCheckTimerTask != null) startedVisitsCheckTimerTask.cancel();
	}
	
	/**
	 * Returns the rfid of the first planned visit whose consumer has one, or null.
	 */
	public String getFirstPlannedVisitTagUid(){
		String rfid = null;
		Vector<PersonnelActivity> plannedList = getPlannedActivities();
		for(PersonnelActivity pa : plannedList){
			if(pa instanceof Visit){
				Visit v = (Visit)pa;
				if(v.consumer!=null && v.consumer.rfid!=null){
					rfid = v.consumer.rfid;
					break;
				}
			}
		}
		
		return rfid;
	}

	public void stopSendingMessages(){
		// Works through pollHandler, the same object that queueMessagePoll uses for the message
		// polls.
		if(pollHandler != null) {
			pollHandler.removeMessages(1);
		}
	}
	
}
