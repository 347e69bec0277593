/*
 * Wizard page for a phone number and an optional phone name: it creates its fragment from the page
 * key, turns the values stored in the page data under the two keys into review rows, and counts as
 * complete once a number is present.
 */
package se.evvitor.sttmobile.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import se.evvitor.sttmobile.ui.PhoneSettingsPageFragment;

public class PhoneSettingsPage extends Page {
    public static final String PHONE_NUMBER_DATA_KEY = "phonenumber";
    public static final String PHONE_NAME_DATA_KEY = "phoneName";
    private String mPhoneNumber;
    private String mPhoneName;

    /**
     * The two title arguments are display labels, not entered values; they become the titles of
     * the review rows.
     */
    public PhoneSettingsPage(ModelCallbacks callbacks, String title, String phoneNumberTitle, String phoneNamTitle) {
        super(callbacks, title);
        mPhoneNumber = phoneNumberTitle;
        mPhoneName = phoneNamTitle;
    }

    @Override
    public Fragment createFragment() {
        return PhoneSettingsPageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(mPhoneNumber, mData.getString(PHONE_NUMBER_DATA_KEY), getKey(), -1));
        // The name row is left out when the stored name is empty or null, while the number row
        // above is always added.
        if (!TextUtils.isEmpty(mData.getString(PHONE_NAME_DATA_KEY)))
            dest.add(new ReviewItem(mPhoneName, mData.getString(PHONE_NAME_DATA_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(PHONE_NUMBER_DATA_KEY));
    }
}
