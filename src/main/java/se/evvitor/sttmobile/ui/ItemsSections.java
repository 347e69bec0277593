/*
 * A list row that marks a section: it stores one letter and always reports itself as a section
 * item that is never the last item of its section.
 */
package se.evvitor.sttmobile.ui;

/**
 * The alphabet section row of a consumer list: the first letter shared by the rows below it.
 */
public class ItemsSections implements Item {
    private char sectionLetter;

    public void setSectionLetter(char sectionLetter) {
        this.sectionLetter = sectionLetter;
    }

    public char getSectionLetter() {
        return sectionLetter;
    }

    public boolean isSectionItem() {
        return true;
    }

    public boolean isLastItemInSection() {
        return false;
    }
}
