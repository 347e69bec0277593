/*
 * Shows NoteInfo entries as list rows with user, date and description text. update replaces the
 * whole contents, and getView reuses recycled row views through a ViewHolder stored in each view's
 * tag, so the three lookups run only when a row is first inflated.
 */
package se.evvitor.sttmobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.NoteInfo;

public class NoteInfoAdapter extends ArrayAdapter<NoteInfo>{


    public NoteInfoAdapter(final Context context) {
        super(context, R.layout.visit_note_listitem);

    }

    /**
     * Clears and then adds the entries in vector order, so the list ends up an exact copy with
     * nothing kept from before. A null vector throws.
     */
    public void update(Vector<NoteInfo> noteInfos) {
        clear();
        for (int i = 0; i < noteInfos.size(); i++) {
            add(noteInfos.elementAt(i));
        }
    }

    @Override
    public View getView(int position, View c, ViewGroup parent) {
        // A recycled view already carries its holder, and a new one gets it from setupView, so
        // getTag is never null here.
        View tempview = setupView(c, parent);

        ViewHolder holder = (ViewHolder)tempview.getTag();

        NoteInfo ni = getItem(position);
        holder.user.setText(ni.name);
        holder.date.setText(ni.date);
        holder.desc.setText(ni.description);

        return tempview;
    }

    private View setupView(View convertView, ViewGroup parent) {
        View view = convertView;

        // Only null convertView inflates a row. Passing false keeps the inflated row unattached,
        // so the list can add it itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.visit_note_listitem, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.user = (TextView)view.findViewById(R.id.user_test_text);
            holder.date = (TextView)view.findViewById(R.id.dateandtime_text);
            holder.desc = (TextView)view.findViewById(R.id.description_text);
            view.setTag(holder);
        }

        return view;
    }

    private static class ViewHolder {
        TextView user;
        TextView date;
        TextView desc;
    }
}
