package hmi.network.sql_lite;

import java.util.Objects;

/**
 * Column name with an optional table qualifier; getName() joins them as "table.column".
 */
class ColumnName {

    private final String name;
    private String tableName;

    /**
     * Only the first dot splits the text, so "a.b.c" gives table "a" and column "b.c".
     */
    static ColumnName parse(String aliasOrColumnName) {
        if (aliasOrColumnName.contains(".")) {
            int sepIndex = aliasOrColumnName.indexOf(".");
            // The part before the dot is the table and the part after it the column.
            return new ColumnName(aliasOrColumnName.substring(sepIndex + 1), aliasOrColumnName.substring(0, sepIndex));
        } else {
            return new ColumnName(aliasOrColumnName, null);

        }

    }

    /**
     * The column name must be non-empty; a table name may be null but not empty.
     */
    ColumnName(String columnName, String tableName) {
        if (columnName == null || columnName.isEmpty()) {
            throw new IllegalArgumentException("Column name must not null");
        } else if (tableName != null && tableName.isEmpty()) {
            throw new IllegalArgumentException("TableName is empty");
        }
        this.name = columnName;
        setTableName(tableName);
    }

    /**
     * Skips the checks of the other constructor.
     */
    ColumnName(NIdentifier nidentifier) {
        this.tableName = nidentifier.getNamespace();
        this.name = nidentifier.getName();

    }

    String getColumnName() {
        return name;
    }

    String getTableName() {
        return tableName;
    }

    String getName() {
        return tableName == null ? name : tableName + "." + name;
    }

    final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return getName();
    }

    boolean isTableNameSet() {
        return tableName != null;
    }

    /**
     * Compares the joined names, so column "a.b" with no table equals column "b" in table "a"; the
     * hash is taken from the joined name too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ColumnName) {
            return getName().equals(((ColumnName) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + Objects.hashCode(getName());
        return hash;
    }

}
