/*
 * Lets the user choose which visit to start for one consumer. onStart finds the consumer in one of
 * three places: a tag id lookup, the intent's data URI, or an object in the extras. It then opens
 * a lock admin visit, or jumps straight to an unplanned visit when the consumer has none planned,
 * or lists the planned visits under a header with an unplanned visit button as footer. Choosing a
 * listed visit loads the consumer's locks if needed, makes it the session's active visit, starts
 * VisitActivity and finishes this screen. onResume sends the user to login when the session is not
 * logged in.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import java.util.Vector;

import se.evvitor.sttmobile.PersonInfoContentProvider;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.LockLoaderCallback;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.schema.PersonInfoTable;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;

/**
 *  Activity that displays any planed visits for selected consumer.
 *  Activity starts a visit for planed or unplaned visits.
 */
public class ConsumerActionActivity extends SttMobileListActivity
{
    /**
     * Intent extra key for a tag id, read only when the activity is started with ACTION_VIEW.
     */
    public final static String EXTRA_TAG_ID = "TagId";
    
	/**
	 * Set in onStart and read by the footer button's click handler, so the button opens an
	 * unplanned visit for the consumer resolved on the latest start.
	 */
	private ServiceConsumer consumer = null;



    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The list is filled in onStart, not here, so it is rebuilt each time the activity starts
        // again.
        setContentView(R.layout.dialog_listview);
        
        ListView lv = getListView();
        
        lv.setTextFilterEnabled(true);

