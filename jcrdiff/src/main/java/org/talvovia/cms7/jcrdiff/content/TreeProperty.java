package org.talvovia.cms7.jcrdiff.content;

import org.talvovia.cms7.jcrdiff.JcrDiffException;

/**
 * A property in a content tree; it has no children.
 */
public interface TreeProperty extends TreeItem {

    /**
     * Narrows the return type, so callers reach the values without a cast.
     */
    @Override
    Property getItem() throws JcrDiffException;
}
