/*
 * Implements an in-memory node for matcher trees, built either recursively from a MatcherItemInfo
 * tree or one child at a time through addNode and setProperty. Child nodes are kept in insertion
 * order and properties by name, and getChildren returns the nodes followed by the properties. The
 * structure can only grow: repositioning or updating a node throws.
 */
package org.talvovia.cms7.jcrdiff.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Node;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.TreeProperty;
import org.talvovia.cms7.jcrdiff.content.Value;
import org.talvovia.cms7.jcrdiff.content.mem.MemTreeItem;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

public class MatcherTreeNode extends MatcherTreeItem implements TreeNode {

    /**
     * Insertion order here defines each child node's position in getChildId.
     */
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Sorted by name; setting a property whose name already exists replaces the earlier one.
     */
    private final Map<String, TreeProperty> properties = new TreeMap<String, TreeProperty>();

    public MatcherTreeNode(TreeItem parent, MatcherItemInfo info) {
        super(parent, info);
        // Only retained children are present in info after purge, so the rebuilt tree holds only
        // those. Node items become MatcherTreeNodes, property items MatcherTreeProperties.
        for (MatcherItemInfo child : info.getChildren()) {
            addChild(child.getItem() instanceof Node ? new MatcherTreeNode(this, child) : new MatcherTreeProperty(this, child));
        }
    }

    public MatcherTreeNode(TreeItem parent, String name) {
        super(parent, new Node(name));
    }

    public MatcherTreeNode(TreeItem parent, String name, String type, Set<String> mixins) {
        super(parent, new Node(name, type, mixins));
    }

    @Override
    public Node getItem() {
        return (Node)super.getItem();
    }

    @Override
    public String getName() {
        return getItem().getName();
    }

    @Override
    public ChildId getChildId() {
        String name = getItem().getName();
        // Position is this node's index among its parent's child nodes, ignoring properties, as
        // found by indexOf; the third node added to a parent, named x, gets ChildId(x, 2). The
        // parent must be a MatcherTreeNode for the cast to hold.
        return new ChildId(name, ((MatcherTreeNode)getParent()).children.indexOf(this));
    }

    @Override
    public List<TreeItem> getChildren() {
        // Builds a fresh copy on each call, nodes first and then properties in name order, wrapped
        // so callers cannot change it.
        List<TreeItem> result = new ArrayList<TreeItem>(children);
        result.addAll(properties.values());
        return Collections.unmodifiableList(result);
    }

    @Override
    public MatcherTreeNode addNode(String name) {
        MatcherTreeNode child = new MatcherTreeNode(this, name);
        addChild(child);
        return child;
    }

    @Override
    public MatcherTreeNode addNode(String name, String type, Set<String> mixins) {
        MatcherTreeNode child = new MatcherTreeNode(this, name, type, mixins);
        addChild(child);
        return child;
    }

    @Override
    public MatcherTreeProperty setProperty(String name, String type, Value value) {
        MatcherTreeProperty child = new MatcherTreeProperty(this, name, type, value);
        addChild(child);
        return child;
    }

    @Override
    public MatcherTreeProperty setProperty(String name, String type, Value[] values) {
        MatcherTreeProperty child = new MatcherTreeProperty(this, name, type, values);
        addChild(child);
        return child;
    }

    @Override
    public void setPosition(int position) throws JcrDiffException {
        throw new JcrDiffException("Updating matcher item position is not supported");
    }

    @Override
    public void update(Node node) throws JcrDiffException {
        throw new JcrDiffException("Updating matcher items is not supported");
    }

    /**
     * Routes by runtime type: TreeNode children go to the ordered list, and anything else is cast
     * to TreeProperty and keyed by its item name.
     */
    protected void addChild(MemTreeItem child) {
        if (child instanceof TreeNode) {
            children.add((TreeNode)child);
        }
        else {
            properties.put(child.getItem().getName(), (TreeProperty)child);
        }
    }
}
