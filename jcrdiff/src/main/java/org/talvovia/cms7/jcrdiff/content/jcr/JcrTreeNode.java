package org.talvovia.cms7.jcrdiff.content.jcr;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import org.hippoecm.repository.api.HippoNode;
import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.TreeProperty;

/**
 * Tree node backed by a JCR Node. All changes go through the node's session.
 */
public final class JcrTreeNode extends JcrTreeItem implements TreeNode {

    public JcrTreeNode(final Node item) {
        super(item);
    }

    protected final Node getJcrItem() {
        return (Node) super.getJcrItem();
    }

    public org.talvovia.cms7.jcrdiff.content.Node getItem() throws JcrDiffException {
        try {
            final Node jcrNode = getJcrItem();
            // A TreeSet keeps mixin names sorted, so two nodes with the same mixins in a different
            // stored order produce equal sets.
            final Set<String> mixins = new TreeSet<>();
            if (jcrNode.hasProperty("jcr:mixinTypes")) {
                for (Value mixin : jcrNode.getProperty("jcr:mixinTypes").getValues()) {
                    mixins.add(mixin.getString());
                }
            }
            return new org.talvovia.cms7.jcrdiff.content.Node(
                    jcrNode.getName(), jcrNode.getPrimaryNodeType().getName(), mixins);
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not retrieve name of item", e);
        }
    }

    public void setPosition(final int position) throws JcrDiffException {
        try {
            final Node jcrNode = getJcrItem();
            final Node parent = jcrNode.getParent();
            // Parents whose type does not allow ordering keep their order, so the call is a silent
            // no-op.
            if (!parent.getPrimaryNodeType().hasOrderableChildNodes()) {
                return;
            }
            // count drops by one for each other sibling passed; the node stays where it is when
            // count is zero at the node itself, and is otherwise ordered before the other sibling
            // met at count zero. Same-name siblings are addressed as name[index] so orderBefore
            // targets this exact node.
            final NodeIterator siblings = parent.getNodes();
            int count = position;
            while (siblings.hasNext()) {
                final Node sibling = siblings.nextNode();
                if (sibling.isSame(jcrNode)) {
                    if (count == 0) {
                        return;
                    }
                } else {
                    if (count-- == 0) {
                        parent.orderBefore(jcrNode.getName() + "[" + jcrNode.getIndex() + "]",
                                sibling.getName() + "[" + sibling.getIndex() + "]");
                        return;
                    }
                }
            }
            // No other sibling was met at count zero: the node goes to the end of the child list.
            parent.orderBefore(jcrNode.getName() + "[" + jcrNode.getIndex() + "]", null);

        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not retrieve name of item", e);
        }
    }

    /**
     * @return this node's child id
     * @throws JcrDiffException
     */
    public ChildId getChildId() throws JcrDiffException {
        try {
            final Node jcrNode = getJcrItem();
            final Node parent = jcrNode.getParent();

            // The index counts every child node of the parent in iteration order, virtual ones
            // included, properties excluded. For children a, b, c the node c gets index 2.
            int count = 0;
            final NodeIterator siblings = parent.getNodes();
            while (siblings.hasNext()) {
                final Node sibling = siblings.nextNode();
                if (sibling.isSame(jcrNode)) {
                    return new ChildId(getItem().getName(), count);
                }
                count++;
            }
            // should never get here, the node is always among its parent's children
            throw new JcrDiffException("Unable to find node in parent's list of children");
        } catch (RepositoryException e) {
            throw new JcrDiffException("Unable to determine index of node", e);
        }
    }

