/*
 * Stand-in for the QuickAction popup library (no registry serves it), written from the app's calls:
 * a PopupWindow that lists the added ActionItems in a row or a column under the anchor view. A click on
 * an item closes the popup and calls OnActionItemClickListener.onItemClick(source, position, actionId).
 */
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 5;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final int orientation;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private PopupWindow window;
	private int animStyle = ANIM_AUTO;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * The style is stored but never applied in this stub, while the library uses it to animate the
	 * popup.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.rgb(48, 48, 48));
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			final ActionItem item = items.get(i);
			TextView view = new TextView(context);
			view.setText(item.title);
			view.setTextColor(Color.WHITE);
			view.setPadding(16, 16, 16, 16);
			view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					window.dismiss();
					if (listener != null) {
						listener.onItemClick(QuickAction.this, pos, item.actionId);
					}
				}
			});
			list.addView(view);
		}
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		// Always opens below the anchor with no arrow, while the library shows the popup above the
		// anchor when there is no room below.
		window.showAsDropDown(anchor);
	}
}
