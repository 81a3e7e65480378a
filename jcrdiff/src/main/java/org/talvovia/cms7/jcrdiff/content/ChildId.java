package org.talvovia.cms7.jcrdiff.content;

/**
 * Identifies an item among its parent's children: nodes by name and their index among the
 * parent's child nodes, properties by name and position -1. Ordered by name, then position.
 */
public final class ChildId implements Comparable<ChildId> {

    private final String name;
    private final int position;

    public ChildId(final String name, final int position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Names compare first, so items with one name sort together and a property's -1 comes before
     * any node position: a[-1] < a[0] < a[2] < b[0].
     */
    @Override
    public int compareTo(final ChildId that) {
        final int result = name.compareTo(that.name);
        if (result != 0) {
            return result;
        }
        return Integer.compare(position, that.position);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ChildId) {
            final ChildId that = (ChildId) obj;
            return position == that.position && name.equals(that.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal ids always hash alike.
        return name.hashCode() * 31 + position;
    }

    @Override
    public String toString() {
        return name + "[" + position + "]";
    }
}
