/*
 * An in-memory result set that can be navigated with a cursor. Rows are EntryImpl objects holding
 * one Object per column, kept in the data list in insertion order, and column names, indexes and
 * syntaxes come from one shared ResultMetaData. Rows are built empty or copied from other entries
 * and then appended. Filtering evaluates a search condition on each row through Expression. String
 * expressions are parsed by the processor, so setProcessor must be called before those lookups.
 * The cursor methods share the cursor, it and row fields, and the typed getters read the cursor
 * row, so a positioning call has to come first.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.Syntax;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonStructure;

import jsinterop.annotations.JsIgnore;

class NavigableResultSetImpl implements NavigableResultSet {

    private static final Logger LOGGER = Logger.getLogger("SQL.base");

    /**
     * The processor is used only by the string-expression lookups. Unless it is set,
     * getEntryList(String) with a non-null expression and getFirstEntry(String, SourceChain) throw
     * NullPointerException.
     */
    void setProcessor(SQLTransformer processor) {
        this.processor = processor;
    }

    /**
     * One row of this result set. Column indexes start at 1 but values starts at 0, so column n is
     * stored at values[n - 1]. As an inner class, every entry reads its column names and count
     * from the enclosing set's metadata.
     */
    class EntryImpl extends AbstractEntry {

        private final Object[] values;

        @Override
        public int size() {
            return values.length;
        }

        /**
         * Creates an empty entry with the given number of columns
         *
         * @param columnCount
         */
        EntryImpl(int columnCount) {
            values = new Object[columnCount];
            // Every slot starts as null, so a column that is never set reads back as null.
            for (int col = 1; col <= columnCount; col++) {
                this.values[col - 1] = null;
            }
        }

        NavigableResultSetImpl getOuter() {
            return NavigableResultSetImpl.this;
        }

        int toUnsigned(byte value) {
            // Maps a signed byte to the range 0 to 255: (byte) -1 gives 255, and 0x7F stays 127.
            return value >= 0 ? value : value + 256;
        }

        /**
         * Copies the values of the columns the source also has; the other
         * columns stay empty.
         *
         * @param source
         * @throws SQLException
         */
        EntryImpl(Entry source) throws SQLException {
            // The array is sized from this set's columns, not the source's. Each of this set's
            // labels is looked up in the source, and any SQLException from that lookup or copy is
            // dropped, leaving that column null.
            int columnCount = NavigableResultSetImpl.this.metaData.getColumnCount();
            this.values = new Object[ columnCount];
            for (int col = 1; col <= columnCount; col++) {
                String colName = getMetaData().getColumnLabel(col);
                try {
                    source.findColumn(colName);
                    Object value = source.getObject(colName);
                    this.setValue(colName, value);
                } catch (SQLException ex) {
                }
            }
        }

        @Override
        public boolean hasName(String varName) {
            return getMetaData().hasColumnName(varName);
        }

        @Override
        public int findColumn(String columnLabel) throws SQLException {
            return getMetaData().getColumnIndex(columnLabel);
        }

        final void setValue(String columnName, Object value) throws SQLException {
            setValue(getMetaData().getColumnIndex(columnName), value);
        }

        /**
         * columnIndex starts at 1, so 0 or a value above the column count throws
         * ArrayIndexOutOfBoundsException.
         */
        void setValue(int columnIndex, Object value) throws SQLException {
            this.values[columnIndex - 1] = value;
        }

        /**
         * The text is parsed into an ASN.1 object by the column's Syntax in the given format, then
         * turned into an SQL value by SQLUtils before it is stored. A NotConvertableException is
         * rethrown as SQLException, so callers handle only one checked type.
         */
        void setValue(String columnName, String value, Syntax.Format format) throws SQLException {
            try {
                Syntax syntax = getMetaData().getSyntax(columnName);
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "Column name <" + columnName + "> to (string-value) <" + value + ">");
                }
                ASN1Class asn1 = syntax.convertString2ASN1Object(value, format, null);
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "ASN.1 class <" + asn1.getClass().getName() + "> ASN.1 value <" + asn1 + ">");
                }

                setValue(columnName, SQLUtils.convert2SQLType(asn1, syntax));
            } catch (NotConvertableException ex) {
                throw new SQLException(ex);
            }
        }

        @Override
        public Object getObject(int columnIndex) {
            return values[columnIndex - 1];
        }

        /**
         * Only the values are compared, not the metadata, so rows of different sets with equal
         * values are equal. byte[] values count as equal only when they are the same array.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EntryImpl)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            EntryImpl e = (EntryImpl) obj;
            return Arrays.equals(values, e.values);
        }

        @Override
        public int hashCode() {
            // The result is 13 * 3 + deepHashCode(values), which is 39 plus the content hash.
            int hash = 3;
            hash = 13 * hash + Arrays.deepHashCode(this.values);
            return hash;
        }

        /**
         * Takes the first column label of the inner entry's own result set and stores the inner
         * entry's value under that label at columnIndex here. The cast means the inner entry must
         * be an EntryImpl, otherwise ClassCastException is thrown.
         */
        void merge(int columnIndex, Entry innerResultSetEntry) throws SQLException {
            String name = ((EntryImpl) innerResultSetEntry).getOuter().getMetaData().getColumnLabel(1);
            this.values[columnIndex - 1] = innerResultSetEntry.getObject(name);
        }

        /**
         * Values are separated by single spaces, null prints as "Null", and a byte array prints as
         * E\x followed by two lowercase hex digits per byte. For example, {0x0A, (byte) 0xFF}
         * gives "E\x0aff".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int column = 1; column < NavigableResultSetImpl.this.getMetaData().getColumnCount() + 1; column++) {
                Object value = values[column - 1];
                StringBuilder sValue = new StringBuilder();
                if (value instanceof byte[]) {
                    sValue.append("E\\x");
                    for (byte b : (byte[]) value) {
                        String s = Integer.toHexString(toUnsigned(b));
                        // Pads single-digit hex so each byte takes two characters: 10 becomes "a",
                        // then "0a".
                        if (s.length() == 1) {
                            sValue.append("0");
                        }
                        sValue.append(s);
                    }
                } else {
                    sValue.append(value == null ? "Null" : value.toString());
                }
                sb.append(sValue);
                if (column < getMetaData().getColumnCount()) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        /**
         * Shallow copy of the source values, column by column
         *
         * @param source
         */
        void copy(Entry source) throws SQLException {
            for (int columnIndex = 1; columnIndex <= getOuter().getMetaData().getColumnCount(); columnIndex++) {
                this.setValue(columnIndex, source.getObject(columnIndex));
            }
        }

        @Override
        public boolean containsKey(Object key) {
            // Checks the column names in the metadata, not whether a value is set. A null key
            // throws NullPointerException from toString.
            return getMetaData().hasColumnName(key.toString());
        }

        @Override
        public Set<String> keySet() {
            // A new HashSet is built on every call, so changing it does not affect the row, and
            // its order is not column order.
            final Set<String> s = new HashSet<String>();
            for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
                try {
                    s.add(getMetaData().getColumnLabel(i));
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return s;
        }

        @Override
        public Collection<Object> values() {
            // Collects the values in column order by looking each one up through its label. Any
            // SQLException is rethrown unchecked because Map.values cannot declare it.
            final ArrayList<Object> s = new ArrayList<Object>();
            for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
                try {
                    s.add(this.getObject(getMetaData().getColumnLabel(i)));
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return s;
        }

        ResultMetaData getMetaData() {
            return NavigableResultSetImpl.this.getMetaData();
        }

        @Override
        public boolean containsValue(Object value) {
            // Builds the whole values list on every call, so each check costs a pass over all
            // columns.
            return this.values().contains(value);
        }

        @Override
        public Object get(Object columnName) {
            try {
                // Map.get cannot throw checked exceptions, so an unknown column surfaces as
                // IllegalArgumentException.
                return values[getMetaData().getColumnIndex(columnName.toString()) - 1];
            } catch (SQLException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public <T> T getObject(String columnName, Class<T> type) throws SQLException {
            // The cast is unchecked and type is ignored, so a mismatch only throws
            // ClassCastException where the caller uses the result.
            return (T) values[getMetaData().getColumnIndex(columnName) - 1];
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            final Set<String> keys = this.keySet();
            final Set<Map.Entry<String, Object>> entries = new HashSet<Map.Entry<String, Object>>();
            keys.forEach((key) -> {
                // The pairs are snapshots: setValue on one changes only that SimpleEntry, not this
                // row.
                entries.add(new AbstractMap.SimpleEntry<String, Object>(key, this.getUCObject(key, Object.class)));
            });
            return entries;
        }
    }

    /**
     * All rows in insertion order. getEntryList() returns this list itself, so callers see later
     * additions and can change the rows directly.
     */
    final List<Entry> data = new ArrayList<Entry>();

    private ResultMetaData metaData;

    /**
     * Current row. While it is null the cursor is before the first row, and next() starts a new
     * iterator.
     */
    private Entry cursor;

    private Iterator<Entry> it;

    /**
     * 1-based position of the cursor. 0 means before the first row.
     */
    private int row = 0;

    private SQLTransformer processor;

    NavigableResultSetImpl(List<Attribute> names) throws SQLException {
        setMetaData(createMetaData(names));
    }

    NavigableResultSetImpl(ResultMetaData metaData) {
        setMetaData(metaData);
    }

    /**
     * Appends a shallow copy of every entry of the source
     *
     * @param source
     * @throws SQLException
     */
    void copy(NavigableResultSet source) throws SQLException {
        for (Entry innerResultEntry : source.getEntryList()) {
            EntryImpl newEntry = buildEntry();
            newEntry.copy(innerResultEntry);
            this.add(newEntry);
        }
    }

    @Override
    @JsIgnore
    public List<Entry> getEntryList(String expression) throws SQLException {
        // A null expression returns every row. Otherwise the text is parsed by the processor, then
        // filtered with no outer entry.
        return expression == null ? getEntryList() : getEntryList(processor.parseSearchCondition(expression), null);
    }

    @Override
    public List<Entry> getEntryList() {
        return data;
    }

    Entry getFirstEntry(String expression, SourceChain sc) throws SQLException {
        List<Entry> l = getEntryList(processor.parseSearchCondition(expression), sc);
        return l.size() > 0 ? l.get(0) : null;
    }

    /**
     *
     * @param where
     * @return the first entry matching the search condition, or null
     * @throws SQLException
     */
    @Override
    public Entry getFirstEntry(SQLsearch_condition where) throws SQLException {
        List<Entry> elements = getEntryList(where, null);
        return elements.isEmpty() ? null : elements.get(0);
    }

    Entry getFirstEntry(final SQLsearch_condition where, Entry outerEntry) throws SQLException {
        List<Entry> elements = getEntryList(where, outerEntry);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * With no condition this returns the live data list itself. Otherwise it returns a new list of
     * the rows for which a fresh Expression, bound to the row and to outerEntry, evaluates the
     * condition as true.
     */
    List<Entry> getEntryList(final SQLsearch_condition where, Entry outerEntry) throws SQLException {
        List<Entry> filteredList;
        if (where == null) {
            filteredList = getEntryList();
        } else {
            filteredList = new ArrayList<Entry>();
            for (Entry entry : data) {
                if (new Expression(entry, outerEntry).evaluateSearchCondition(where)) {
                    filteredList.add(entry);
                }
            }
        }
        return filteredList;
    }

    @Override
    public boolean next() throws SQLException {
        // The iterator is created only while the cursor is unset. After the last row the cursor
        // stays there and next keeps returning false. On an empty list every call starts a new
        // iterator and returns false.
        if (cursor == null) {
            it = getEntryList().iterator();
        }
        if (it.hasNext()) {
            cursor = it.next();
            row++;
            return true;
        }
        return false;
    }

    @Override
    public int getRow() throws SQLException {
        return row;
    }

    @Override
    public boolean first() {
        // Always restarts, with the row count from zero.
        it = getEntryList().listIterator();
        row = 0;

        // On three rows this leaves the cursor on row 1 with row equal to 1, even if next had
        // already moved further.
        if (it.hasNext()) {
            cursor = it.next();
            row++;
            return true;
        }
        return false;
    }

    @Override
    public boolean last() {
        // Continues from the current position when a cursor exists. An empty remainder leaves the
        // cursor unchanged: it returns true when the cursor already stands on the last row.
        if (cursor == null) {
            it = getEntryList().listIterator();
        }
        // Starting fresh on three rows, row ends at 3. After one next(), it advances two more rows
        // and also ends at 3.
        if (it.hasNext()) {
            while (it.hasNext()) {
                cursor = it.next();
                row++;
            }
            return true;
        } else {
            return cursor != null;
        }
    }

    @Override
    public boolean absolute(int row) {
        if (row == 0) {
            this.row = 0;
            this.cursor = null;
            it = null;
            return false;
        }
        // Always restarts from the first row, so the position is absolute whatever the current
        // cursor.
        it = getEntryList().listIterator();
        this.row = 0;
        // Advances up to the requested row. A row past the end stops on the last entry and
        // returns false, with this.row holding the real position. A negative row leaves the cursor
        // unset and returns false.
        for (int rowIndex = 1; rowIndex <= row; rowIndex++) {
            if (it.hasNext()) {
                cursor = it.next();
                this.row++;
            }
        }
        return this.row == row;
    }

    @Override
    public void beforeFirst() {
        // Clearing the cursor makes the next call to next() start a new iterator from the first
        // row.
        row = 0;
        cursor = null;
        it = null;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // Reads from the cursor row. Before any positioning call the cursor is null and this
        // throws NullPointerException.
        return (T) cursor.getObject(columnLabel);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return (T) cursor.getObject(columnIndex);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return cursor.findColumn(columnLabel);
    }

    @Override
    public int getRow(Entry entry) {
        // Unlike getRow(), this is 0-based and gives -1 for a missing entry. Since EntryImpl
        // compares values, duplicate rows all report the index of the first.
        return data.indexOf(entry);
    }

    /**
     * Appends an empty row and returns it so the caller can fill in its columns.
     */
    final EntryImpl createAndAddEntry() throws SQLException {
        EntryImpl e = buildEntry();
        data.add(e);
        return e;
    }

    EntryImpl buildEntry() {
        return new EntryImpl(getMetaData().getColumnCount());
    }

    EntryImpl createAndAddEntry(Entry source) throws SQLException {
        EntryImpl e = new EntryImpl(source);
        data.add(e);
        return e;
    }

    private static ResultMetaDataImpl createMetaData(List<Attribute> attributeList) throws SQLException {
        return new ResultMetaDataImpl(attributeList.toArray(new Attribute[attributeList.size()]));
    }

    @Override
    public ResultMetaData getMetaData() {
        return metaData;
    }

    void add(EntryImpl entry) {
        data.add(entry);
    }

    final void setMetaData(ResultMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The first line lists the column labels, each followed by a space, and "?? " stands in
        // for a label that cannot be read. Each row then follows on its own line.
        for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
            try {
                sb.append(getMetaData().getColumnLabel(column)).append(" ");
            } catch (SQLException ex) {
                sb.append("?? ").append(" ");
            }
        }
        sb.append("\n");
        for (Entry entry : data) {
            sb.append(entry.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    String toDebugString() {
        StringBuilder sb = new StringBuilder();
        for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
            // Needs the metadata to be a ResultMetaDataImpl, otherwise ClassCastException is
            // thrown.
            sb.append(((ResultMetaDataImpl) getMetaData()).toDebugString(column)).append(" ");
        }
        sb.append("\n");
        for (Entry entry : data) {
            sb.append(entry.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    @JsIgnore
    public Entry getFirstEntry(String expression) {
        // Any failure, including a parse error or a missing processor, is rethrown as
        // IllegalArgumentException.
        try {
            List<Entry> l = getEntryList(expression);
            return l.size() > 0 ? l.get(0) : null;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @JsIgnore
    public Entry getFirstEntry() {
        List<Entry> l = getEntryList();
        return l.size() > 0 ? l.get(0) : null;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Only null, String values and JSON structures convert. Any other type throws
        // UnsupportedOperationException.
        Object o = getObject(columnLabel, Object.class);
        if (o == null || o instanceof String) {
            return (String) o;
        }
        if (o instanceof JsonStructure) {
            return o.toString();
        }
        throw new UnsupportedOperationException(o.getClass().getName());
    }

    @Override
    public Integer getInt(String columnLabel) throws SQLException {
        // These getters only cast the stored value. A null column returns null, and a value of
        // another type throws ClassCastException here.
        return getObject(columnLabel, Integer.class);
    }

    @Override
    public Long getLong(String columnLabel) throws SQLException {
        return getObject(columnLabel, Long.class);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getObject(columnLabel, Timestamp.class);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getObject(columnLabel, Date.class);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getObject(columnLabel, byte[].class);
    }

    @Override
    public Boolean getBoolean(String columnLabel) throws SQLException {
        return getObject(columnLabel, Boolean.class);
    }

}
