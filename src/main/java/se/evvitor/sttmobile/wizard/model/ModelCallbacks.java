package se.evvitor.sttmobile.wizard.model;

/**
 * Common interface for <b>models</b> capable of storing discrete pieces of information ("pages") in
 * a tree hierarchy.
 */
public interface ModelCallbacks {
    /**
     * Called when the data stored in a single page changes.
     */
    void onPageDataChanged(Page page);

    /**
     * Called when the set or order of pages in the tree changes.
     */
    void onPageTreeChanged();
}
