/*
 * Predicate deciding which matched items, with subtrees, get patch operations.
 */
package org.talvovia.cms7.jcrdiff.patch;

import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

public interface PatchFilter {
    boolean isIncluded(MatcherItemInfo item);
}
