/*
 * Orders rows by sort keys that are tried in the order they were added: the first key gives way to
 * the next only on a tie. With no comparators added, every pair of rows counts as equal.
 */
package hmi.network.sql_lite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compares rows by several sort keys: the first comparator that tells two rows apart decides.
 */
class ComparatorChain implements Comparator<NavigableResultSet.Entry> {

    private final List<Comparator<NavigableResultSet.Entry>> comparators = new ArrayList<>();

    void addComparators(List<Comparator<NavigableResultSet.Entry>> comparatorList) {
        comparators.addAll(comparatorList);
    }

    @Override
    public int compare(NavigableResultSet.Entry o1, NavigableResultSet.Entry o2) {
        for (Comparator<NavigableResultSet.Entry> comparator : comparators) {
            int result = comparator.compare(o1, o2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
