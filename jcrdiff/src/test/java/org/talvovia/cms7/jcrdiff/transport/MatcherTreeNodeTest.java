/*
 * Checks that MatcherTreeNode carries the weight, subtree hash and retained data of a
 * MatcherItemInfo. Wrapping such a tree in a new MatcherItemInfo under the NONE context gives the
 * same values, so they cannot have been recomputed. A copy rebuilt through the TreeNode methods
 * keeps those values too. The carried tree can still be matched against a live JCR tree.
 */
package org.talvovia.cms7.jcrdiff.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;
import org.talvovia.cms7.jcrdiff.content.Node;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.jcr.JcrTreeNode;
import org.talvovia.cms7.jcrdiff.match.Matcher;
import org.talvovia.cms7.jcrdiff.match.MatcherContext;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

public class MatcherTreeNodeTest extends RepositoryTestCase {

    /** A context under which nothing would be retained, were the data recomputed. */
    private static final MatcherContext NONE = new MatcherContext(0, 0);

    @Test
    public void carriesMatchDataWithoutRecomputing() throws Exception {
        MatcherItemInfo original = new MatcherItemInfo(new MatcherContext(1.5, 1000), new JcrTreeNode(left));
        MatcherTreeNode tree = new MatcherTreeNode(null, original);
        // Under NONE, recomputed data would differ, so equal output means the values came from the
        // tree.
        MatcherItemInfo carried = new MatcherItemInfo(NONE, tree);
        assertEquals(data(original, ""), data(carried, ""));

        // Starts from an empty node with the same name; copy fills in everything else.
        MatcherTreeNode copy = new MatcherTreeNode(null, tree.getName());
        copy(tree, copy);
        assertEquals(data(original, ""), data(new MatcherItemInfo(NONE, copy), ""));

        MatcherItemInfo res = info(right);
        new Matcher().match(carried, res);
        // Matching works on the carried data just as it does on a live tree.
        assertSame(child(res, "title"), child(carried, "title").getMatch());
    }

    /** Rebuilds a tree through addNode, setProperty and the attributes, as a reader of it would. */
    private static void copy(TreeNode from, TreeNode to) throws Exception {
        // Attributes go across with each item: on the node here, and on each property through the
        // item that setProperty returns.
        to.setAttributes(from.getAttributes());
        for (TreeItem child : from.getChildren()) {
            if (child instanceof TreeNode) {
                Node node = (Node) child.getItem();
                copy((TreeNode) child, to.addNode(node.getName(), node.getType(), node.getMixins()));
            } else {
                Property property = (Property) child.getItem();
                to.setProperty(property.getName(), property.getType(), property.getValues()).setAttributes(child.getAttributes());
            }
        }
    }

    /**
     * Prints one line per item, with name, weight, subtree hash and retained value, indenting two
     * spaces per level, so a whole tree compares as one string.
     */
    private static String data(MatcherItemInfo info, String indent) {
        StringBuilder out = new StringBuilder(indent).append(info.getItem().getName()).append(' ')
                .append(info.getWeight()).append(' ').append(info.getSubtreeHash()).append(' ')
                .append(info.getRetained()).append('\n');
        for (MatcherItemInfo child : info.getChildren()) {
            out.append(data(child, indent + "  "));
        }
        return out.toString();
    }
}