    /**
     * Update the name and mixins of this node
     *
     * @param node
     * @throws JcrDiffException
     */
    public void update(final org.talvovia.cms7.jcrdiff.content.Node node) throws JcrDiffException {
        try {
            final Node jcrNode = getJcrItem();
            final Node parent = jcrNode.getParent();
            // A null type means the primary type is left as it is; any other differing type is
            // rejected.
            if (node.getType() != null && !node.getType().equals(jcrNode.getPrimaryNodeType().getName())) {
                throw new JcrDiffException("Primary Type change is not supported");
            }
            // The following sibling is found before the rename, because moving the node under its
            // own parent may change its place among the children. Afterwards it is ordered back
            // before that sibling. If the node was last, or the parent is not orderable, no
            // reordering happens.
            if (!node.getName().equals(jcrNode.getName())) {
                boolean found = false;
                Node successor = null;
                final NodeIterator siblings = parent.getNodes();
                while (siblings.hasNext()) {
                    final Node sibling = siblings.nextNode();
                    if (sibling.isSame(jcrNode)) {
                        found = true;
                        continue;
                    }
                    if (found) {
                        successor = sibling;
                        break;
                    }
                }
                jcrNode.getSession().move(jcrNode.getPath(), parent.getPath() + "/" + node.getName());
                if (successor != null && isOrderable(parent)) {
                    parent.orderBefore(jcrNode.getName() + "[" + jcrNode.getIndex() + "]",
                            successor.getName() + "[" + successor.getIndex() + "]");
                }
            }

            // Mixins missing from the target are removed first. Then every requested mixin is
            // added, including ones already present.
            for (NodeType mixinType : jcrNode.getMixinNodeTypes()) {
                if (!node.getMixins().contains(mixinType.getName())) {
                    jcrNode.removeMixin(mixinType.getName());
                }
            }
            for (String mixin : node.getMixins()) {
                jcrNode.addMixin(mixin);
            }
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not retrieve name of node", e);
        }
    }

    /**
     * @param parent
     * @return boolean indicating whether the given node can be orderable, that is, its children are orderable
     * @throws RepositoryException
     */
    private boolean isOrderable(final Node parent) throws RepositoryException {
        return parent.getPrimaryNodeType().hasOrderableChildNodes();

    }

    /**
     * @param node a jcr Node
     * @return boolean indicating whether the node is virtual, i.e. not its own canonical node
     * @throws JcrDiffException
     */
    private static boolean isVirtual(final Node node) throws JcrDiffException {
        try {
            if (!(node instanceof HippoNode)) {
                return false;
            }
            final HippoNode hippoNode = (HippoNode) node;
            final Node canonical = hippoNode.getCanonicalNode();
            if (canonical != null && canonical.isSame(hippoNode)) {
                return false;
            }
            return true;
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not determine whether node is virtual", e);
        }
    }

    /**
     * Get a list of children (jcr properties and nodes) of this node
     *
     * @return a list of TreeItems
     * @throws JcrDiffException
     */
    public List<TreeItem> getChildren() throws JcrDiffException {
        final Node node = getJcrItem();
        final List<TreeItem> children = new LinkedList<>();
        try {
            // Properties are listed before child nodes. Protected properties, which include
            // jcr:primaryType and jcr:mixinTypes, are left out here; type and mixins are compared
            // through getItem instead.
            final PropertyIterator pi = node.getProperties();
            while (pi.hasNext()) {
                final Property property = pi.nextProperty();
                final String name = property.getName();
                if ("jcr:uuid".equals(name)) {
                    // ignore the uuid
                    continue;
                }
                if ("hippo:paths".equals(name)) {
                    // ignore hippo:paths
                    continue;
                }
                if (PropertyType.WEAKREFERENCE == property.getType()) {
                    // ignore weak reference properties
                    continue;
                }
                if (property.getDefinition().isProtected()) {
                    // ignore protected properties
                    continue;
                }
                children.add(new JcrTreeProperty(property));
            }

            final NodeIterator nodes = node.getNodes();
            while (nodes.hasNext()) {
                final Node child = nodes.nextNode();
                // Virtual children are skipped, so only stored content is compared.
                if (isVirtual(child)) {
                    // ignore virtual nodes
                    continue;
                }
                children.add(new JcrTreeNode(child));
            }
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not build list of children", e);
        }
        return children;
    }

    /**
     * @return the name of this node
     * @throws JcrDiffException
     */
    public String getName() throws JcrDiffException {
        try {
            return getJcrItem().getName();
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not get name of item");
        }
    }

    /**
     * Add a child node
     *
     * @param name the name of the node
     * @return a TreeNode which represents the added node
     * @throws JcrDiffException
     */
    public TreeNode addNode(final String name) throws JcrDiffException {
        return addNode(name, "nt:unstructured", Collections.<String>emptySet());
    }

