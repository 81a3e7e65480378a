/*
 * Adds matcher metadata (weight, retained flag, subtree hash) to an in-memory tree item and
 * converts it to and from a string attribute map. Built from a MatcherItemInfo, it copies that
 * metadata; built from a bare Item, it stays at 0.0, false and 0 until setAttributes is called.
 * ItemInfo reads these values back rather than recomputing them when given such an item.
 */
package org.talvovia.cms7.jcrdiff.transport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.mem.MemTreeItem;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

abstract public class MatcherTreeItem extends MemTreeItem {

    private double weight;
    private boolean retained;
    private long subtreeHash;

    public MatcherTreeItem(TreeItem parent, MatcherItemInfo info) {
        super(parent, info.getItem());
        weight = info.getWeight();
        retained = info.getRetained();
        subtreeHash = info.getSubtreeHash();
    }

    public MatcherTreeItem(TreeItem parent, Item child) {
        super(parent, child);
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean getRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public long getSubtreeHash() {
        return subtreeHash;
    }

    public void setSubtreeHash(long subtreeHash) {
        this.subtreeHash = subtreeHash;
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new HashMap<String, String>();
        // These keys must match the ones read in setAttributes for a round trip to work.
        attributes.put("weight", Double.toString(getWeight()));
        attributes.put("retained", Boolean.toString(getRetained()));
        attributes.put("subtreehash", Long.toString(getSubtreeHash()));
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public void setAttributes(Map<String, String> attributes) {
        // If the weight or subtreehash key is missing, parsing throws, while a missing retained
        // key parses as false.
        setWeight(Double.parseDouble(attributes.get("weight")));
        setRetained(Boolean.parseBoolean(attributes.get("retained")));
        setSubtreeHash(Long.parseLong(attributes.get("subtreehash")));
    }
}
