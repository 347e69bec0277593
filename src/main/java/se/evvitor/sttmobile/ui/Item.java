package se.evvitor.sttmobile.ui;

/*
A list row that may be a section header or the last row of a section
 */
public interface Item {
    /**
     * True when the row is a section header.
     */
    public boolean isSectionItem();
    public boolean isLastItemInSection();
}
