/*
 * Builds a tree of matching metadata over a content tree, one instance per item, with the same
 * MatcherContext handed from the root to every descendant. Each constructor call recurses through
 * populateChildren into newNodeInfo, so building the root builds the whole tree in child-id order.
 * For an input that already carries metadata (a MatcherTreeItem), the stored weight, retained flag
 * and subtree hash are used as they are. Otherwise weight and subtree hash are computed bottom-up
 * from the children, and each node then drops its non-retained children. Children form a singly
 * linked list through firstChild and nextSibling, which getChildren walks.
 */
package org.talvovia.cms7.jcrdiff.match;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.Value;
import org.talvovia.cms7.jcrdiff.transport.MatcherTreeItem;

/**
 * Meta information about a JCR item used for matching.
 */
public class ItemInfo<T extends ItemInfo<T>> {

    /**
     * Null only for the root; getDepth and toString walk up through it.
     */
    private final T parent;
    private final Item item;
    /**
     * Set for the root in the constructor; every other node gets it from the parent's
     * populateChildren after the child's own constructor returns, so it is still null while that
     * constructor runs.
     */
    private ChildId id;
    /**
     * Head of the child list; null when there are no children or none survived purge.
     */
    private ItemInfo firstChild;
    private ItemInfo nextSibling;
    private final double weight;
    private final boolean retained;
    /**
     * Not final because it is either read from stored metadata or folded from the children's
     * hashes.
     */
    private long subtreeHash;
    private final long ownHash;
    private final MatcherContext context;
    private final String path;

    public ItemInfo(MatcherContext context, TreeItem root) throws JcrDiffException {
        this(context, null, root);
    }

    public ItemInfo(T parent, TreeItem node) throws JcrDiffException {
        this(((ItemInfo) parent).context, parent, node);
    }

    private ItemInfo(MatcherContext context, T parent, TreeItem node) throws JcrDiffException {
        this.parent = parent;
        this.context = context;
        item = node.getItem();
        // The item's int hash widened to long, so its upper 32 bits are all copies of the sign
        // bit.
        ownHash = node.getItem().hashCode();
        path = node.getPath();

        if (parent == null) {
            id = new ChildId(item.getName(), 0);
        }

        boolean retained = false;
        double weight = 1.0d;
        if (node instanceof MatcherTreeItem) {
            // If de-serialized, use metadata from tree
            MatcherTreeItem mtn = (MatcherTreeItem)node;
            weight = mtn.getWeight();
            retained = mtn.getRetained();
            subtreeHash = mtn.getSubtreeHash();
            // Stored metadata is kept as is, so no weight is recomputed and no purge runs;
            // children are still built, and only those present in the stored tree appear.
            if (node instanceof TreeNode) {
                populateChildren(node);
            }
        }
        else {
            // Otherwise, construct metadata from tree
            subtreeHash = ownHash;

            // Populate children and calculate weight
            if (node instanceof TreeNode) {
                populateChildren(node);

                // position counts from 1, so the first child shifts ownHash by 1 and the 32nd
                // child shifts it by 0.
                int position = 0;
                for (ItemInfo info = firstChild; info != null; info = info.nextSibling) {
                    ++position;
                    // Child weights are added before purge, so a parent's weight includes children
                    // that are dropped afterwards.
                    weight += info.getWeight();
                    // Shift binds tighter than XOR, so each step XORs in the child's subtree hash
                    // and ownHash << (position % 32); the shift makes the same child hash give a
                    // different result at a different position.
                    subtreeHash = subtreeHash ^ info.subtreeHash ^ ownHash << (position % 32);
                }
            } else {
                Property property = (Property)node.getItem();

                // Add up the weight for this node
                for (Value value : property.getValues()) {
                    // Each character of each value adds 0.1; a property with values "abc" and
                    // "hello" ends at 1.0 + 0.3 + 0.5 = 1.8.
                    weight += 0.1 * value.getValue().length();
                }
            }

            // Determine whether to retain this item
            if (context.getMaxWeight() > weight && weight >= context.getMinWeight()) {
                retained = true;
            }
            // Runs after the retained check, so this node's own flag is decided on its full weight
            // and only its children are pruned; its parent decides whether to drop it.
            purge();
        }
        this.weight = weight;
        this.retained = retained;
    }

