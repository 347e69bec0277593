/*
 * Supplies group and child rows for an ExpandableListView of services. Groups show a title and an
 * icon that depends on whether they are expanded; children show a name, an optional extra text and
 * a check box. The constructor registers expand, collapse and child click listeners on the given
 * list view, so the adapter tracks expansion itself in groupStatus. Changes made by a row click or
 * a check box tap go to the listener, while the checked state drawn on each bind comes from the
 * selected services list passed in.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.GroupEntity;
import se.evvitor.sttmobile.data.Service;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Receives the service and its new checked state when a child's box changes, by a row click or
	 * a direct tap.
	 */
	public interface ItemCheckedListner
	{
		public void setItemChecked(Service service, boolean isChecked );
	}
	private ItemCheckedListner mListner;
	/**
	 * May be null; a child is drawn checked when indexOf finds its service here, so matching
	 * depends on Service.equals.
	 */
	ArrayList<Service> mSelectedServices;
	class GroupHolder
	{
		ImageView img;
		TextView title;
	}
	
	class ChildHolder
	{
		CheckBox mCheckBox;
		TextView title, text;
		
	}
	
	/**
	 * One slot per group, 1 when expanded and 0 when collapsed; it is sized once in the
	 * constructor, so groups added later have no slot.
	 */
	private int[] groupStatus;

	private List<GroupEntity> mGroupCollection;
	private ExpandableListView mExpandableListView;

	private Context mContext;

	public ExpandableListAdapter(Context pContext,
			ExpandableListView pExpandableListView,
			List<GroupEntity> pGroupCollection, ItemCheckedListner listner, ArrayList<Service> selectedServices) {
		mContext = pContext;
		mGroupCollection = pGroupCollection;
		mExpandableListView = pExpandableListView;
		groupStatus = new int[mGroupCollection.size()];
		mListner = listner;
		mSelectedServices = selectedServices;

		// Replaces any expand, collapse or child click listeners already set on the list view.
		setListEvent();
	}

	// Settting events on list
	private void setListEvent() {
		// On Group Expanding
		mExpandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// The listener only records the state; the icon changes when the list next
						// draws the group view.
						groupStatus[groupPosition] = 1;
					}
				});
		// On Group Collapsing
		mExpandableListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						groupStatus[groupPosition] = 0;
					}
				});
	
		
		// Clicking anywhere on a child row toggles its check box.
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Toggles the row's box: an unchecked box becomes checked and the listener gets
				// true. Returning true marks the click as handled.
				final Service entity =getChild(groupPosition, childPosition);
				CheckBox box = (CheckBox)v.findViewById(R.id.check1);
				boolean isChecked;
				if(box.isChecked()){
					box.setChecked(false);
					isChecked = false;
				}else{
					box.setChecked(true);
					isChecked = true;
				}
				
				mListner.setItemChecked(entity, isChecked);
				// The redraw calls getChildView for visible children, which sets each box from
				// mSelectedServices.
				notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	public Service getChild(int groupPosition, int childPosition) {
		return mGroupCollection.get(groupPosition).GroupItemCollection.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {		
		final Service entity = getChild(groupPosition, childPosition);
		ChildHolder childHolder;
		
		// Rows are recycled with a ChildHolder in their tag, so the three child views are looked
		// up once for each inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.child_row, null);
			childHolder = new ChildHolder();
			childHolder.title = (TextView) convertView
					.findViewById(R.id.childname);
			
			childHolder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.check1);
			
			childHolder.text = (TextView) convertView.findViewById(R.id.textView1);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		
		// Set again on every bind, so a recycled box reports the service it now shows, not the one
		// it was first made for.
		childHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean check = checkBox.isChecked();
				mListner.setItemChecked(entity, check);
				
			}
		});
		
		Service s = mGroupCollection.get(groupPosition).GroupItemCollection.get(childPosition);
		// serviceType true shows the extra text view; false hides it and frees its space.
		if(s.serviceType)
		{

			childHolder.text.setVisibility(View.VISIBLE);
		}
		else
		{
			childHolder.text.setVisibility(View.GONE);
		}
		childHolder.title.setText(mGroupCollection.get(groupPosition).GroupItemCollection
				.get(childPosition).name);
		// A null or empty selection leaves every box unchecked.
		if(mSelectedServices!=null && mSelectedServices.size()>0)
		{
			if(mSelectedServices.indexOf(entity) != -1){
				childHolder.mCheckBox.setChecked(true);
			}else{
				childHolder.mCheckBox.setChecked(false);
			}	
		}
		else
		{
			childHolder.mCheckBox.setChecked(false);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return mGroupCollection.get(groupPosition).GroupItemCollection.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupCollection.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		
		return mGroupCollection.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		GroupHolder groupHolder;
		// Uses the same holder pattern as the child rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_group, null);
		
		groupHolder = new GroupHolder();
		groupHolder.img =(ImageView) convertView.findViewById(R.id.tag_img);
		groupHolder.title = (TextView) convertView
				.findViewById(R.id.group_title);
		convertView.setTag(groupHolder);
		
		}
		else{
			groupHolder = (GroupHolder) convertView.getTag();
		}
		// After group 1 is expanded, groupStatus[1] is 1 and arrowdown is shown; collapsed groups
		// show expand2.
		if (groupStatus[groupPosition]==0)
		{
			groupHolder.img.setImageResource(R.drawable.expand2);
			
		} else {
			groupHolder.img.setImageResource(R.drawable.arrowdown);
			
		}
		groupHolder.title.setText(mGroupCollection.get(groupPosition).Name);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	
		return true;
	}

}