    /**
     * Add a child node with a given name, type and mixin types
     *
     * @param name   the name of the node
     * @param type   the type of the node
     * @param mixins the mixin types of the node
     * @return a TreeNode which represents the added node
     * @throws JcrDiffException
     */
    public TreeNode addNode(final String name, final String type, final Set<String> mixins) throws JcrDiffException {
        final Node node = getJcrItem();
        try {
            Node child = null;
            // A node added in this session may already have auto-created children from its type.
            // If one with this name exists and its definition forbids same-name siblings, it is
            // reused instead of adding a second one. Otherwise a new child is added.
            if (node.isNew() && node.hasNode(name)) {
                child = node.getNode(name);
                NodeDefinition definition = child.getDefinition();
                if (!definition.isAutoCreated() || definition.allowsSameNameSiblings()) {
                    child = null;
                }
            }
            if (child == null) {
                child = node.addNode(name, type);
            }
            // Mixins are added to reused and new children alike.
            for (String mixin : mixins) {
                child.addMixin(mixin);
            }

            return new JcrTreeNode(child);
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not add child node with name " + name + ", type " + type, e);
        }
    }

    /**
     * Set a single value property on this node
     *
     * @param name  the name of the property
     * @param type  the type of the property. Should be a String representation of one of the PropertyType types,
     *              see {@link javax.jcr.PropertyType}
     * @param value the Value
     * @return a TreeProperty that represents the set property
     * @throws JcrDiffException
     */
    public TreeProperty setProperty(final String name, final String type, final org.talvovia.cms7.jcrdiff.content.Value value)
            throws JcrDiffException {
        return setProperty(name, type, false, new org.talvovia.cms7.jcrdiff.content.Value[]{value});
    }

    /**
     * Set a multivalue property on this node
     *
     * @param name   the name of the property
     * @param type   the type of the property. Should be a String representation of one of the PropertyType types,
     *               see {@link javax.jcr.PropertyType}
     * @param values the Values
     * @return a TreeProperty that represents the set property
     * @throws JcrDiffException
     */
    public TreeProperty setProperty(final String name, final String type, final org.talvovia.cms7.jcrdiff.content.Value[] values)
            throws JcrDiffException {
        return setProperty(name, type, true, values);
    }

    /**
     * @param name     the name of the property
     * @param type     the type of the property. String representation of one of the PropertyType types,
     * @param multiple true if the property should be a multivalue property
     * @param values   the Values of the property
     * @return a TreeProperty that represents the set property
     * @throws JcrDiffException
     */
    protected TreeProperty setProperty(final String name, final String type, final boolean multiple, final org.talvovia.cms7.jcrdiff.content.Value[] values)
            throws JcrDiffException {
        try {
            Node node = getJcrItem();
            // jcr:primaryType and jcr:mixinTypes bypass the type argument. Only the first value
            // sets the primary type. Mixins are only added, never removed, here.
            if ("jcr:primaryType".equals(name)) {
                node.setPrimaryType(values[0].getValue());
            } else if ("jcr:mixinTypes".equals(name)) {
                for (org.talvovia.cms7.jcrdiff.content.Value value : values) {
                    node.addMixin(value.getValue());
                }
            } else {
                // PropertyType.valueFromName throws IllegalArgumentException for a name that is
                // not a JCR type name.
                final int jcrType = PropertyType.valueFromName(type);
                final ValueFactory factory = node.getSession().getValueFactory();
                if (multiple) {
                    final Value[] jcrValues = new Value[values.length];
                    for (int i = 0; i < values.length; i++) {
                        jcrValues[i] = createValue(factory, jcrType, values[i].getValue());
                    }
                    node.setProperty(name, jcrValues);
                } else {
                    // A single-valued property takes values[0]; an empty array throws
                    // ArrayIndexOutOfBoundsException.
                    node.setProperty(name, createValue(factory, jcrType, values[0].getValue()));
                }
            }
            return new JcrTreeProperty(node.getProperty(name));
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not set property " + name, e);
        }
    }

    /**
     * @param factory  a JCR ValueFactory
     * @param type     the int type of the Value
     * @param asString a String representation of the value
     * @return a JCR Value
     * @throws RepositoryException
     */
    private Value createValue(final ValueFactory factory, final int type, final String asString) throws RepositoryException {
        // Binary values arrive as Base64 text, the form JcrTreeProperty.toDiffValue produces.
        // Invalid Base64 makes the decoder throw IllegalArgumentException.
        if (type == PropertyType.BINARY) {
            byte[] bytes = Base64.getDecoder().decode(asString);
            final Binary binary = factory.createBinary(new ByteArrayInputStream(bytes));
            return factory.createValue(binary);
        }
        return factory.createValue(asString, type);
    }
}
