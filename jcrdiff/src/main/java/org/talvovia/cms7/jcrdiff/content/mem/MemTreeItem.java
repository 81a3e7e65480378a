package org.talvovia.cms7.jcrdiff.content.mem;

import java.util.Collections;
import java.util.List;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.content.TreeItem;

/**
 * Base for tree items held in memory. Such an item has no children unless a subclass adds them,
 * and cannot be removed or moved.
 */
public abstract class MemTreeItem implements TreeItem {

    private final TreeItem parent;
    private final Item item;

    /**
     * parent is null only for the root, which makes getPath stop there.
     */
    public MemTreeItem(TreeItem parent, Item item) {
        this.parent = parent;
        this.item = item;
    }

    public TreeItem getParent() {
        return parent;
    }

    @Override
    public Item getItem() {
        return item;
    }

    /**
     * The root's path is its name after a slash; each child appends its own name.
     */
    @Override
    public String getPath() throws JcrDiffException {
        // Example: a root named a gives /a, and its child b gives /a/b.
        return (parent == null ? "" : parent.getPath()) + "/" + item.getName();
    }

    @Override
    public List<TreeItem> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void remove() throws JcrDiffException {
        // remove and moveTo always throw, so an in-memory tree can be read through this class but
        // not restructured.
        throw new JcrDiffException("Removing in-memory items is not supported");
    }

    @Override
    public void moveTo(TreeItem newParent) throws JcrDiffException {
        throw new JcrDiffException("Moving in-memory items is not supported");
    }
}
