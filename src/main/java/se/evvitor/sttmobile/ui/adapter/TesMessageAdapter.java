/*
 * Shows TesMessage rows with time, sender and subject, using the VisitController's message list as
 * its starting contents. update adds only messages not already in the adapter and never removes
 * any. getView reuses recycled rows through a tagged ViewHolder and styles unread messages more
 * heavily than read ones.
 */
package se.evvitor.sttmobile.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.TesMessage;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.VisitController;

public class TesMessageAdapter extends ArrayAdapter<TesMessage> {

    public VisitController dataSource;

    public TesMessageAdapter(final Context context, final VisitController theDataSource) {
        super(context, R.layout.activity_list_item, theDataSource.getTesMessageList());
        dataSource = theDataSource;
    }

    @Override
     public View getView(int position, View c, ViewGroup parent) {
        View tempview = setupView(c, parent);

        ViewHolder holder = (ViewHolder)tempview.getTag();

        TesMessage tm = getItem(position);

        // tm.date goes through parseDate and then getFormattedTime, so an invalid date string
        // yields an empty time text instead of an error.
        holder.time.setText(CalendarUtil.getFormattedTime(CalendarUtil.parseDate(tm.date)));
        holder.from.setText(tm.from);
        holder.subject.setText(tm.subject);

        // bold unread
        if (tm.isRead) {
            holder.from.setTypeface(Typeface.DEFAULT);
            holder.from.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.time.setTypeface(Typeface.DEFAULT);
        } else {
            holder.from.setTypeface(Typeface.DEFAULT_BOLD);
            holder.from.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.time.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return tempview;
    }

    private View setupView(View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.time = (TextView)view.findViewById(R.id.toplefttext);

            holder.from = (TextView)view.findViewById(R.id.toprighttext);
            holder.subject = (TextView)view.findViewById(R.id.bottomrighttext);
            view.setTag(holder);
        }

        return view;
    }

    private static class ViewHolder {
        public TextView from;
        public TextView subject;
        public TextView time;
    }

    /**
     * getPosition relies on equals, so a message equal to one already shown is skipped. Existing
     * rows are never removed or updated.
     */
    private void addMessageList(Vector<TesMessage> messages) {
        for (TesMessage m : messages) {
            if (getPosition(m) == -1) {
                add(m);
                notifyDataSetChanged();
            }
        }
    }

    public void update() {
        addMessageList(dataSource.getTesMessageList());
        notifyDataSetChanged();
    }

}
