/*
 * Specialises the matching metadata tree so every node is a MatcherItemInfo that can point at a
 * counterpart and be sorted for matching.
 */
package org.talvovia.cms7.jcrdiff.match;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.TreeItem;

public final class MatcherItemInfo extends ItemInfo<MatcherItemInfo>
                                   implements Comparable<MatcherItemInfo> {

    /**
     * Counterpart recorded through setMatch; null until that is called.
     */
    private MatcherItemInfo match;

    public MatcherItemInfo(MatcherContext context, TreeItem root) throws JcrDiffException {
        super(context, root);
    }

    public MatcherItemInfo(MatcherItemInfo parent, TreeItem node) throws JcrDiffException {
        super(parent, node);
    }

    @Override
    protected MatcherItemInfo newNodeInfo(TreeItem child) throws JcrDiffException {
        return new MatcherItemInfo(this, child);
    }

    /** Set the match to a given item */
    public void setMatch(MatcherItemInfo match) {
        this.match = match;
    }

    /** Get the matched item */
    public MatcherItemInfo getMatch() {
        return match;
    }

    @Override
    public final int compareTo(MatcherItemInfo that) {
        // Highest weight first
        int result = -Double.compare(getWeight(), that.getWeight());
        if (result != 0) {
            return result;
        }
        // Shallowest depth next
        result = Integer.valueOf(getDepth()).compareTo(that.getDepth());
        if (result != 0) {
            return result;
        }
        // Then by item
        int itemCmp = getItem().compareTo(that.getItem());
        if (itemCmp != 0) {
            return itemCmp;
        }
        // Then by child id, with a root node before a non-root node.
        if (getParent() != null && that.getParent() != null) {
            return getChildId().compareTo(that.getChildId());
        } else if (that.getParent() != null) {
            return -1;
        } else if (getParent() != null) {
            return 1;
        }
        return 0;
    }
}
