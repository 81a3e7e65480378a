package org.talvovia.cms7.jcrdiff.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pairs the items of a source tree with their counterparts in a result tree, setting the match on
 * both sides of every pair. PatchFactory turns the outcome into a Patch.
 */
public final class Matcher {

    /**
     * Pairs the roots, then the children of paired parents from the top down. Items still unpaired
     * then pair by equal subtree hash, visiting the result tree in MatcherItemInfo order, and the
     * subtrees of such a pair pair item by item.
     */
    public void match(MatcherItemInfo src, MatcherItemInfo res) {
        // The roots are paired whatever their names or content.
        pair(src, res);
        matchChildren(src, res);

        Map<Long, List<MatcherItemInfo>> unpaired = new HashMap<Long, List<MatcherItemInfo>>();
        // Only source items left unpaired after the top-down pass go into buckets. Each bucket is
        // grouped by subtree hash and keeps pre-order tree order.
        for (MatcherItemInfo info : collect(src, new ArrayList<MatcherItemInfo>())) {
            if (info.getMatch() == null) {
                if (!unpaired.containsKey(info.getSubtreeHash())) {
                    unpaired.put(info.getSubtreeHash(), new ArrayList<MatcherItemInfo>());
                }
                unpaired.get(info.getSubtreeHash()).add(info);
            }
        }
        List<MatcherItemInfo> results = collect(res, new ArrayList<MatcherItemInfo>());
        // Collections.sort needs MatcherItemInfo to be Comparable. This order decides which result
        // subtree claims a source bucket first.
        Collections.sort(results);
        for (MatcherItemInfo resInfo : results) {
            // A result item already paired by an earlier matchSubtrees in this loop is skipped.
            if (resInfo.getMatch() != null || !unpaired.containsKey(resInfo.getSubtreeHash())) {
                continue;
            }
            // The first still-unpaired source item of the bucket wins. Items paired by an earlier
            // matchSubtrees are passed over.
            for (MatcherItemInfo srcInfo : unpaired.get(resInfo.getSubtreeHash())) {
                if (srcInfo.getMatch() == null) {
                    matchSubtrees(srcInfo, resInfo);
                    break;
                }
            }
        }
    }

    /**
     * Each result child pairs with the unpaired source child of the same ChildId, else with one of
     * the same name and kind; then the children of each new pair are matched in turn.
     */
    private void matchChildren(MatcherItemInfo src, MatcherItemInfo res) {
        // Exact ChildId matches are taken for every result child before the name pass runs. A name
        // match therefore cannot take a source child that has an exact counterpart.
        for (MatcherItemInfo resChild : res.getChildren()) {
            for (MatcherItemInfo srcChild : src.getChildren()) {
                if (srcChild.getMatch() == null && srcChild.getChildId().equals(resChild.getChildId())) {
                    pair(srcChild, resChild);
                    break;
                }
            }
        }
        for (MatcherItemInfo resChild : res.getChildren()) {
            for (MatcherItemInfo srcChild : src.getChildren()) {
                // A source and a result child whose items differ in class never pair by name.
                if (resChild.getMatch() == null && srcChild.getMatch() == null
                        && srcChild.getChildId().getName().equals(resChild.getChildId().getName())
                        && srcChild.getItem().getClass() == resChild.getItem().getClass()) {
                    pair(srcChild, resChild);
                    break;
                }
            }
        }
        // Recursion goes down only through paired result children. An unpaired result child's
        // subtree is left for the hash pass in match.
        for (MatcherItemInfo resChild : res.getChildren()) {
            if (resChild.getMatch() != null) {
                matchChildren(resChild.getMatch(), resChild);
            }
        }
    }

    /**
     * Pairs two subtrees of equal hash item by item, leaving out items already paired.
     */
    private void matchSubtrees(MatcherItemInfo src, MatcherItemInfo res) {
        pair(src, res);
        Iterator<MatcherItemInfo> srcChildren = src.getChildren().iterator();
        // Children pair by position in ChildId order, and extra children on either side stay
        // unpaired. A pair where either side is already matched is skipped along with its whole
        // subtree.
        for (MatcherItemInfo resChild : res.getChildren()) {
            if (!srcChildren.hasNext()) {
                return;
            }
            MatcherItemInfo srcChild = srcChildren.next();
            if (srcChild.getMatch() == null && resChild.getMatch() == null) {
                matchSubtrees(srcChild, resChild);
            }
        }
    }

    private static void pair(MatcherItemInfo src, MatcherItemInfo res) {
        // Callers check that neither side is matched yet. This method sets both links
        // unconditionally.
        src.setMatch(res);
        res.setMatch(src);
    }

    /**
     * Pre-order: each item comes before its children, and the children follow in ChildId order.
     */
    private static List<MatcherItemInfo> collect(MatcherItemInfo info, List<MatcherItemInfo> list) {
        list.add(info);
        for (MatcherItemInfo child : info.getChildren()) {
            collect(child, list);
        }
        return list;
    }
}
