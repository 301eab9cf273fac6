/*
 * Declares a query result that can be walked with a JDBC-style cursor or read whole as a list of
 * row entries, each with typed getters and a read-only, map-like view. AbstractEntry lets a row
 * class supply only getObject(String, Class) and, where labels are known, keySet(). The
 * label-based getters and get, values, containsValue and entrySet all route through those two
 * methods. Index lookups fail unless a subclass overrides them.
 */
package hmi.network.sql_lite;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of a query result, walked with a cursor as in JDBC (rows and columns count from 1) or
 * read as a list of entries.
 */
public interface NavigableResultSet {

    /**
     * One row: its values by column label or by 1-based column index. It offers the reading side
     * of a map, but is no java.util.Map.
     */
    interface Entry {

        int size();

        boolean hasName(String name);

        int findColumn(String columnLabel) throws SQLException;

        Object getObject(int columnIndex);

        Object getObject(String columnLabel) throws SQLException;

        <T> T getObject(String columnLabel, Class<T> type) throws SQLException;

        /**
         * getObject without the checked exception: a failure comes as IllegalArgumentException.
         */
        <T> T getUCObject(String columnLabel, Class<T> type);

        String getString(String columnLabel) throws SQLException;

        Integer getInt(String columnLabel) throws SQLException;

        Long getLong(String columnLabel) throws SQLException;

        boolean containsKey(Object key);

        Set<String> keySet();

        Collection<Object> values();

        boolean containsValue(Object value);

        Object get(Object columnLabel);

        Set<Map.Entry<String, Object>> entrySet();
    }

    /**
     * Base of the entries: everything is derived from getObject(String, Class), size() and, for the
     * map-like view, keySet(), which an entry that knows its column labels overrides.
     */
    abstract static class AbstractEntry implements Entry {

        /**
         * Protected: only nested or subclassed row classes create entries.
         */
        protected AbstractEntry() {
        }

        @Override
        public boolean hasName(String name) {
            // Goes through containsKey and so keySet, so it throws UnsupportedOperationException
            // on an entry that does not override keySet.
            return containsKey(name);
        }

        @Override
        public int findColumn(String columnLabel) throws SQLException {
            // The base knows no column order, so it always fails; an entry that keeps columns by
            // position must override this together with getObject(int).
            throw new SQLException("Column index not known: " + columnLabel);
        }

        @Override
        public Object getObject(int columnIndex) {
            throw new UnsupportedOperationException("Column index not known: " + columnIndex);
        }

        @Override
        public Object getObject(String columnLabel) throws SQLException {
            // Passing Object.class makes the subclass's typed lookup the single path for untyped
            // reads as well.
            return getObject(columnLabel, Object.class);
        }

        @Override
        public <T> T getUCObject(String columnLabel, Class<T> type) {
            try {
                return getObject(columnLabel, type);
            } catch (SQLException ex) {
                // The SQLException stays as the cause, so its message and SQLState can still be
                // reached through getCause().
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public String getString(String columnLabel) throws SQLException {
            Object value = getObject(columnLabel);
            // A SQL NULL stays null instead of turning into the text "null".
            return value == null ? null : value.toString();
        }

        @Override
        public Integer getInt(String columnLabel) throws SQLException {
            Object value = getObject(columnLabel);
            // A non-numeric value, such as the String "5", fails with ClassCastException rather
            // than SQLException; intValue truncates a Long outside int range, so 4294967297L gives
            // 1.
            return value == null ? null : ((Number) value).intValue();
        }

        @Override
        public Long getLong(String columnLabel) throws SQLException {
            Object value = getObject(columnLabel);
            // Same Number cast as getInt; an Integer widens to long without loss.
            return value == null ? null : ((Number) value).longValue();
        }

        @Override
        public boolean containsKey(Object key) {
            // Keys are matched by their text, so Integer 1 matches the label "1"; a null key
            // throws NullPointerException.
            return keySet().contains(key.toString());
        }

        @Override
        public Set<String> keySet() {
            // Default for entries without labels, so containsKey, hasName, values, containsValue
            // and entrySet all throw here unless this is overridden.
            throw new UnsupportedOperationException("Column labels not known");
        }

        @Override
        public Collection<Object> values() {
            // Values follow the iteration order of keySet; an SQLException on any label surfaces
            // as IllegalArgumentException through getUCObject.
            List<Object> values = new ArrayList<>();
            for (String key : keySet()) {
                values.add(getUCObject(key, Object.class));
            }
            return values;
        }

        @Override
        public boolean containsValue(Object value) {
            // Rebuilds the whole value list on each call, so a lookup costs a read of every
            // column.
            return values().contains(value);
        }

        @Override
        public Object get(Object columnLabel) {
            // The label is converted with toString like containsKey, so a null label throws
            // NullPointerException.
            return getUCObject(columnLabel.toString(), Object.class);
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            // A HashSet, so the order of the entries need not follow column order; SimpleEntry
            // compares by key and value.
            Set<Map.Entry<String, Object>> entries = new HashSet<>();
            for (String key : keySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(key, getUCObject(key, Object.class)));
            }
            return entries;
        }
    }

    List<Entry> getEntryList();

    List<Entry> getEntryList(String where) throws SQLException;

    Entry getFirstEntry();

    Entry getFirstEntry(String where);

    Entry getFirstEntry(SQLsearch_condition where) throws SQLException;

    boolean next() throws SQLException;

    int getRow() throws SQLException;

    /**
     * @return the 0-based position of the entry, or -1
     */
    int getRow(Entry entry);

    boolean first();

    boolean last();

    boolean absolute(int row);

    void beforeFirst();

    <T> T getObject(String columnLabel, Class<T> type) throws SQLException;

    <T> T getObject(int columnIndex, Class<T> type) throws SQLException;

    int findColumn(String columnLabel) throws SQLException;

    ResultMetaData getMetaData();

    String getString(String columnLabel) throws SQLException;

    Integer getInt(String columnLabel) throws SQLException;

    Long getLong(String columnLabel) throws SQLException;

    Timestamp getTimestamp(String columnLabel) throws SQLException;

    Date getDate(String columnLabel) throws SQLException;

    byte[] getBytes(String columnLabel) throws SQLException;

    Boolean getBoolean(String columnLabel) throws SQLException;
}
