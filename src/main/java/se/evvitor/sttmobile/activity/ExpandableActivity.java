/*
 * Builds a three-group expandable list of services and expands the first group on start. The first
 * group is empty; the other two hold services read from storage for the type strings "Lev2" and
 * "Administration". The groups go to ExpandableListAdapter with this activity as check listener
 * and no preselected services. Check changes reach setItemChecked, which does nothing here.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.GroupEntity;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.storage.ServiceInfoStorage;

public class ExpandableActivity extends SttMobileActivity implements ExpandableListAdapter.ItemCheckedListner {

	private List<GroupEntity> mGroupCollection;
	private ExpandableListView mExpandableListView;
	private ListView mGrandetListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.expandablelistview);

		// Initing Group Collection
		ServiceInfoStorage stoarge = new ServiceInfoStorage();
		// Each call reads the services of one type from storage and copies the cursor rows into a
		// list.
		List<Service> items = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge
				.getServiceInfoByType("Lev2"));
		List<Service> itemsAdm = ServiceInfoStorage.getVectorServiceInfoFromCursor(stoarge
				.getServiceInfoByType("Administration"));

		mGroupCollection = new ArrayList<GroupEntity>();
		GroupEntity ge = new GroupEntity();
		ge.Name = "Lev2";
		ge.GroupItemCollection.addAll(items);
		GroupEntity geAdm = new GroupEntity();
		geAdm.Name = "Administration";
		geAdm.GroupItemCollection.addAll(itemsAdm);
		
		// This group gets no items, so only its header shows even when it is expanded.
		GroupEntity gebev = new GroupEntity();
		gebev.Name = "Beviljade Insatser";
		// The order of adding sets the group positions 0, 1 and 2.
		mGroupCollection.add(gebev);
		mGroupCollection.add(ge);
		mGroupCollection.add(geAdm);

		initExpandList();
		initGrantedList(itemsAdm);
	}

	private void initExpandList() {
		mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		// Passing null as the selected services makes every check box start unchecked.
		ExpandableListAdapter adapter = new ExpandableListAdapter(this, mExpandableListView, mGroupCollection,
				this, null);
		mExpandableListView.setAdapter(adapter);
		// Must follow setAdapter; position 0 is the empty group added first.
		mExpandableListView.expandGroup(0);
	}

	private void initGrantedList(List<Service> list) {
	}

	@Override
	public void setItemChecked(Service service, boolean isChecked) {
	}
	
	/**
	 * Binds each Service's name to a row whose root view must itself be a TextView, since the
	 * inflated view is cast directly.
	 */
	private static class ServiceAdapter extends ArrayAdapter<Service> {

        private List<Service> items;
		private int viewResours;

        public ServiceAdapter(Context context, int textViewResourceId, List<Service> items) {
            super(context, textViewResourceId, items);
            this.items = items;
			viewResours = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi =
                    (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResours, null);
            }
            Service o = items.get(position);
            if (o != null) {
            	v.setTag(o);
        		TextView tt = (TextView) v;
        		tt.setText(o.name);
        		tt.setTag(o);
            }
            return v;
        }
    }

}
