/*
 * Lists the review items of every page. onAttach finds the model through the host MainActivity and
 * registers this fragment as a listener. Every page or tree change rebuilds the whole list: it
 * clears mCurrentReviewItems and asks each page in sequence order to append its items. The adapter
 * wraps that same list object, so notifyDataSetChanged is enough to show the new contents.
 */
package se.evvitor.sttmobile.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.wizard.model.AbstractWizardModel;
import se.evvitor.sttmobile.wizard.model.ModelCallbacks;
import se.evvitor.sttmobile.wizard.model.Page;
import se.evvitor.sttmobile.wizard.model.ReviewItem;

/**
 * Last wizard step: lists the values entered on the pages before they are saved.
 */
public class ReviewFragment extends ListFragment implements ModelCallbacks {
    private AbstractWizardModel mWizardModel;
    /**
     * Shared with the adapter and refilled in place, never replaced.
     */
    private final ArrayList<ReviewItem> mCurrentReviewItems = new ArrayList<ReviewItem>();
    private ReviewAdapter mReviewAdapter;

    public ReviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReviewAdapter = new ReviewAdapter(getActivity(), mCurrentReviewItems);
        setListAdapter(mReviewAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.review);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast throws.
        mWizardModel = ((MainActivity) activity).getWizardModel();
        mWizardModel.registerListener(this);
        // Fills the list at once; onAttach runs before onCreate, so the adapter is still null on
        // this first call.
        onPageTreeChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onPageTreeChanged() {
        // A tree change gets the same full rebuild as a data change.
        onPageDataChanged(null);
    }

    @Override
    public void onPageDataChanged(Page changedPage) {
        // Cleared first so each rebuild holds only the current items, with no duplicates.
        mCurrentReviewItems.clear();
        List<Page> pages = mWizardModel.getCurrentPageSequence();
        for (Page page : pages) {
            page.getReviewItems(mCurrentReviewItems);
        }
        // The adapter is null during the call from onAttach, before onCreate has made it.
        if (mReviewAdapter != null) {
            mReviewAdapter.notifyDataSetChanged();
        }
    }

    private static class ReviewAdapter extends ArrayAdapter<ReviewItem> {

        public ReviewAdapter(Context context, List<ReviewItem> items) {
            super(context, R.layout.list_item_review, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when there is no recycled view to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_review, parent, false);
            }
            ReviewItem item = getItem(position);
            ((TextView) v.findViewById(R.id.list_header_title)).setText(item.getTitle());
            ((TextView) v.findViewById(android.R.id.text1)).setText(item.getDisplayValue());
            return v;
        }
    }
}
