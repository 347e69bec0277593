/*
 * A wizard page that builds its fragment from its own key and adds no rows to the review list.
 */
package se.evvitor.sttmobile.wizard.model;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import se.evvitor.sttmobile.ui.WelcomeFragment;

/**
 * The first wizard step: only shows the welcome text, so it has no values and is always complete.
 */
public class WelcomePage extends Page {

    public WelcomePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return WelcomeFragment.create(getKey());
    }

    /**
     * Adds nothing to dest, so the review step shows no row for this page.
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }
}
