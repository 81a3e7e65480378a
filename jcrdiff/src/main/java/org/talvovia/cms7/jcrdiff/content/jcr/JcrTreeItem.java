/*
 * Wraps a JCR item, node or property, so the diff code can read its path, remove it or move it
 * under another node, with each RepositoryException rethrown as a JcrDiffException. Attributes are
 * not supported: reads give an empty map and only an empty map may be set. Moving replaces the
 * wrapped item, so calls made after moveTo act on the item at its new place.
 */
package org.talvovia.cms7.jcrdiff.content.jcr;

import java.util.Collections;
import java.util.Map;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.TreeItem;

abstract class JcrTreeItem implements TreeItem {

    /**
     * Wrapped item; moveTo swaps it for the relocated item, and it is package-visible so moveTo
     * can reach the target node's item.
     */
    Item jcrItem;

    JcrTreeItem(final Item item) {
        jcrItem = item;
    }

    protected Item getJcrItem() {
        return jcrItem;
    }

    public String getPath() throws JcrDiffException {
        try {
            return jcrItem.getPath();
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not get item path", e);
        }
    }

    public abstract ChildId getChildId() throws JcrDiffException;

    /**
     * Remove the node
     *
     * @throws org.talvovia.cms7.jcrdiff.JcrDiffException
     */
    public void remove() throws JcrDiffException {
        try {
            jcrItem.remove();
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not remove tree item", e);
        }
    }

    /**
     * @return any optional attributes belonging to the node, depending on the way it is persisted.
     */
    public final Map<String, String> getAttributes() {
        return Collections.emptyMap();
    }

    /**
     * @param attributes any optional attributes belonging to the node, depending on the way it is persisted.
     */
    public final void setAttributes(final Map<String, String> attributes) {
        // An empty map is accepted as a no-op, in line with getAttributes; any entry throws, and a
        // null map fails at size() with a NullPointerException.
        if (attributes.size() != 0) {
            throw new UnsupportedOperationException("JcrTreeItem does not support attributes");
        }
    }

    @Override
    public void moveTo(final TreeItem newParent) throws JcrDiffException {
        if (!(newParent instanceof JcrTreeNode)) {
            throw new IllegalArgumentException("newParent must be a JcrTreeNode");
        }
        final JcrTreeItem jcrTreeNode = (JcrTreeItem) newParent;
        try {
            final String name = jcrItem.getName();
            final Session session = jcrItem.getSession();
            final Node targetParent = (Node) jcrTreeNode.jcrItem;
            if (jcrItem instanceof Node) {
                session.move(jcrItem.getPath(), targetParent.getPath() + "/" + name);
                // The old reference is no longer used for the moved node, so it is found again
                // under the target by name; with same-name siblings the last one returned is kept.
                NodeIterator nodes = targetParent.getNodes(name);
                while (nodes.hasNext()) {
                    jcrItem = nodes.nextNode();
                }
            } else {
                final Property property = (Property) jcrItem;
                final Property newProp;
                // Multi-valued properties pass their type explicitly, so an empty value array
                // still keeps its type; a single value carries its own type.
                if (!property.isMultiple()) {
                    newProp = targetParent.setProperty(property.getName(), property.getValue());
                } else {
                    newProp = targetParent.setProperty(property.getName(), property.getValues(), property.getType());
                }
                // The original is removed only after the copy is set on the target, so a failed
                // copy throws before anything is removed.
                property.remove();
                jcrItem = newProp;
            }
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not move item to new parent", e);
        }
    }
}
