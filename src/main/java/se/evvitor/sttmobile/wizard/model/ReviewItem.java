/*
 * An immutable value for one review row: the constructor sets all four fields and only getters
 * follow.
 */
package se.evvitor.sttmobile.wizard.model;

/**
 * One row of the review step: a label and the value entered for it on the page with pageKey.
 */
public class ReviewItem {
    /**
     * Returned as given by getWeight; nothing in this class orders or compares items by it.
     */
    private int mWeight;
    private String mTitle;
    private String mDisplayValue;
    private String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
        mWeight = weight;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }

    public int getWeight() {
        return mWeight;
    }
}