    /**
     * Relinks the child list in place, keeping retained children in their original order.
     */
    private void purge() {
        // Remove the non-retained items from the tree
        ItemInfo child = firstChild;
        ItemInfo lastChild = null;
        firstChild = null;
        // Reading child.nextSibling stays correct because only the previous kept child's link is
        // rewritten, never the current one's.
        for (; child != null; child = child.nextSibling) {
            if (child.retained) {
                if (lastChild == null) {
                    firstChild = child;
                } else {
                    lastChild.nextSibling = child;
                }
                lastChild = child;
            }
        }
        // Cuts off any trailing run of dropped children still hanging from the last kept one.
        if (lastChild != null) {
            lastChild.nextSibling = null;
        }
    }

    /**
     * Children are ordered by ChildId through the TreeMap; two children with equal ChildId
     * collapse to the one put last.
     */
    private void populateChildren(TreeItem node) throws JcrDiffException {
        ItemInfo childInfo = null;

        // Add the children to a sorted map and process them in sorted order
        Map<ChildId, TreeItem> children = new TreeMap<ChildId, TreeItem>();
        for (TreeItem child : node.getChildren()) {
            children.put(child.getChildId(), child);
        }

        for (Map.Entry<ChildId, TreeItem> entry : children.entrySet()) {
            ItemInfo info = newNodeInfo(entry.getValue());
            if (childInfo == null) {
                firstChild = info;
            } else {
                childInfo.nextSibling = info;
            }
            info.id = entry.getKey();
            childInfo = info;
        }
    }

    /**
     * Overridden by subclasses so the whole tree is built from their own type; it is called while
     * this object's constructor is still running.
     */
    protected T newNodeInfo(TreeItem child) throws JcrDiffException {
        return (T) new ItemInfo(this, child);
    }

    /** Get the parent. */
    public final T getParent() {
        return parent;
    }

    /** Get the node depth. */
    public final int getDepth() {
        // Recomputed on each call by walking up to the root, which has depth 0.
        if (parent != null) {
            return parent.getDepth() + 1;
        }
        return 0;
    }

    /** Get the JCR item. */
    public final Item getItem() {
        return item;
    }

    /** Get the child identfier. */
    public final ChildId getChildId() {
        return id;
    }

    /** Get the weight. */
    public final double getWeight() {
        return weight;
    }

    /** Get whether to retain the item. */
    public boolean getRetained() {
        return retained;
    }

    /** Get the node subtree hash (based on this node and all its children) */
    public final long getSubtreeHash() {
        return subtreeHash;
    }

    /** Get the hash for this node */
    public final long getOwnHash() {
        return ownHash;
    }

    /** Get the JCR item path. */
    public final String getPath() {
        return path;
    }

    /** Get the node children. */
    public final Iterable<T> getChildren() {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    // A null cursor means the iterator is before the first child; next then
                    // advances along nextSibling.
                    private ItemInfo cursor = null;

                    @Override
                    public boolean hasNext() {
                        if (cursor == null) {
                            return firstChild != null;
                        }
                        return cursor.nextSibling != null;
                    }

                    @Override
                    public T next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        if (cursor == null) {
                            cursor = firstChild;
                        } else {
                            cursor = cursor.nextSibling;
                        }
                        return (T) cursor;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public String toString() {
        // The root contributes an empty string, so a grandchild prints as "/" plus the child's
        // item plus "/" plus its own item.
        if (parent != null) {
            return parent.toString() + "/" + item;
        }
        return "";
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ItemInfo) {
            ItemInfo<?> that = (ItemInfo<?>) obj;
            // Equality looks only at the item, not at position, parent or metadata.
            if (!item.equals(that.item)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the high half into the low half; because ownHash is a widened int the high half is
        // 0 or -1, giving the item's hash or its bitwise complement, so equal items still hash
        // equally.
        return (int)ownHash ^ (int)(ownHash >> 32);
    }
}
