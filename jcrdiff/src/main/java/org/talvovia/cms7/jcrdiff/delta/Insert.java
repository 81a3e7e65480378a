package org.talvovia.cms7.jcrdiff.delta;

import org.talvovia.cms7.jcrdiff.match.ItemInfo;

/**
 * Inserts a result item that has no counterpart, with the descendants that the filter keeps.
 */
public final class Insert extends Operation {

    private final PatchItem nodeInfo;

    public Insert(ItemInfo<?> result, PatchItem.ItemFilter filter) {
        super(Type.INSERT, null, new PatchItem(result));
        // This runs after super, because the path comes from the target that the super constructor
        // has just set.
        nodeInfo = new PatchItem(getTarget().getPath(), result, filter);
    }

    /** Get the inserted item with its descendants. */
    public PatchItem getNodeInfo() {
        return nodeInfo;
    }
}
