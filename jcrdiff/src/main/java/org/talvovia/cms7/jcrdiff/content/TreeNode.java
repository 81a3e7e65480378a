package org.talvovia.cms7.jcrdiff.content;

import java.util.Set;

import org.talvovia.cms7.jcrdiff.JcrDiffException;

/**
 * A node in a content tree, which can be given children, properties, a position and new content.
 */
public interface TreeNode extends TreeItem {

    @Override
    Node getItem() throws JcrDiffException;

    String getName() throws JcrDiffException;

    /**
     * The new node's type and mixins are left to the implementation.
     */
    TreeNode addNode(String name) throws JcrDiffException;

    TreeNode addNode(String name, String type, Set<String> mixins) throws JcrDiffException;

    TreeProperty setProperty(String name, String type, Value value) throws JcrDiffException;

    /**
     * Sets a multi-valued property; type is a javax.jcr.PropertyType name, as in Property.
     */
    TreeProperty setProperty(String name, String type, Value[] values) throws JcrDiffException;

    /**
     * Place the node so that the given number of its sibling nodes come before it
     */
    void setPosition(int position) throws JcrDiffException;

    /**
     * Give the node the name and mixins of the given content
     */
    void update(Node node) throws JcrDiffException;
}
