/*
 * A wizard step that holds its title, a required flag and a Bundle of entered values. Its key is
 * its title, and that is how fragments and save and load find it. As a PageTreeNode it is a leaf:
 * it matches only its own key and adds only itself when the tree is flattened. Subclasses provide
 * the fragment and the review items, and may override isCompleted, which is true by default so
 * that a page without checks never holds back Next.
 */
package se.evvitor.sttmobile.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard. The values entered on the page are kept in mData; the page fragment
 * writes them and calls notifyDataChanged.
 */
public abstract class Page implements PageTreeNode {
    protected ModelCallbacks mCallbacks;

    /**
     * Current values of this page, keyed by the subclass' data keys.
     */
    protected Bundle mData = new Bundle();
    protected String mTitle;
    /**
     * Not required by default, so Next stays enabled until setRequired(true) is called.
     */
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        // Returns the Bundle itself, so changes made through it go straight into the page.
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Returns this page so the call can be chained where the page is built.
     */
    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    /**
     * The key is the title; the fragments look their page up by it.
     */
    public String getKey() {
        return mTitle;
    }

    @Override
    public Page findByKey(String key) {
        // A null key never matches, so it gives null.
        return getKey().equals(key) ? this : null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the values, e.g. when the wizard is restored from saved state.
     */
    public void resetData(Bundle data) {
        // Takes the given Bundle as it is, then tells the model that the values changed.
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        // The model receives the change and passes it on to its listeners.
        mCallbacks.onPageDataChanged(this);
    }
}
