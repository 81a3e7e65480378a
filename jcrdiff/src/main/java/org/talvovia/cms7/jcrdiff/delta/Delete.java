package org.talvovia.cms7.jcrdiff.delta;

import org.talvovia.cms7.jcrdiff.match.ItemInfo;

/**
 * Deletes a source item that has no counterpart. Its target is the result tree's counterpart of
 * the deleted item's parent, or null when the deleted item is the source root.
 */
public final class Delete extends Operation {

    public Delete(ItemInfo<?> resultParent, ItemInfo<?> source) {
        // Operation takes the source first and the result-side target second.
        super(Type.DELETE, new PatchItem(source), resultParent != null ? new PatchItem(resultParent) : null);
    }
}
