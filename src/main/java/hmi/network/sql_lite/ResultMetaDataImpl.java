/*
 * Keeps the metadata of a result's columns as an ordered list of ColInfo entries and answers
 * lookups by 1-based column index or by label. Each entry is built from an Attribute or passed in
 * ready-made. A stored name may carry a table prefix such as "t.a". Label lookups accept the name
 * with or without that prefix, while hasExactColumnName needs the full stored string. When a
 * column has no Syntax, one is derived from its SQL type, and that result sets the display size
 * and the Java class name. setTableAlias changes the stored prefixes in place, so every later
 * lookup sees the new table name.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Integer32;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class ResultMetaDataImpl implements ResultMetaData {

    /**
     * Position i in this list is column i + 1 in every int-indexed method; an index outside
     * 1..size makes List.get throw IndexOutOfBoundsException.
     */
    private final List<ColInfo> colList = new ArrayList<>();

    /**
     * Unlike hasColumnName, no prefix is stripped here, so a stored "t.a" does not match the label
     * "a".
     */
    boolean hasExactColumnName(String columnLabel) throws SQLException {
        for (ColInfo column : colList) {
            if (column.hasExactName(columnLabel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Columns are compared pairwise in list order, so two results holding the same columns in
        // a different order are not equal.
        if (obj instanceof ResultMetaDataImpl) {
            ResultMetaDataImpl compareObj = (ResultMetaDataImpl)obj;
            if (colList.size() != compareObj.colList.size()) {
                return false;
            }
            for (int i = 0; i < colList.size(); i++) {
                if (!colList.get(i).equals(compareObj.colList.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // List.hashCode depends on element order and element hashes, which keeps it consistent
        // with the ordered equals above.
        hash = 79 * hash + Objects.hashCode(this.colList);
        return hash;
    }

    /**
     * Drops everything up to the first dot and puts the alias in front. For alias "x", "t.a"
     * becomes "x.a" and "a" also becomes "x.a", because indexOf gives -1 and substring starts at
     * 0. "s.t.a" becomes "x.t.a". The ColInfo objects are stored by reference, so they are changed
     * wherever else they are held.
     */
    void setTableAlias(String alias) {
        for (ColInfo colInfo : colList) {
            colInfo.name = alias + "." + colInfo.name.substring(colInfo.name.indexOf(".") + 1, colInfo.name.length());
        }
    }

    /**
     * Metadata of one column; name is either "column" or "table.column", and every name-based
     * helper splits it at the first dot.
     */
    static class ColInfo {

        Syntax syntax;
        boolean writeable;
        ASN1Class defaultValue;
        int sqlType;
        String name;
        private String schemaName = "";

        ColInfo(final Attribute attribute) throws SQLException {
            this.syntax = attribute.getSyntax();
            this.writeable = attribute.isWritable();
            this.defaultValue = attribute.getDefaultValue();
            this.sqlType = attribute.getType();
            // A non-empty alias takes precedence over the attribute name. If both are empty, the
            // column cannot be addressed, so construction fails with
            // SQLFeatureNotSupportedException.
            this.name = attribute.getAlias().isEmpty() ? attribute.getName() : attribute.getAlias();
            if (this.name.isEmpty()) {
                throw new SQLFeatureNotSupportedException();
            }
            this.schemaName = attribute.getNamespace();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ColInfo) {
                ColInfo compareObj = (ColInfo) obj;
                // All six fields take part, matching hashCode below; Objects.deepEquals treats two
                // nulls as equal, so columns without a syntax or default value can still compare
                // equal.
                return (
                        Objects.deepEquals(schemaName, compareObj.schemaName) && 
                        Objects.deepEquals(name, compareObj.name) && 
                        sqlType == compareObj.sqlType && 
                        Objects.deepEquals(defaultValue, compareObj.defaultValue) &&
                        writeable == compareObj.writeable &&
                        Objects.deepEquals(syntax, compareObj.syntax)
                        );
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 97 * hash + Objects.hashCode(this.syntax);
            hash = 97 * hash + (this.writeable ? 1 : 0);
            hash = 97 * hash + Objects.hashCode(this.defaultValue);
            hash = 97 * hash + this.sqlType;
            hash = 97 * hash + Objects.hashCode(this.name);
            hash = 97 * hash + Objects.hashCode(this.schemaName);
            return hash;
        }

        @Override
        public String toString() {
            return name;
        }
        
        /**
         * Numeric and JSON pseudo-number syntaxes give 5. An octet string with a fixed size gives
         * its maximum, so a fixed size of 6 yields 6. Everything else gives 10, including a
         * variable-size string and a column with no resolvable syntax.
         */
        private int getColumnDisplaySize() {
            final Syntax resolvedSyntax = getSyntax();
            if (resolvedSyntax != null) {
                if (resolvedSyntax.isEncodedAsNumber() || resolvedSyntax.isEncodedAsJsonPseudoNumber()) {
                    return 5;
                }
                if (resolvedSyntax.isEncodedAsOctetString()) {
                    final Ranges range = getSyntax().getSize();
                    if (range != null && range.hasFixedSize()) {
                        final long max = range.getMax();
                        return (int) max;
                    }
                }
            }
            return 10;
        }

        /**
         * When no syntax was supplied, one is derived from sqlType. This may still be null, for
         * example for BOOLEAN, so callers must check the result.
         */
        private Syntax getSyntax() {
            return syntax != null ? syntax : getSyntaxFromColumnType();
        }
        
        private boolean isWritable() {
            return writeable;
        }
        
        private ASN1Class getDefaultValue() {
            return defaultValue;
        }

        /*
        if this.columName is tablename.columnname and 
        the given colLabel not containing a table name
        then only columnname is checked.
        
        if this.columName only columnname and 
        the given colLabel containing a table name
        then only columnname is checked.
        
        else fully comparison (equals)
        */
        private boolean hasName(String columnLabel) {
            if (columnLabel.contains(".")) {
                if (name.contains(".")) {
                    return name.equals(columnLabel);
                } else {
                    // A label "x.a" checked against the stored name "a" compares "a" with "a" and
                    // matches whatever the label's prefix is; the label "s.t.a" compares "t.a".
                    return columnLabel.substring(columnLabel.indexOf(".")+1).equals(name);
                }
            } else {
                if (name.contains(".")) {
                    return name.substring(name.indexOf(".")+1).equals(columnLabel);
                } else {
                    return name.equals(columnLabel);
                }
            }
        }
        
        private boolean hasExactName(String columnLabel) throws SQLException { 
            return name.equals(columnLabel);
        }
        
        private int getType() {
            return sqlType;
        }

        /**
         * Gives the part after the first dot, so "t.a" yields "a"; getColumnLabel below returns
         * the same value.
         */
        String getColumnName() {
            return name.contains(".") ? name.substring(name.indexOf(".") + 1) : name;
        }

        private String getColumnLabel() {
            return name.contains(".") ? name.substring(name.indexOf(".") + 1) : name;
        }

        private String getSchemaName() {
            return schemaName;
        }

        /**
         * Gives the part before the first dot, or "" when the name has no table prefix.
         */
        private String getTableName() {
            return name.contains(".") ? name.substring(0, name.indexOf(".")) : "";
        }

        private String toDebugString() {
            return name + "(" + sqlType + "," + (syntax == null ? "null" : syntax.getName()) + ")";
        }

        /**
         * Only NUMERIC, INTEGER, VARCHAR and ARRAY have a fallback syntax; any other type leaves
         * the column without one.
         */
        private Syntax getSyntaxFromColumnType() {
            switch (sqlType) {
                case Types.NUMERIC:
                    return Syntax.create(Counter64.class);
                case Types.INTEGER:
                    return Syntax.create(Integer32.class);
                case Types.VARCHAR:
                    return JsonSpecMetaData.getOctetStringSyntax();
                case Types.ARRAY:
                    return JsonSpecMetaData.getArraySyntax();
                default:
                    return null;
            }
        }
    }

    /**
     * The given ColInfo objects are kept in argument order, which fixes their column numbers.
     */
    ResultMetaDataImpl(final ColInfo... colInfo) {
        for (ColInfo c : colInfo) {
            add(c);
        }
    }

    ResultMetaDataImpl(final Attribute... attributeList) throws SQLException {
        for (Attribute attribute : attributeList) {
            final ColInfo colInfo = new ColInfo(attribute);
            colInfo.sqlType = attribute.getType();
            add(colInfo);
        }
    }

    final void add(final ColInfo colInfo) {
        colList.add(colInfo);
    }
    
    @Override
    public int getColumnCount() {
        return colList.size();
    }

    @Override
    public int getColumnDisplaySize(int column) {
        return colList.get(column - 1).getColumnDisplaySize();
    }

    @Override
    public Syntax getSyntax(String columnName) throws SQLException {
        // Name lookups go through getColumnIndex and therefore throw SQLException when nothing
        // matches. The first match wins, so the bare label "a" resolves to the earlier of the
        // columns "t.a" and "u.a".
        return colList.get(getColumnIndex(columnName) - 1).getSyntax();
    }
    
    @Override
    public Syntax getSyntax(int column) {
        return colList.get(column - 1).getSyntax();
    }
    
    /**
     * The syntax is tried first, including one derived from the SQL type, so a NUMERIC column
     * without a syntax is mapped through the Counter64 syntax. Only when no syntax resolves does a
     * BOOLEAN type give Boolean; any other type throws SQLFeatureNotSupportedException.
     */
    @Override
    public String getColumnClassName(int column) throws SQLException {
        final ColInfo colInfo = colList.get(column - 1);
        final Syntax syntax = colInfo.getSyntax();
        if (syntax != null) {
            return getColumnClassName(syntax);
        }
        final int sqlType = colInfo.getType();
        if (sqlType == Types.BOOLEAN) {
            return Boolean.class.getName();
        }
        throw new SQLFeatureNotSupportedException();
    }

    private static String getColumnClassName(final Syntax syntax) throws SQLException {
        // The Java class follows the SQL type that SQLUtils derives from the syntax, not the
        // column's stored sqlType.
        switch (SQLUtils.getSQLType(syntax)) {
            case Types.BIGINT:
                return Long.class.getName();
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.VARCHAR:
            case Types.CHAR:
                return String.class.getName();
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.NUMERIC:
                return BigDecimal.class.getName();
            case Types.VARBINARY:
                return Byte[].class.getName();
            default:
                throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return 0;
    }

    private static int getPrecision(final Syntax syntax) {
        switch (SQLUtils.getSQLType(syntax)) {
            case Types.BOOLEAN:
                return 0;
            default:
                return 255;
        }
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        return colList.get(columnIndex - 1).getColumnName();
    }
    
    @Override
    public String getColumnLabel(int columnIndex) throws SQLException {
        return colList.get(columnIndex - 1).getColumnLabel();
    }
    
    /**
     * getColumnSimpleName drops the table prefix, while getExtendedName returns the full stored
     * name through ColInfo.toString.
     */
    String getColumnSimpleName(int columnIndex) {
        return colList.get(columnIndex - 1).getColumnName();
    }

    String getExtendedName(int columnIndex) {
        return colList.get(columnIndex - 1).toString();
    }

    String toDebugString(int columnIndex) {
        return colList.get(columnIndex - 1).toDebugString();
    }

    /**
     * The first column whose name matches wins; the result is 1-based and feeds the index-based
     * getters.
     */
    int getColumnIndex(ColumnName name) throws SQLException {
        for (int i = 0; i < colList.size(); i++) {
            final ColInfo col = colList.get(i);
            if (col.hasName(name.getName())) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found <" + name + ">");
    }

    @Override
    public int getColumnIndex(String columnLabel) throws SQLException {
        for (int i = 0; i < colList.size(); i++) {
            if (colList.get(i).hasName(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found <" + columnLabel + ">");
    }
    
    @Override
    public boolean hasColumnName(String columnLabel) {
        for (ColInfo column : colList) {
            if (column.hasName(columnLabel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the plain text of the ColumnName and applies the same prefix-tolerant matching as the
     * String overload.
     */
    boolean hasColumnName(ColumnName columnLabel) {
        for (ColInfo column : colList) {
            if (column.hasName(columnLabel.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isWritable(String columnName) throws SQLException {
        // Throws SQLException when the name matches no column, rather than returning a default.
        return colList.get(getColumnIndex(columnName) - 1).isWritable();
    }
    
    @Override
    public ASN1Class getDefaultValue(String columnName) throws SQLException {
        return colList.get(getColumnIndex(columnName) - 1).getDefaultValue();
    }

    @Override
    public int getColumnType(int column) {
        return colList.get(column - 1).getType();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return colList.get(column - 1).getSchemaName();
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return colList.get(column - 1).getTableName();
    }

    @Override
    public String getColumnTypeName(int column) {
        // The name comes from the stored sqlType only, so a syntax derived for the column does not
        // change it.
        return convertToTypeName(colList.get(column - 1).getType());
    }

    private static String convertToTypeName(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                // BIGINT is reported as "LONG", not under its JDBC name.
                return "LONG";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.CHAR:
                return "CHAR";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.SQLXML:
                return "SQLXML";
            case Types.OTHER:
                return "OTHER";
            default:
                // An unmapped type yields a descriptive text that includes the numeric code, not
                // an exception, so callers get a string for every column.
                return "undefined for sql type: " + sqlType;
        }
    }
}
