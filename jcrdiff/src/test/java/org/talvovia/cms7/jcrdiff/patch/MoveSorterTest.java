/*
 * Checks the order in which MoveSorter yields moves. A move whose source lies inside a node that
 * is itself moved is keyed by the path it will have after that ancestor moves, so iteration
 * returns the nested move first, under its shifted key.
 */
package org.talvovia.cms7.jcrdiff.patch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.talvovia.cms7.jcrdiff.content.ChildId;

public class MoveSorterTest {

    @Test
    public void movesInsideAMovedAncestorSortAtTheAncestorsTarget() {
        MoveSorter<String> sorter = new MoveSorter<String>();
        // y moves into a, and y/z out of y: y/z is keyed a/y/z, so it runs before y's own move
        sorter.add(path("y"), path("a", "y"), "y -> a/y");
        sorter.add(path("y", "z"), path("q"), "y/z -> q");

        List<String> order = new ArrayList<String>();
        // Iteration yields entries whose key is the sort path and whose value is the payload
        // passed to add.
        for (Map.Entry<List<ChildId>, String> entry : sorter) {
            order.add(entry.getKey() + " " + entry.getValue());
        }
        assertEquals(Arrays.asList("[a[0], y[0], z[0]] y/z -> q", "[y[0]] y -> a/y"), order);
    }

    /**
     * Gives every step index 0, so each step prints as name[0].
     */
    private static List<ChildId> path(String... names) {
        List<ChildId> path = new ArrayList<ChildId>();
        for (String name : names) {
            path.add(new ChildId(name, 0));
        }
        return path;
    }
}
