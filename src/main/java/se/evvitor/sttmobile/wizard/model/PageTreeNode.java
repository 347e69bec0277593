package se.evvitor.sttmobile.wizard.model;

import java.util.ArrayList;

/**
 * Common interface for nodes of a tree structure of pages.
 */
public interface PageTreeNode {
    /**
     * Appends this node's pages, in wizard order, to dest.
     */
    public void flattenCurrentPageSequence(ArrayList<Page> dest);

    /**
     * Returns the page with the given key under this node.
     */
    public Page findByKey(String key);
}
