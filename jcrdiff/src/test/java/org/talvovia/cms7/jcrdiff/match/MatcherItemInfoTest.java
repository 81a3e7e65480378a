/*
 * Pins the weight, hash and retention rules of MatcherItemInfo with small JCR trees.
 */
package org.talvovia.cms7.jcrdiff.match;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.Value;
import org.talvovia.cms7.jcrdiff.content.jcr.JcrTreeNode;

public class MatcherItemInfoTest extends RepositoryTestCase {

    @Test
    public void weightsAndSubtreeHashesFollowTheRules() throws Exception {
        Node node = test.addNode("n");
        node.setProperty("p", "0123456789");
        node.addNode("c");

        MatcherItemInfo info = info(node);
        MatcherItemInfo c = child(info, "c");
        MatcherItemInfo p = child(info, "p");
        // The asserted weights are 1 for the child node, 2 for the property with a ten-character
        // value, and 4 for the parent, one more than its children together.
        assertEquals(1.0, c.getWeight(), 1e-9);
        assertEquals(2.0, p.getWeight(), 1e-9);
        assertEquals(4.0, info.getWeight(), 1e-9);

        long own = new org.talvovia.cms7.jcrdiff.content.Node("n", "nt:unstructured", Collections.<String>emptySet()).hashCode();
        assertEquals(own, info.getOwnHash());
        // A childless property's subtree hash is its Property hash. In the next assertion shifts
        // bind tighter than ^, so each own << k is a separate term.
        assertEquals(new Property("p", "String", new Value("0123456789")).hashCode(), p.getSubtreeHash());
        // children in ChildId order, c before p, each mixed with the own hash shifted by its place
        assertEquals(own ^ c.getSubtreeHash() ^ own << 1 ^ p.getSubtreeHash() ^ own << 2, info.getSubtreeHash());
    }

    @Test
    public void retainsChildrenFromMinWeightUpToMaxWeight() throws Exception {
        Node node = test.addNode("n");
        node.addNode("c");
        node.setProperty("p", "0123456789");
        node.setProperty("q", "01234567890123456789");

        // With a minimum of 2 and a maximum of 3, c at weight 1 falls below the minimum. Taking
        // the parent's own share as 1, as in the first test, the total of 7 leaves q at 3, which
        // the exclusive maximum drops.
        MatcherItemInfo info = new MatcherItemInfo(new MatcherContext(2.0, 3.0), new JcrTreeNode(node));
        List<String> names = new ArrayList<String>();
        for (MatcherItemInfo child : info.getChildren()) {
            names.add(child.getItem().getName());
        }
        assertEquals(Arrays.asList("p"), names);
        // dropped children still count towards the weight
        assertEquals(7.0, info.getWeight(), 1e-9);
    }
}
