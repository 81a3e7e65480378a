/*
 * Implements a property leaf for matcher trees, created either from a name, type and values or by
 * copying the item and metadata of a MatcherItemInfo.
 */
package org.talvovia.cms7.jcrdiff.transport;

import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.TreeProperty;
import org.talvovia.cms7.jcrdiff.content.Value;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

public class MatcherTreeProperty extends MatcherTreeItem implements TreeProperty {

    public MatcherTreeProperty(TreeNode parent, String name, String type, Value value) {
        super(parent, new Property(name, type, value));
    }

    public MatcherTreeProperty(TreeNode parent, String name, String type, Value[] values) {
        super(parent, new Property(name, type, values));
    }

    public MatcherTreeProperty(TreeItem parent, MatcherItemInfo info) {
        super(parent, info);
    }

    @Override
    public Property getItem() {
        return (Property)super.getItem();
    }

    @Override
    public ChildId getChildId() {
        // Properties have no sibling position, which -1 marks, so a property is identified by name
        // alone; this matches how its parent node keys properties.
        return new ChildId(getItem().getName(), -1);
    }
}
