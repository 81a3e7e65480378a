/*
 * Checks the Patch that PatchFactory builds from a matched pair of trees, using each operation's
 * toString as the comparable form. The full diff yields one move, one delete, one insert and one
 * update, in that order, and the insert carries the typed properties of the new node as its
 * children. A filter passed to createPatch drops the operations for the subtrees it rejects. Roots
 * that were never matched give a delete of the source root and an insert of the result root.
 */
package org.talvovia.cms7.jcrdiff.match;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;
import org.talvovia.cms7.jcrdiff.delta.Insert;
import org.talvovia.cms7.jcrdiff.delta.Operation;
import org.talvovia.cms7.jcrdiff.delta.Patch;
import org.talvovia.cms7.jcrdiff.delta.PatchItem;

public class PatchFactoryTest extends RepositoryTestCase {

    /**
     * Kept as a constant because one test expects this move and another expects it to be gone.
     */
    private static final String MOVE = "MOVE [root[0], folder[0], doc[0]] -> [root[0], archive[1], doc[0]]";

    @Test
    public void createsOneOperationForEachChange() throws Exception {
        MatcherItemInfo[] matched = matched();
        Patch patch = new PatchFactory().createPatch(matched[0], matched[1]);

        assertEquals(Arrays.asList(MOVE,
                "DELETE [root[0], obsolete[1]] -> [root[0]]",
                "INSERT [root[0], fresh[2]]",
                "UPDATE [root[0], title[-1]] -> [root[0], title[-1]]"), describe(patch));
        List<String> inserted = new ArrayList<String>();
        // Index 2 is the INSERT of fresh in the list asserted above; its children are the new
        // node's properties.
        for (PatchItem item : ((Insert) patch.getOperations().get(2)).getNodeInfo().getChildren()) {
            inserted.add(item.getPath() + " " + item.getItem().getType());
        }
        // Each entry is a property path followed by its type name.
        assertEquals(Arrays.asList("[count[-1]] Long", "[data[-1]] Binary", "[tags[-1]] String"), inserted);
    }

    @Test
    public void filterLeavesOutExcludedSubtrees() throws Exception {
        MatcherItemInfo[] matched = matched();
        // The predicate rejects the item named folder, and the move starts at folder/doc, so that
        // move is dropped and three of the four operations remain.
        Patch patch = new PatchFactory().createPatch(matched[0], matched[1],
                item -> !item.getItem().getName().equals("folder"));

        assertEquals(3, patch.getOperations().size());
        assertEquals(false, describe(patch).contains(MOVE));
    }

    @Test
    public void unmatchedRootIsDeletedAndInserted() throws Exception {
        // info gives trees with no pairing at all, so even the roots are unmatched; the root
        // delete shows null as its target because a root has no parent.
        Patch patch = new PatchFactory().createPatch(info(left), info(right));

        assertEquals(Arrays.asList("DELETE [root[0]] -> null", "INSERT [root[0]]"), describe(patch));
    }

    private static List<String> describe(Patch patch) {
        List<String> operations = new ArrayList<String>();
        for (Operation operation : patch.getOperations()) {
            operations.add(operation.toString());
        }
        return operations;
    }
}
