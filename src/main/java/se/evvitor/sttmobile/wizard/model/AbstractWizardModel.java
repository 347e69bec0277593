/*
 * Also acts as ModelCallbacks: pages report their changes to the model, and it passes each one on
 * to every registered listener. The pages live in one root PageList that the subclass builds once
 * in the constructor, and findByKey, save, load and getCurrentPageSequence all go through it. save
 * and load move page data in a Bundle keyed by page key.
 */
package se.evvitor.sttmobile.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pages of a wizard and passes page changes on to the registered listeners (the host
 * activity and the review step).
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;

    /**
     * Listeners get each change in the order they registered.
     */
    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    private PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        // mContext must be set first: subclasses read their titles from it in onNewRootPageList.
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    /**
     * Override this to define a new wizard model.
     */
    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /**
     * Restores the page values saved by {@link #save()}.
     */
    public void load(Bundle savedValues) {
        // Keys that match no page are ignored. Each restored page calls notifyDataChanged through
        // resetData, so the listeners registered at that moment hear about every restore.
        for (String key : savedValues.keySet()) {
            Page page = mRootPageList.findByKey(key);
            if (page != null) {
                page.resetData(savedValues.getBundle(key));
            }
        }
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the values of every page, keyed by page key.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only pages in the current sequence are saved.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    /**
     * Gets the current list of wizard steps, flattening nested pages.
     */
    public List<Page> getCurrentPageSequence() {
        // A new list on every call, so callers can keep or change it without touching the model.
        ArrayList<Page> flattened = new ArrayList<Page>();
        mRootPageList.flattenCurrentPageSequence(flattened);
        return flattened;
    }
}
