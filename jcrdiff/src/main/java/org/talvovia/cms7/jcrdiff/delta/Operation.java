package org.talvovia.cms7.jcrdiff.delta;

/**
 * One change of a Patch: where it takes an item from in the source tree, and where the item
 * stands in the result tree.
 */
public abstract class Operation {

    public enum Type {
        MOVE, DELETE, INSERT, UPDATE
    }

    private final Type type;
    private final PatchItem source;
    private final PatchItem target;

    /**
     * Package-private, so only subclasses in this package can build operations.
     */
    Operation(Type type, PatchItem source, PatchItem target) {
        this.type = type;
        this.source = source;
        this.target = target;
    }

    public Type getType() {
        return type;
    }

    /** Get the item in the source tree, or null for an insert. */
    public PatchItem getSource() {
        return source;
    }

    /** Get the item in the result tree, or null for the delete of a source root. */
    public PatchItem getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // A missing source drops the arrow, and a missing target prints as null.
        return type + " " + (source != null ? source.getPath() + " -> " : "") + (target != null ? target.getPath() : null);
    }
}
