/*
 * Checks how a JCR node reads as a tree item and how setPosition reorders sibling nodes, in a
 * session that is never saved.
 */
package org.talvovia.cms7.jcrdiff.content.jcr;

import static org.junit.Assert.assertEquals;
import static org.talvovia.cms7.jcrdiff.example.PatchExample.print;

import java.io.ByteArrayInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.ValueFactory;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.RepositoryTestCase;

public class JcrTreeNodeTest extends RepositoryTestCase {

    @Test
    public void readsNodeWithItsComparableChildren() throws Exception {
        Node node = test.addNode("n", "nt:unstructured");
        node.addMixin("mix:title");
        node.addMixin("mix:referenceable");
        Node target = test.addNode("target");
        target.addMixin("mix:referenceable");
        ValueFactory factory = session.getValueFactory();
        node.setProperty("weak", factory.createValue(target, true));
        node.setProperty("data", factory.createValue(factory.createBinary(new ByteArrayInputStream(new byte[] {1, 2, 3}))));
        node.setProperty("list", new String[] {"x", "y"});
        node.addNode("a");
        node.addNode("b");
        node.addNode("a");

        // Children print in ChildId order, by name and then by position. The second a was the
        // third child node added, so it reads a[2] and sorts before b[1]. Properties take position
        // -1, and the binary value shows as Base64 text. Neither the weak reference nor any jcr:
        // property appears.
        assertEquals("n[0] nt:unstructured [mix:referenceable, mix:title]\n"
                + "  a[0] nt:unstructured []\n"
                + "  a[2] nt:unstructured []\n"
                + "  b[1] nt:unstructured []\n"
                + "  data[-1] Binary [AQID]\n"
                + "  list[-1] String multiple [x, y]\n", print(info(node), ""));
    }

    @Test
    public void setPositionLeavesThatManyOtherSiblingsBefore() throws Exception {
        Node parent = test.addNode("p");
        parent.addNode("a");
        parent.addNode("b");
        JcrTreeNode c = new JcrTreeNode(parent.addNode("c"));

        // The position counts the other siblings that come before c. Setting 2 on the last of
        // three leaves the order as it is, 1 puts c after a, repeating 1 changes nothing, 0 moves
        // c to the front and 2 returns it to the end.
        c.setPosition(2);
        assertEquals("a b c", names(parent));
        c.setPosition(1);
        assertEquals("a c b", names(parent));
        c.setPosition(1);
        assertEquals("a c b", names(parent));
        c.setPosition(0);
        assertEquals("c a b", names(parent));
        c.setPosition(2);
        assertEquals("a b c", names(parent));
    }

    private static String names(Node parent) throws Exception {
        StringBuilder names = new StringBuilder();
        for (NodeIterator nodes = parent.getNodes(); nodes.hasNext(); ) {
            names.append(names.length() > 0 ? " " : "").append(nodes.nextNode().getName());
        }
        return names.toString();
    }
}
