package org.talvovia.cms7.jcrdiff.patch;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.talvovia.cms7.jcrdiff.content.ChildId;

/**
 * Sort moves in such a way that when they are executed in this order, no path collisions occur.
 * <p>
 * One of the biggest problems with moving nodes around is that the path to the source node can
 * actually get in the path to the target node. This class will sort the moves in such a way that
 * this won't happen.
 * <p>
 * The sorting will use ancestry to determine the best overall ordering of the moves such that all paths should correspond to what
 * they were at the original time of the diff along the way. This will allow a sane correspondence between move paths and paths in the
 * diff, and also between operational order (operations are applied in alphabetical order of the move with which they are associated).
 * <p>
 * As an example: if x -> y && y/z -> y should actually be performed in the following order:
 * <ol>
 * <li>y/z -> y</li>
 * <li>x -> y</li>
 * </ol>
 * as x already resides inside y after the first move operation is applied
 * and can be inserted before the second move operation is executed. The best way to sort the two moves is to compare x and y/z.
 * Because y/z is an ancestor of x, it should be applied before x.
 * <p>
 * A comparator such as {@link org.talvovia.cms7.jcrdiff.patch.PathComparator} <em>cannot</em> be used to sort on source path. With
 * PathComparator, the above example would look as follows (x -> y sorted before y/z -> y as "y/z" > "x" alphabetically):
 * <ol>
 * <li>x -> y</li>
 * <li>y/z -> y</li>
 * </ol>
 * This can't work because y/z will reside at "y/y/z" after x has been moved.
 * <p>
 * A few boundary conditions to sorting:
 * <ul>
 * <li>we can't guarantee a stable sort (sort moves to same location in order they were input)</li>
 * <li>we assume that not move has ambiguity with another, which is to say: no circular references reside in the list of moves</li>
 * </ul>
 *
 * @param <T> the kind of cargo to carry around
 */
public final class MoveSorter<T> implements Iterable<Map.Entry<List<ChildId>,T>> {
    /**
     * Same Move cargo, rekeyed by the path each move's source will have after its ancestors' moves
     * have run.
     */
    private TreeMap<List<ChildId>, MoveEntry<T>> sorted;

    private static class MoveEntry<T> {
        private List<ChildId> source;
        private List<ChildId> target;
        private T cargo;

        MoveEntry(List<ChildId> source, List<ChildId> target, T cargo) {
            this.source = source;
            this.target = target;
            this.cargo = cargo;
        }

        public List<ChildId> getSource() { return source; }
        public List<ChildId> getTarget() { return target; }
        public T getCargo() { return cargo; }
    }

    /** input */
    private TreeMap<List<ChildId>, MoveEntry<T>> moves;

    public MoveSorter() {
        moves = new TreeMap<List<ChildId>, MoveEntry<T>>(new PathComparator());
    }

    /**
     * Source paths are keys, so a second move with the same source replaces the first.
     */
    public void add(List<ChildId> source, List<ChildId> target, T cargo) {
        moves.put(source, new MoveEntry<T>(source, target, cargo));
    }

    /**
     * For each move, looks for the nearest ancestor that also moves. The move is then rekeyed
     * under that ancestor's target. Example: moves a -> b and a/c -> d give a/c the key b/c. Only
     * the nearest moved ancestor is rewritten, not chains of ancestors. Moves without a moved
     * ancestor keep their source path.
     */
    void sort() {
        // initialize sorted path to contain moves sorted similarly to a PathComparator
        sorted = new TreeMap<List<ChildId>, MoveEntry<T>>(new PathComparator());

        // walk through each move and determine where it should go relative to all other moves in the list,
        // but walk through in the same order as a PathComparator
        Iterator<Map.Entry<List<ChildId>, MoveEntry<T>>> iter = moves.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<List<ChildId>, MoveEntry<T>> entry = iter.next();
            List<ChildId> path = entry.getKey();

            boolean added = false;
            // check if an ancestor is moved as well
            while (path.size() > 0) {
                // subList is a view of the key. It is only read and never stored.
                path = path.subList(0, path.size()-1);
                if (moves.containsKey(path)) {
                    // an ancestor of this entry is moved as well, so place this one at the target location
                    // of the ancestral move

                    // grab the ancestral move target
                    List<ChildId> ancestorMove = moves.get(path).getTarget();
                    // grab the path for this move, but trim the first portion as it's located inside the moved ancestor
                    List<ChildId> subPath = entry.getKey();
                    subPath = subPath.subList(path.size(), subPath.size());
                    // create a theoretical path where the ancestor has been moved
                    List<ChildId> newPath = new LinkedList<ChildId>(ancestorMove);
                    newPath.addAll(subPath);

                    // insert the move at the newly calculated location
                    sorted.put(newPath, entry.getValue());
                    added=true;
                    break;
                }
            }
            if (!added) {
                // this entry doesn't have an ancestral peer, simply add it with it's native source as key
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Re-sorts on every iteration, so moves added later are included. The returned entries are
     * read-only and compare by identity.
     */
    public Iterator<Map.Entry<List<ChildId>,T>> iterator() {
        sort();

        final Iterator<Map.Entry<List<ChildId>,MoveEntry<T>>> upstream = sorted.entrySet().iterator();
        return new Iterator<Map.Entry<List<ChildId>,T>>() {
            public boolean hasNext() {
                return upstream.hasNext();
            }

            public Map.Entry<List<ChildId>,T> next() {
                final Map.Entry<List<ChildId>,MoveEntry<T>> upstreamEntry = upstream.next();
                return new Map.Entry<List<ChildId>,T>() {
                    public List<ChildId> getKey() { return upstreamEntry.getKey(); }
                    public T getValue() { return upstreamEntry.getValue().getCargo(); }
                    public T setValue(T value) { throw new UnsupportedOperationException(); }
                    public boolean equals(Object o) { return this==o; }
                    public int hashCode() { return upstreamEntry.hashCode(); }
                };
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
