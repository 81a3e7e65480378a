package org.talvovia.cms7.jcrdiff.content;

import java.util.List;
import java.util.Map;

import org.talvovia.cms7.jcrdiff.JcrDiffException;

/**
 * An item in a content tree that can be compared and patched: a node or a property, wherever it
 * is stored.
 */
public interface TreeItem {

    /**
     * @return the item's content, without its children
     */
    Item getItem() throws JcrDiffException;

    /**
     * @return the item's path in its store
     */
    String getPath() throws JcrDiffException;

    /**
     * @return the item's id among its parent's children
     */
    ChildId getChildId() throws JcrDiffException;

    /**
     * @return the item's child properties and nodes
     */
    List<TreeItem> getChildren() throws JcrDiffException;

    /**
     * Remove the item from its tree
     */
    void remove() throws JcrDiffException;

    /**
     * Move the item under a new parent, keeping its name
     */
    void moveTo(TreeItem newParent) throws JcrDiffException;

    /**
     * @return any optional attributes belonging to the item, depending on the way it is persisted.
     */
    Map<String, String> getAttributes();

    /**
     * @param attributes any optional attributes belonging to the item, depending on the way it is persisted.
     */
    void setAttributes(Map<String, String> attributes);
}
