package org.talvovia.cms7.jcrdiff.content;

/**
 * A property value in its string form; binary values are Base64 text.
 */
public final class Value {

    private final String value;

    public Value(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the string form is compared; the property type is held by Property, not here.
        return obj instanceof Value && value.equals(((Value) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
