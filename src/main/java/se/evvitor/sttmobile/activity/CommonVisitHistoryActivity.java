/*
 * Shows the session's common active visit as a read-only screen: a title and a time span line
 * above a tab host. The first tab lists the visit's consumers and the second shows the names of
 * its performed services. All data is read once in onCreate from the session, and nothing here
 * writes back to it.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.visit.CommonVisit;

/** 
 * Shows a common visit in two tabs: the list of consumers
 * and the performed services.
 */
public class CommonVisitHistoryActivity extends SttMobileTabActivity
{
	/**
	 * Bound in onCreate to the content of the consumers tab; it gets an adapter only when the
	 * visit has a consumer vector.
	 */
	private ListView userListView;

    private TabHost mTabHost;
    private CommonVisit visitInfo;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Must run before any findViewById call, since it installs the layout that holds the list,
        // the top text and the performed services view.
        TitleBarHelper.registerContentAndCustomTitle(R.layout.commonvisithistory, this, session());
        userListView = (ListView) findViewById(R.id.user_list);
        visitInfo = session().getCommonActiveVisit();

        
        // A missing visit and a missing name both set an empty title instead of leaving the title
        // as it was.
        if (visitInfo != null && visitInfo.name != null)
        {
            TitleBarHelper.setTitle(this, visitInfo.name);
        }
        else
        {
        	TitleBarHelper.setTitle(this, "");
        }
        
        StringBuilder sb = new StringBuilder();
        // visitInfo is null when the session has no common active visit; the time span is then
        // left out and the screen stays empty.
        if (visitInfo != null && visitInfo.startTime != null && visitInfo.endTime != null)
        {
        	// Show the visit time span.
        	sb.append(visitInfo.getTimeSpan() + " ");    	
        }
    	
    	// An empty builder here falls through to the value-not-available string in setTextView, so
    	// the top line is never blank.
    	setTextView(R.id.top_text, sb.toString());


        mTabHost = getTabHost();
        
        // The tab tag and its indicator use the same string; the content ids must exist in the
        // layout installed above.
        mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.title_consumers).toString()).setIndicator(
        		getText(R.string.title_consumers)).setContent(R.id.user_list));

        mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_performed_visit).toString()).setIndicator(
        		getText(R.string.tab_performed_visit)).setContent(R.id.performedview));
        
        
    	// With no performed services, the performed services text view keeps whatever text the
    	// layout gives it.
    	if (visitInfo != null && visitInfo.performedServices.size() > 0)
    	{
    		TextView tv1 = (TextView)findViewById(R.id.performed_services_text);
    		StringBuilder s = new StringBuilder();
    		// Names are joined with newlines, with none before the first; services A and B give
    		// "A\nB".
    		for (int i = 0; i < visitInfo.performedServices.size(); i++)
    		{
    			if (s.length() > 0)
    				s.append('\n');
    			Service performedService = visitInfo.performedServices.get(i);
    			s.append(performedService.name);
    		}
    		tv1.setText(s.toString());
    	}
    	
    	if (visitInfo != null && visitInfo.patiensArray != null)
    	{
	    	ServiceConsumerAdapter adapter = new ServiceConsumerAdapter(this,
	                    R.layout.consumer_list_item, visitInfo.patiensArray);
	    	userListView.setAdapter(adapter);
	    	
	        // Selects the consumers tab.
	        mTabHost.setCurrentTab(0);
    	}
        // Runs after both tabs are added, so the style reaches each indicator.
        ActivityUtil.changeTabWidgetStyle(getTabWidget());
    }
    

    
    private void setTextView(int id, CharSequence text)
    {
    	setTextView(id, text, R.string.value_not_available);
    }
    
    /**
     * Shows the given string resource instead when text is null or empty.
     */
    private void setTextView(int id, CharSequence text, int defaultText)
    {
		TextView t = (TextView)findViewById(id);
		if (text != null && text.length() > 0)
			t.setText(text);
		else
			t.setText(defaultText);
    }
    

    /**
     * Binds each ServiceConsumer to the given row layout, showing its name in the toptext view and
     * tagging both the row and that view with the consumer.
     */
    private static class ServiceConsumerAdapter extends ArrayAdapter<ServiceConsumer> {

        private Vector<ServiceConsumer> items;
		private int viewResours;
		

        public ServiceConsumerAdapter(Context context, int textViewResourceId, Vector<ServiceConsumer> items) {
            super(context, textViewResourceId, items);
            this.items = items;
			viewResours = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            // Reuses the recycled row when one is given; otherwise it inflates the layout id saved
            // in the constructor.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResours, null);
            }
            ServiceConsumer o = items.get(position);
            // A null entry gets no name and no tag.
            if (o != null) 
            {
            	v.setTag(o);
            	TextView tt = (TextView) v.findViewById(R.id.toptext);
        		tt.setText(o.getName());
        		tt.setTag(o);
            }
            return v;
        }
    }
    
}
