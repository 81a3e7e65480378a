/*
 * Checks how Matcher pairs the items of a source tree with those of a result tree, reading each
 * pairing back through getMatch. The first test uses the matched fixture pair from the base case:
 * pairing runs both ways, a child that shifted position is paired by name, a node moved under
 * another parent is paired together with its subtree, and added or removed items stay unpaired.
 * The second builds two small trees by hand to show that child id is preferred over name, and that
 * a node and a property with the same name are never paired.
 */
package org.talvovia.cms7.jcrdiff.match;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;

public class MatcherTest extends RepositoryTestCase {

    @Test
    public void pairsEachItemWithItsCounterpart() throws Exception {
        MatcherItemInfo[] matched = matched();
        MatcherItemInfo src = matched[0];
        MatcherItemInfo res = matched[1];

        // A pairing is recorded on both sides, so each end's getMatch returns the other.
        assertSame(res, src.getMatch());
        assertSame(src, res.getMatch());
        assertSame(child(res, "title"), child(src, "title").getMatch());
        // archive moved up a place when obsolete went: paired by name
        assertSame(child(res, "archive"), child(src, "archive").getMatch());
        // doc moved to another parent: paired by subtree hash, with its subtree
        MatcherItemInfo srcDoc = child(child(src, "folder"), "doc");
        MatcherItemInfo resDoc = child(child(res, "archive"), "doc");
        assertSame(resDoc, srcDoc.getMatch());
        assertSame(srcDoc, resDoc.getMatch());
        assertSame(child(resDoc, "text"), child(srcDoc, "text").getMatch());
        // Null means no counterpart: fresh exists only in the result and obsolete only in the
        // source.
        assertNull(child(res, "fresh").getMatch());
        assertNull(child(src, "obsolete").getMatch());
    }

    @Test
    public void pairsByChildIdBeforeNameAndNeverAcrossKinds() throws Exception {
        Node srcNode = test.addNode("s");
        srcNode.addNode("y");
        // Two same-name siblings, told apart only by their index and by the value of v.
        srcNode.addNode("x").setProperty("v", "1");
        srcNode.addNode("x").setProperty("v", "2");
        // z is a property here but a node in the result, which is why neither z is paired below.
        srcNode.setProperty("z", "1");
        Node resNode = test.addNode("r");
        resNode.addNode("x").setProperty("v", "3");
        resNode.addNode("x").setProperty("v", "4");
        resNode.addNode("z");

        MatcherItemInfo src = info(srcNode);
        MatcherItemInfo res = info(resNode);
        new Matcher().match(src, res);

        // Arrays follow the iteration order of getChildren, so the positions used below are the
        // ChildId order from the comment that follows.
        MatcherItemInfo[] srcChildren = children(src);
        MatcherItemInfo[] resChildren = children(res);
        // in ChildId order src holds x[1], x[2], y[0], z[-1] and res x[0], x[1], z[2]: src x[1]
        // keeps res x[1] before res x[0] takes src x[2] by name
        assertSame(resChildren[1], srcChildren[0].getMatch());
        assertSame(resChildren[0], srcChildren[1].getMatch());
        // Same name, different kind: the node z and the property z stay apart.
        assertNull(child(res, "z").getMatch());
        assertNull(child(src, "z").getMatch());
        // y has no child of that name in the result, so it is left unpaired.
        assertNull(child(src, "y").getMatch());
    }

    /**
     * Copies the Iterable children into an array so that tests can pick children by position.
     */
    private static MatcherItemInfo[] children(MatcherItemInfo info) {
        List<MatcherItemInfo> list = new ArrayList<MatcherItemInfo>();
        for (MatcherItemInfo child : info.getChildren()) {
            list.add(child);
        }
        return list.toArray(new MatcherItemInfo[0]);
    }
}
