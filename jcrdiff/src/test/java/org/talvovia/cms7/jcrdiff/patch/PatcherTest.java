/*
 * Applies a patch built by PatchFactory to the left tree through Patcher, then compares the print
 * output with that of the right tree. Patcher takes the root to patch and, optionally, an attic
 * node where removed nodes are parked. applyPatch returns true only when every operation succeeds,
 * and a callback can receive each operation together with its success flag. The tests cover a full
 * round trip, a move into a node that the same patch inserts, a missing source that fails only its
 * own operation, and an insert that fails when no attic is given.
 */
package org.talvovia.cms7.jcrdiff.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.talvovia.cms7.jcrdiff.example.PatchExample.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;
import org.talvovia.cms7.jcrdiff.content.jcr.JcrTreeNode;
import org.talvovia.cms7.jcrdiff.delta.Operation;
import org.talvovia.cms7.jcrdiff.delta.Patch;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;
import org.talvovia.cms7.jcrdiff.match.PatchFactory;

public class PatcherTest extends RepositoryTestCase {

    @Test
    public void patchedSubtreeEqualsResult() throws Exception {
        Patch patch = createPatch();
        Node attic = test.addNode("attic");
        // Keyed by identity, so operations that print alike are still counted separately;
        // heard::put serves as the callback.
        Map<Operation, Boolean> heard = new IdentityHashMap<Operation, Boolean>();

        assertTrue(new Patcher(new JcrTreeNode(left), new JcrTreeNode(attic)).applyPatch(patch, heard::put));
        assertEquals(print(info(right), ""), print(info(left), ""));
        // Every operation is reported exactly once, and none of them with false.
        assertEquals(patch.getOperations().size(), heard.size());
        assertTrue(heard.keySet().containsAll(patch.getOperations()));
        assertFalse(heard.containsValue(false));
        // obsolete was parked under a node of the attic, then removed from there
        NodeIterator parked = attic.getNodes();
        assertEquals(1, parked.getSize());
        // The parked node is left empty because obsolete was removed from it.
        assertFalse(parked.nextNode().hasNodes());
    }

    @Test
    public void nodeMovedIntoInsertedNode() throws Exception {
        // Moving doc under fresh in the result before diffing makes the patch move a node into a
        // node that the same patch inserts.
        session.move(right.getPath() + "/archive/doc", right.getPath() + "/fresh/doc");
        Patch patch = createPatch();

        assertTrue(new Patcher(new JcrTreeNode(left), new JcrTreeNode(test.addNode("attic"))).applyPatch(patch));
        assertEquals(print(info(right), ""), print(info(left), ""));
    }

    @Test
    public void missingSourceItemFailsOnlyItsOperation() throws Exception {
        Patch patch = createPatch();
        // obsolete is removed only after the patch exists, so the delete finds no source item.
        left.getNode("obsolete").remove();
        List<String> failed = new ArrayList<String>();

        assertFalse(new Patcher(new JcrTreeNode(left), new JcrTreeNode(test.addNode("attic"))).applyPatch(patch,
                (operation, success) -> {
                    if (!success) {
                        failed.add(operation.toString());
                    }
                }));
        // Only the delete fails; the remaining operations still run.
        assertEquals(Arrays.asList("DELETE [root[0], obsolete[1]] -> [root[0]]"), failed);
        // The tree still equals the result because obsolete was already gone.
        assertEquals(print(info(right), ""), print(info(left), ""));
    }

    @Test
    public void failedInsertReplacingDeleteFailsPatch() throws Exception {
        // Both sides get an nt:folder named files holding an nt:folder named a.
        left.addNode("files", "nt:folder").addNode("a", "nt:folder");
        right.addNode("files", "nt:folder").addNode("a", "nt:folder");
        MatcherItemInfo[] matched = matched();
        MatcherItemInfo a = child(child(matched[0], "files"), "a");
        // Clearing the pairing on both sides makes the factory emit a delete and an insert for a
        // instead of leaving it alone.
        a.getMatch().setMatch(null);
        a.setMatch(null);
        Patch patch = new PatchFactory().createPatch(matched[0], matched[1]);
        List<String> failed = new ArrayList<String>();

        // without an attic the replaced a stays until the deletes run, and an nt:folder takes no
        // second a
        assertFalse(new Patcher(new JcrTreeNode(left)).applyPatch(patch, (operation, success) -> {
            if (!success) {
                failed.add(operation.toString());
            }
        }));
        // Only the insert is reported as failed, yet applyPatch as a whole still returns false.
        assertEquals(Arrays.asList("INSERT [root[0], files[3], a[0]]"), failed);
    }

    /**
     * Builds a patch from the matched fixture pair as it stands, so edits made to right beforehand
     * are part of the diff.
     */
    private Patch createPatch() throws Exception {
        MatcherItemInfo[] matched = matched();
        return new PatchFactory().createPatch(matched[0], matched[1]);
    }
}
