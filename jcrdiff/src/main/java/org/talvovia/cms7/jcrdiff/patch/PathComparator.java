/*
 * Puts paths of ChildIds in a total order by comparing them element by element; when one path is a
 * prefix of the other, the shorter one comes first.
 */
package org.talvovia.cms7.jcrdiff.patch;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.talvovia.cms7.jcrdiff.content.ChildId;

/**
 * Orders paths element by element, comparing ChildIds; an ancestor comes before its descendants.
 */
public final class PathComparator implements Comparator<List<ChildId>> {

    public int compare(List<ChildId> left, List<ChildId> right) {
        Iterator<ChildId> rightIter = right.iterator();
        for (ChildId leftId : left) {
            // Right has run out while left still has elements, so left is the longer path and
            // sorts after it, as a descendant would.
            if (!rightIter.hasNext()) {
                return 1;
            }
            int result = leftId.compareTo(rightIter.next());
            if (result != 0) {
                return result;
            }
        }
        // For example, [r, a] against [r, a, b]: left ends with b still left over on the right,
        // which gives -1.
        return rightIter.hasNext() ? -1 : 0;
    }
}
