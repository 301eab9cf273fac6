/*
 * Describes the columns of a result set and is exposed to JavaScript as sql.ResultSetMetaData.
 * Columns are reached by a 1-based index or by name. The default methods wrap the checked
 * SQLException in unchecked exceptions, for callers that cannot declare it.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Syntax;

import java.sql.SQLException;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsType;

@JsType(namespace = "sql", name = "ResultSetMetaData")
public interface ResultMetaData {

    public int getColumnCount();

    /**
     * The designated column's normal maximum width, in characters.
     *
     * @param columnIndex
     */
    public int getColumnDisplaySize(int columnIndex);

    public String getSchemaName(int columnIndex) throws SQLException;

    public String getTableName(int columnIndex) throws SQLException;

    /**
     * Get the column name for the indexed column (first column has index 1)
     *
     * @param index
     */
    public String getColumnName(int index);

    public Syntax getSyntax(int columnIndex);

    /**
     * Get the full qualified class name linked to the column.
     */
    public String getColumnClassName(int columnIndex) throws SQLException;

    public int getPrecision(int column) throws SQLException;

    public String getColumnLabel(int index) throws SQLException;

    /**
     * JavaScript cannot overload methods by parameter type, so the name-based getSyntax is
     * exported under its own name.
     */
    @JsMethod(name = "getSyntaxFromName")
    public Syntax getSyntax(String columnName) throws SQLException;

    /**
     * An unknown or unreadable column comes back as IllegalArgumentException, with the
     * SQLException as its cause.
     */
    public default Syntax getUCSyntax(String columnName) throws IllegalArgumentException {
        try {

            return getSyntax(columnName);
        } catch (SQLException e) {

            throw new IllegalArgumentException(e);
        }
    }

    public boolean hasColumnName(final String columnName);

    public boolean isWritable(String columnName) throws SQLException;

    /**
     * Same as isWritable, but an SQLException is rethrown as RuntimeException.
     */
    public default boolean isUCWritable(String columnName) {
        try {

            return isWritable(columnName);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public ASN1Class getDefaultValue(String columnName) throws SQLException;

    /**
     *
     * @param columnIndex Indexing starts at 1
     */
    public int getColumnType(int columnIndex);

    /**
     * Maps a column name to its 1-based index, the form that setValue and the other index-based
     * accessors expect.
     */
    public int getColumnIndex(String columnName) throws SQLException;

    public String getColumnTypeName(int columnIndex);
}
