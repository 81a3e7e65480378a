/*
 * Builds a Patch describing how to turn one matched tree into another, given the source root and
 * result root whose items point at their counterparts through getMatch. Four depth-first walks
 * fill the same Patch in a fixed order: moves and deletes from the source tree, then inserts and
 * updates from the result tree. When a filter rejects an item, the walk returns before visiting
 * its children, so that whole subtree yields no operations.
 */
package org.talvovia.cms7.jcrdiff.match;

import org.talvovia.cms7.jcrdiff.delta.Delete;
import org.talvovia.cms7.jcrdiff.delta.Insert;
import org.talvovia.cms7.jcrdiff.delta.Move;
import org.talvovia.cms7.jcrdiff.delta.Patch;
import org.talvovia.cms7.jcrdiff.delta.PatchItem;
import org.talvovia.cms7.jcrdiff.delta.Update;
import org.talvovia.cms7.jcrdiff.patch.PatchFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PatchFactory {

    static final Logger log = LoggerFactory.getLogger(PatchFactory.class);

    public Patch createPatch(MatcherItemInfo srcRoot, MatcherItemInfo resRoot) {
        return createPatch(srcRoot, resRoot, null);
    }

    /**
     * A null filter includes every item; the Patch's source and target are the two roots' paths.
     */
    public Patch createPatch(MatcherItemInfo srcRoot, MatcherItemInfo resRoot, PatchFilter filter) {
        Patch patch = new Patch();
        // Checked first so the two recursive tree walks are skipped entirely when trace logging is
        // off.
        if (log.isTraceEnabled()) {
            printTrees(srcRoot, "  ");
            printTrees(resRoot, "  ");
        }

        patch.setSource(srcRoot.getPath());
        patch.setTarget(resRoot.getPath());
        addStrongMoves(srcRoot, patch, filter);
        addDeletes(srcRoot, patch, filter);
        addInserts(resRoot, patch, filter);
        addUpdates(resRoot, patch, filter);
        return patch;
    }

    /**
     * Each depth adds two spaces of indent; a matched item also shows " => " and its counterpart's
     * name.
     */
    void printTrees(MatcherItemInfo info, String prefix) {
        String matchName = info.getMatch() != null ? info.getMatch().getItem().getName() : null;
        log.trace(prefix + info.getItem().getName() + (matchName != null ? " => " + matchName : ""));
        for (MatcherItemInfo child : info.getChildren()) {
            printTrees(child, prefix + "  ");
        }
    }

    void addStrongMoves(MatcherItemInfo srcInfo, Patch patch, PatchFilter filter) {
        if (filter != null && !filter.isIncluded(srcInfo)) {
            return;
        }

        // Unmatched items get no Move here; addDeletes handles them.
        if (srcInfo.getMatch() != null) {
            MatcherItemInfo resInfo = srcInfo.getMatch();
            MatcherItemInfo srcParent = srcInfo.getParent();
            MatcherItemInfo resParent = resInfo.getParent();

            // A parentless root is never moved.
            if (srcParent != null) {
                // check if src and res parents share same match. if not, we need
                // a move
                if (srcParent.getMatch() != resParent) {
                    // Example: source a/b matched to result c/b, where a matches result a; b's
                    // source parent's match is a, not c, so b has been reparented and needs a
                    // Move.
                    patch.addOperation(new Move(srcInfo, resInfo));
                }
            }
        }
        for (MatcherItemInfo child : srcInfo.getChildren()) {
            addStrongMoves(child, patch, filter);
        }
    }

    void addDeletes(MatcherItemInfo srcInfo, Patch patch, PatchFilter filter) {
        if (filter != null && !filter.isIncluded(srcInfo)) {
            return;
        }

        // Only the top of an unmatched subtree gets a Delete. Its unmatched descendants are
        // skipped because their parent has no match, so they are not deleted twice.
        if (srcInfo.getMatch() == null) {
            if (srcInfo.getParent() == null || srcInfo.getParent().getMatch() != null) {
                // The Delete's first argument is the parent's counterpart in the result tree, so
                // the delete can be located relative to the target structure. An unmatched source
                // root has no parent, and its Delete has no target.
                patch.addOperation(new Delete(srcInfo.getParent() == null ? null
                        : srcInfo.getParent().getMatch(), srcInfo));
            }
        }

        for (MatcherItemInfo child : srcInfo.getChildren()) {
            addDeletes(child, patch, filter);
        }
    }

    void addInserts(MatcherItemInfo resInfo, Patch patch, PatchFilter filter) {
        if (filter != null && !filter.isIncluded(resInfo)) {
            return; 
        }

        if (resInfo.getMatch() == null) {
            // don't add an insert operation if parent was not matched, to
            // prevent duplicate operations
            if (resInfo.getParent() == null || resInfo.getParent().getMatch() != null) {
                // The item filter passed to the Insert accepts only items with no match. Matched
                // descendants inside the inserted subtree are already covered by moves or updates.
                patch.addOperation(new Insert(resInfo,new PatchItem.ItemFilter() {
					@Override
					public boolean isIncluded(ItemInfo<?> item) {
						return ((MatcherItemInfo)item).getMatch()==null;
					}
				}));
            }
        }
        // add inserts for the children
        for (MatcherItemInfo child : resInfo.getChildren()) {
            addInserts(child, patch, filter);
        }
    }

    private void addUpdates(MatcherItemInfo resInfo, Patch patch, PatchFilter filter) {
        if (filter != null && !filter.isIncluded(resInfo)) {
            return;
        }

        // update matched items whose content or name differs
        MatcherItemInfo srcInfo = resInfo.getMatch();
        if (srcInfo != null) {
            // A matched item is updated when its items differ by equals, or when its child name
            // differs, as with a rename.
            if (!srcInfo.getItem().equals(resInfo.getItem()) || !srcInfo.getChildId().getName().equals(resInfo.getChildId().getName())) {
                patch.addOperation(new Update(resInfo, srcInfo));
            }
        }
        for (MatcherItemInfo child : resInfo.getChildren()) {
            addUpdates(child, patch, filter);
        }
    }
}
