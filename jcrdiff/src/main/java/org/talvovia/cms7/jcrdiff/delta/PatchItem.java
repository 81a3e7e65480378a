package org.talvovia.cms7.jcrdiff.delta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.match.ItemInfo;

/**
 * An item as a Patch carries it: its path of ChildIds and its content, with the children that an
 * insert brings along.
 */
public final class PatchItem {

    /**
     * Decides which descendants an insert carries; an excluded item leaves out its subtree.
     */
    public interface ItemFilter {
        boolean isIncluded(ItemInfo<?> item);
    }

    private final List<ChildId> path;
    private final Item item;
    private final List<PatchItem> children = new ArrayList<PatchItem>();

    /**
     * An item whose path holds the ChildIds from the root, root included, to the item.
     */
    PatchItem(ItemInfo<?> info) {
        item = info.getItem();
        LinkedList<ChildId> ids = new LinkedList<ChildId>();
        // Walks the parent links upwards and prepends each ChildId, so the root's id comes first.
        // A root alone yields a one-element path.
        for (ItemInfo<?> ancestor = info; ancestor != null; ancestor = ancestor.getParent()) {
            ids.addFirst(ancestor.getChildId());
        }
        path = Collections.unmodifiableList(ids);
    }

    /**
     * An item with the descendants that the filter keeps; their paths hold only their own ChildId.
     */
    PatchItem(List<ChildId> path, ItemInfo<?> info, ItemFilter filter) {
        // The given path list is stored as it is, without a copy.
        this.path = path;
        item = info.getItem();
        for (ItemInfo<?> child : info.getChildren()) {
            if (filter.isIncluded(child)) {
                // Each child gets a one-element path, so a consumer must prefix it with the
                // parent's path. An excluded child drops its whole subtree.
                children.add(new PatchItem(Collections.singletonList(child.getChildId()), child, filter));
            }
        }
    }

    /** Get the path of ChildIds to the item. */
    public List<ChildId> getPath() {
        return path;
    }

    /** Get the item's content. */
    public Item getItem() {
        return item;
    }

    /** Get the descendants carried along. */
    public List<PatchItem> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
