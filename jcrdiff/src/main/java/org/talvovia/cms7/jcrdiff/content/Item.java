package org.talvovia.cms7.jcrdiff.content;

import java.util.Objects;

/**
 * Content of a tree item, without its children: a name, a type and what the subclass adds. Two
 * items are equal when their name, type and content are.
 */
public abstract class Item implements Comparable<Item> {

    private final String name;
    private final String type;

    protected Item(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Orders by name, then type, then kind (node or property).
     */
    @Override
    public int compareTo(final Item that) {
        int result = name.compareTo(that.name);
        if (result == 0) {
            // String.valueOf turns a null type into the text "null", so a null type sorts like
            // that text instead of throwing.
            result = String.valueOf(type).compareTo(String.valueOf(that.type));
        }
        if (result == 0) {
            // The class name breaks the last tie, so a node and a property with the same name and
            // type never compare as equal.
            result = getClass().getName().compareTo(that.getClass().getName());
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class check keeps a Node from ever equalling a Property with the same name and
        // type.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final Item that = (Item) obj;
        return name.equals(that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name;
    }
}
