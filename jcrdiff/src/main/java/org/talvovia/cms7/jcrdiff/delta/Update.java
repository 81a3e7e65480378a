package org.talvovia.cms7.jcrdiff.delta;

import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.match.ItemInfo;

/**
 * Gives a matched source item the content of its counterpart in the result tree.
 */
public final class Update extends Operation {

    public Update(ItemInfo<?> result, ItemInfo<?> source) {
        // The arguments come result first, but they are handed to Operation as source, then
        // target.
        super(Type.UPDATE, new PatchItem(source), new PatchItem(result));
    }

    /** Get the result item's content. */
    public Item getItem() {
        return getTarget().getItem();
    }
}
