package org.talvovia.cms7.jcrdiff.content;

import java.util.Collections;
import java.util.Set;

/**
 * A node's content: its name, primary type and mixin types.
 */
public final class Node extends Item {

    private final Set<String> mixins;

    /**
     * A node whose type is not known: its type reads "undefined" and it has no mixins.
     */
    public Node(final String name) {
        // Such a node equals only another with the same name, the type "undefined" and no mixins.
        this(name, "undefined", Collections.<String>emptySet());
    }

    public Node(final String name, final String type, final Set<String> mixins) {
        super(name, type);
        this.mixins = mixins;
    }

    public Set<String> getMixins() {
        return mixins;
    }

    @Override
    public boolean equals(final Object obj) {
        // super.equals has already checked the class, so the cast cannot fail.
        return super.equals(obj) && mixins.equals(((Node) obj).mixins);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + mixins.hashCode();
    }
}
