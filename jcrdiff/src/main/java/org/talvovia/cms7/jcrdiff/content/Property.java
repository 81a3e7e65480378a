/*
 * Holds a property's values together with whether it was built as multi-valued, and extends Item's
 * equality and hash with both, so a single-valued property never equals a multi-valued one that
 * holds the same one value.
 */
package org.talvovia.cms7.jcrdiff.content;

import java.util.Arrays;

/**
 * A property's content: its name, its type as a {@link javax.jcr.PropertyType} name, and its
 * values. A single-valued property holds one value.
 */
public final class Property extends Item {

    private final Value[] values;
    private final boolean multiple;

    public Property(final String name, final String type, final Value value) {
        super(name, type);
        // A single value is wrapped in a one-element array so that getValues serves both kinds
        // alike.
        this.values = new Value[]{value};
        this.multiple = false;
    }

    public Property(final String name, final String type, final Value[] values) {
        super(name, type);
        this.values = values;
        this.multiple = true;
    }

    public Value[] getValues() {
        return values;
    }

    public boolean isMultiple() {
        return multiple;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        final Property that = (Property) obj;
        // Arrays.equals compares element by element with Value.equals, so the order of the values
        // counts.
        return multiple == that.multiple && Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + Boolean.hashCode(multiple)) * 31 + Arrays.hashCode(values);
    }
}
