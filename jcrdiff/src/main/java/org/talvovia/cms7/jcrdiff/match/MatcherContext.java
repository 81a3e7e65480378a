package org.talvovia.cms7.jcrdiff.match;

/**
 * Settings for matching: an item is retained when its weight is at least the minimum and below
 * the maximum.
 */
public final class MatcherContext {

    private final double minWeight;
    private final double maxWeight;

    /**
     * With min 1.0 and max 5.0, a weight of 1.0 is retained and 5.0 is not. A minimum at or above
     * the maximum retains nothing.
     */
    public MatcherContext(double minWeight, double maxWeight) {
        this.minWeight = minWeight;
        this.maxWeight = maxWeight;
    }

    public double getMinWeight() {
        return minWeight;
    }

    public double getMaxWeight() {
        return maxWeight;
    }
}
