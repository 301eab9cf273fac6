/*
 * Adapts one JSON-RPC method, held only as a name, to the TableMetaData view by passing each
 * question to the shared JsonSpecMetaData along with that name. Checked SQLExceptions from the
 * delegate are rethrown wrapped in RuntimeException, since these overrides declare no checked
 * exceptions.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.List;

class JsonRpcMetaData implements TableMetaData {

    private final JsonSpecMetaData metaData;
    private final String methodName;

    JsonRpcMetaData(JsonSpecMetaData metaData, String methodName) {
        this.methodName = methodName;
        this.metaData = metaData;
    }

    @Override
    public List<String> getKeys() {
        try {
            return metaData.getKeys(methodName);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean deleteSupported() {
        return metaData.deleteSupported(methodName);
    }

    @Override
    public String getFullyQualifiedName() {
        return methodName;
    }

    @Override
    public String getSimpleName() {
        return methodName;
    }

    @Override
    public boolean hasColumn(String columnName) {
        // Only unqualified column names are accepted. A name whose parse carries a table part is
        // refused before the lookup, which always qualifies against this method's name with a null
        // first part.
        if (ColumnName.parse(columnName).isTableNameSet()) {
            throw new IllegalArgumentException("Invalid column name");
        }
        try {
            return metaData.hasColumn(new TableName(null, getSimpleName()), ColumnName.parse(columnName), true);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getAugment() {
        return null;
    }

    @Override
    public int getColumnType(String columnName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean containsRowStatus() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
