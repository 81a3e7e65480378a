package org.talvovia.cms7.jcrdiff.delta;

import org.talvovia.cms7.jcrdiff.match.ItemInfo;

/**
 * Moves a matched item to the parent its counterpart has in the result tree.
 */
public final class Move extends Operation {

    /**
     * Both PatchItems carry full paths from their own tree's root, root included.
     */
    public Move(ItemInfo<?> source, ItemInfo<?> result) {
        super(Type.MOVE, new PatchItem(source), new PatchItem(result));
    }
}
