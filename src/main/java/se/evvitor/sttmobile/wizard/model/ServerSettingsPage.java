/*
 * Wizard page for a primary server address and an optional second one: it creates its fragment
 * from the page key, lists the values stored in the page data under the two keys as review rows,
 * and counts as complete once the primary address is present.
 */
package se.evvitor.sttmobile.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import se.evvitor.sttmobile.ui.ServerSettingsFragment;

public class ServerSettingsPage extends Page {
    public static final String SERVER_DATA_KEY = "server";
    public static final String SEC_SERVER_DATA_KEY = "secserver";
    private String mServerAddress;
    private String mSecondServerAddress;

    /**
     * serverAddress and secondServerAddress are label texts used as review-row titles, not the
     * addresses themselves.
     */
    public ServerSettingsPage(ModelCallbacks callbacks, String title, String serverAddress, String secondServerAddress) {
        super(callbacks, title);
        mServerAddress = serverAddress;
        mSecondServerAddress = secondServerAddress;
    }

    @Override
    public Fragment createFragment() {
        return ServerSettingsFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(mServerAddress, mData.getString(SERVER_DATA_KEY), getKey(), -1));
        // The second-server row appears only when that value is non-empty or non-null; the primary
        // row is listed even when blank.
        if (!TextUtils.isEmpty(mData.getString(SEC_SERVER_DATA_KEY)))
            dest.add(new ReviewItem(mSecondServerAddress, mData.getString(SEC_SERVER_DATA_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SERVER_DATA_KEY));
    }
}
