package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a join seen as one row: a column is read from the first chained row that has it.
 * The first row is the base table's, the others are added as each joined table is matched.
 */
class SourceChain extends NavigableResultSet.AbstractEntry {

    /**
     * Order decides lookups: the base row comes first, so a name held by several rows resolves to
     * the earliest one.
     */
    private final List<NavigableResultSet.Entry> chain = new ArrayList<>();

    SourceChain(NavigableResultSet.Entry first) {
        chain.add(first);
    }

    void add(NavigableResultSet.Entry entry) {
        chain.add(entry);
    }

    private NavigableResultSet.Entry lookup(String name) {
        for (NavigableResultSet.Entry entry : chain) {
            if (entry.hasName(name)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean hasName(String name) {
        return lookup(name) != null;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        NavigableResultSet.Entry entry = lookup(columnLabel);
        if (entry == null) {
            // A name no chained row holds is reported with the column label as message and vendor
            // code 6.
            throw new SQLSyntaxErrorException(columnLabel, "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
        }
        return entry.getObject(columnLabel, type);
    }

    @Override
    public int size() {
        // A name present in two rows is counted twice, so size can exceed keySet().size().
        int size = 0;
        for (NavigableResultSet.Entry entry : chain) {
            size += entry.size();
        }
        return size;
    }

    @Override
    public Set<String> keySet() {
        // The LinkedHashSet keeps the chain's order and drops names repeated in later rows.
        Set<String> keys = new LinkedHashSet<>();
        for (NavigableResultSet.Entry entry : chain) {
            keys.addAll(entry.keySet());
        }
        return keys;
    }
}
