/*
 * Flattens several section adapters into one list. Each section takes its adapter's count plus one
 * positions: the first is its header, and the rest map to the section adapter at position minus
 * one. getItem, getItemViewType and getView all walk the sections the same way, subtracting each
 * section's size from the position until it falls inside one. View types are shifted so that every
 * section has its own range after the header type.
 */
package se.evvitor.sttmobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;

/**
 * A list of titled sections, shown in the order they are added. Each section is a header row with
 * its title followed by the rows of its own adapter. Header rows are not clickable; item rows are
 * the section adapter's own views, so click handlers can keep using view.getTag().
 */
public class SeparatedListAdapter extends BaseAdapter {
    /**
     * Header rows use type 0, and section types are shifted to start at 1 so they never clash with
     * it.
     */
    private static final int TYPE_SECTION_HEADER = 0;

    private final Context context;
    /**
     * The sections stay in the order they were added, and that order is the row order.
     */
    private final Vector<Section> sections = new Vector<Section>();

    private static class Section {
        String header;
        Adapter adapter;
        int headerBackground;
    }

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        addSection(header, adapter, 0);
    }

    /**
     * headerBackground is a drawable resource for the header row, 0 for none.
     */
    public void addSection(String header, Adapter adapter, int headerBackground) {
        Section section = new Section();
        section.header = header;
        section.adapter = adapter;
        section.headerBackground = headerBackground;
        sections.add(section);
        // Tells attached list views to count and draw the rows again.
        notifyDataSetChanged();
    }

    public int getCount() {
        int count = 0;
        for (Section section : sections) {
            // Plus one for the section's header. For example, sections with 3 items and 0 items
            // give 4 + 1 = 5 rows.
            count += section.adapter.getCount() + 1;
        }
        return count;
    }

    /**
     * The header title for a header row, otherwise the section adapter's item.
     */
    public Object getItem(int position) {
        for (Section section : sections) {
            int size = section.adapter.getCount() + 1;
            // Here position counts from the start of the current section, and 0 is that section's
            // header row.
            if (position == 0) {
                return section.header;
            }
            if (position < size) {
                return section.adapter.getItem(position - 1);
            }
            position -= size;
        }
        // A position past the last row gives null.
        return null;
    }

    public long getItemId(int position) {
        // The id is the flat position, so it shifts when rows are added before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for the headers plus the types of every section.
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // The first type number of the current section. For example, with sections having 1 and 2
        // view types, headers are 0, the first section is 1 and the second section is 2 to 3.
        int type = 1;
        for (Section section : sections) {
            int size = section.adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                int sectionType = section.adapter.getItemViewType(position - 1);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE are passed on unchanged, not
                // shifted.
                if (sectionType < 0) {
                    return sectionType;
                }
                return type + sectionType;
            }
            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        for (Section section : sections) {
            int size = section.adapter.getCount() + 1;
            if (position == 0) {
                return getHeaderView(section, convertView, parent);
            }
            if (position < size) {
                // convertView is handed on as it is; a list view recycles views by type, so a view
                // passed here comes from a row of the same section type.
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    private View getHeaderView(Section section, View convertView, ViewGroup parent) {
        View v = convertView;
        // A header view is only ever recycled from another header, because all headers share type
        // 0.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_header, parent, false);
        }
        TextView title = (TextView) v.findViewById(R.id.list_header_title);
        title.setText(section.header);
        // A value of 0 leaves the view's background as it is.
        if (section.headerBackground != 0) {
            v.setBackgroundResource(section.headerBackground);
        }
        return v;
    }
}