        // Clicks are handled by the row's tag type, not its position; rows whose tag is neither
        // Alarm nor Visit do nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	
          @Override
          public void onItemClick(AdapterView<?> parent, 
          							final View view, 
          							int position, 
          							long id) 
          {
        	  
              // Get the view with the associated  object
              Object o = view.getTag(); 
              
              if (o instanceof Alarm)
              {
            	  // Alarms are not handled here.
              }
              else if (o instanceof Visit)
              {
            	  Visit visit = (Visit)o;
            	  
            	  // Get the locks if they are not loaded.
            	  
            	  if (visit.consumer.locks == null){


            		  LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
            		  // Get saved locks current consumer.
            		  Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
            		  visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
            		  // The cursor is closed only after its rows have been copied into the vector.
            		  if(lockInfoCursor!=null)
            		  {
            			 lockInfoCursor.close();
            		  }
            	  }
						  
						    Intent intent = new Intent(ConsumerActionActivity.this,
			                        VisitActivity.class);
			              	
							intent.putExtra("StartVisit", true);
			                // The visit is handed over through the session, not the intent; only
			                // the StartVisit flag travels as an extra.
			                session().setActiveVisit(visit);
			                ConsumerActionActivity.this.startActivity(intent);
			                ConsumerActionActivity.this.finish();
            	  
            }
          }
        });

    }
    
    /**
     * Reads one string column by the table enum's column name; getColumnIndexOrThrow throws
     * IllegalArgumentException when the cursor has no such column.
     */
    public static String getCursorString(Cursor c, PersonInfoTable col)
    {
    	return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
    }

	@Override 
    protected void onStart()
    {
    	super.onStart(); 
    	Intent intent = getIntent();
    	
    	// Under ACTION_VIEW the consumer comes from a tag id extra, which demo mode replaces with
    	// the first planned visit's tag uid, or from the intent's data URI when no tag id is
    	// given.
    	if (Intent.ACTION_VIEW.equals(intent.getAction()))
    	{
    		String tagId = intent.getStringExtra(EXTRA_TAG_ID);
    		if (tagId != null)
    		{
            	Boolean demoFirstPlannedVisit =
                    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tag_demo_mode",false);
            	
            	// The tag_demo_mode preference is false when it has not been set.
            	if (demoFirstPlannedVisit)
            	{
            		tagId = session().getVisitHandler().getFirstPlannedVisitTagUid();
            		// In demo mode with no planned visit tag uid, no lookup is made, so the null
            		// check below finishes the activity if the consumer was never set.
            		if (tagId != null)
            		{
    	        		// Tag ids are looked up through the person info content provider by
    	        		// appending the id to its tag-id URI.
    	        		Uri uri = Uri.withAppendedPath(PersonInfoContentProvider.CONTENT_URI_TAG_ID, tagId);
    	        		Cursor consumerCursor = getContentResolver().query(uri, 
    	        				   null, null, null, null);
    	        		this.consumer = PersonInfoStorage.getPersonInfoFromCursor(consumerCursor);
    	        		if(consumerCursor!=null)
    	        		{
    	        			consumerCursor.close();
    	        		}
            		}
            	}
            	else
            	{
            		Uri uri = Uri.withAppendedPath(PersonInfoContentProvider.CONTENT_URI_TAG_ID, tagId);
	        		Cursor consumerCursor = getContentResolver().query(uri, 
					   null, null, null, null);
	        		this.consumer = PersonInfoStorage.getPersonInfoFromCursor(consumerCursor);
	        		if(consumerCursor!=null)
	        		{
	        			consumerCursor.close(); 
	        		}
            	}
    		}
    		else
    		{
	    		Cursor consumerCursor = getContentResolver().query(intent.getData(), 
	    				   null, null, null, null);
	    		this.consumer = PersonInfoStorage.getPersonInfoFromCursor(consumerCursor);
	    		if(consumerCursor!=null)
	    		{
	    			consumerCursor.close();
	    		}
    		}
    		
    		// When no person matches, the activity ends before the title, list or footer are
    		// touched.
    		if (consumer == null)
    		{
    			finish();
    			return;
    		}
    	}
    	else
    	{
	    	// Without ACTION_VIEW, the consumer is cast from the extras' "myObject" entry and
	    	// stays unchanged when there are no extras.
	    	if (intent != null) 
	    	{
	            Bundle bundel = this.getIntent().getExtras();
	            if (bundel != null) 
	            {
	                // Read the selected visit from the search list.
	            	consumer = (ServiceConsumer) bundel.get("myObject");
	            }
	        }
    	}
		TitleBarHelper.setTitle(this, consumer.getName());
		
        // onStart runs each time the activity starts again, so the footer count keeps a second
        // unplanned visit button from being added.
        if (getListView().getFooterViewsCount() == 0)
        {
        Button b = new Button(this);
        b.setText(getText(R.string.title_unplanned_visit));
        getListView().addFooterView(b);
    	b.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			openUnplannedVisit(consumer);
    		}
    	});
        }
        
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        Vector<Visit> plannedVisits =  session().getVisitHandler().findPlannedVisitsByPersonInfo(consumer);

        // If in lock admin mode open the special lock visit.
        if(session().getSettings().isLockAdminMode())
        {
        	openLockAdminVisit(consumer);
        }
        else{
	        // With no planned visits, openUnplannedVisit finishes this activity and the return
	        // skips setListAdapter.
	        if(plannedVisits.size() >0 ){
	        	VisitAdapter listAdapter = new VisitAdapter(this, R.layout.activity_list_item_2, plannedVisits);
	        	adapter.addSection(this.getString(R.string.planned_visit), listAdapter);
	        }
	        else{
	        	// When no planned visits exists start unplanned visit activity.
		        openUnplannedVisit(consumer);
		        return;
	        }
        }
        // Also reached in lock admin mode, with an empty adapter, after openLockAdminVisit has
        // already called finish.
        setListAdapter(adapter);        
    }
    
    /**
     * Creates an unplanned visit for lock administration
     */
    protected void openLockAdminVisit(ServiceConsumer pi){
    	
        final Visit vi = new Visit();
        vi.consumer = pi;
        vi.name = getText(R.string.title_unplanned_visit).toString();
        session().setActiveVisit(vi);

        try{
			LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
			
			// Starts an async process to get the locks and connects a callback method.
			lis.startLoadingLocksWithCallback(vi.consumer, new LockLoaderCallback() {
					
					@Override
					public void onLocksLoaded(Vector<LockInfo> locks) {
						// If the return is not null, set the locks
						if(locks !=null){
							// A null result keeps whatever locks the consumer already had.
							vi.consumer.locks = locks;
						}
						session().setActiveVisit(vi);
						Intent intent = new Intent(ConsumerActionActivity.this, LockAdminVisitActivity.class);
			            ConsumerActionActivity.this.startActivity(intent);
					}
			     });	
        }
        catch(Exception ex){
        	// An exception thrown while starting the load is written to the event log, and the
        	// activity still finishes below.
        	EventLog.add("ConsumerActionActivity:openLockAdminVisit:" + ex.getMessage() + "\n\r" + ex.getStackTrace());
        }

        finish();
    }
    
    /**
     * Builds a new visit with autoStart false, makes sure the consumer's locks are loaded, makes
     * it the session's active visit, and opens VisitActivity without the StartVisit extra before
     * finishing.
     */
    protected void openUnplannedVisit(ServiceConsumer pi)
    {
    	Intent intent = new Intent(this, VisitActivity.class);
        final Visit vi = new Visit();
        vi.consumer = pi;
        vi.autoStart = false;
        vi.name = getText(R.string.title_unplanned_visit).toString();
		// Get the locks if they are not loaded.
		  
		  if (vi.consumer.locks == null){

			  LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
			  Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(vi.consumer.serverId);
  		      vi.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
			  if(lockInfoCursor!=null)
			  {
				lockInfoCursor.close();
			  }
		  }

		session().setActiveVisit(vi);
	        
        startActivity(intent);
    	finish();
    }
    

    @Override
    protected void onResume() 
    {
        super.onResume();
        EventLog.add("ConsumerActionActivity visible");
        // Checked on every resume, so coming back to this screen after a logout opens
        // LoginActivity and closes this one.
        if (!session().isLoggedIn()) 
        {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        EventLog.add("ConsumerActionActivity NotVisible");
    }
    
    /**
     * A long press of the menu key is reported as handled; every other key keeps the superclass
     * result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);

        
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress()) {
                handled = true;
            }
        }
        
        return handled;
    }
    
    /**
     * Shows each PersonnelActivity with its start time at top left and its date at bottom left
     * only when it is not today. The right side shows a Visit's name or another activity's
     * description. Each row is tagged with its item for the click handler.
     */
    private static class VisitAdapter<T extends PersonnelActivity> extends ArrayAdapter<T> {

        private Vector<T> items;

        public VisitAdapter(Context context, int textViewResourceId, Vector<T> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi =
                    (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates activity_list_item_2 directly; the resource id given to the constructor
                // is only passed on to ArrayAdapter.
                v = vi.inflate(R.layout.activity_list_item_2, null);
            }
            PersonnelActivity o = items.get(position);
            if (o != null) 
            {
            	v.setTag(o);
        		TextView tl = (TextView) v.findViewById(R.id.toplefttext);
        		TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
        		TextView rt = (TextView) v.findViewById(R.id.righttext);
        		// Each text view is looked up in the layout and filled only when it is found.
        		if (tl != null)
        			tl.setText(CalendarUtil.getFormatTime(o.getStartTime()));
        		if (bl != null)
        		{
	                Date dt = o.getStartTime();
	                // A visit starting today hides the date line; one starting on another day
	                // shows the formatted date.
	                if (!CalendarUtil.isToday(dt))
	                	bl.setText(CalendarUtil.getFormattedDate(dt, this.getContext()));
	                else
	                	bl.setVisibility(View.GONE);
        		}
        		if (rt != null)
        		{
        			if (o instanceof Visit)
        				rt.setText(((Visit)o).getName());
        			else
        				rt.setText(o.description);
        		}
            }
            return v;
        }
    }
    
}
