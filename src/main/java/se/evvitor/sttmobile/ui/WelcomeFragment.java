/*
 * Shows the welcome step's layout with the title of its wizard page. The page key travels in the
 * fragment arguments set by create. onAttach takes the host activity as PageFragmentCallbacks, and
 * onCreate uses it to look the page up, so the page is known before onCreateView sets the title.
 * onDetach drops the activity reference.
 */
package se.evvitor.sttmobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.wizard.model.Page;

/**
 * First wizard step: a title and the welcome text, nothing to enter.
 */
public class WelcomeFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private Page mPage;

    /**
     * key must be a page key that the host's onGetPage can resolve.
     */
    public static WelcomeFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public empty constructor to recreate the fragment; the key then comes
     * back with the restored arguments.
     */
    public WelcomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot look up pages.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.welcome_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
