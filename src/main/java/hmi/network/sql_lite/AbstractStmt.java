/*
 * Holds a target table name and rows of column values for a DML statement. Each row is a map from
 * bare column name to Value, and the accessors here read and change only the map at index 0 of the
 * list. Subclasses fill the list one map at a time through setValues or all at once through
 * setValueList. getValues, removeValue and setValues assume that at least one map exists.
 */
package hmi.network.sql_lite;

import hmi.network.mib.ObjectName;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class AbstractStmt implements DMLStmt {

    /**
     * Column name paired with a value that has passed SQLUtils.checkSQLType; two Values are equal
     * when both their names and their values are equal.
     */
    public static class Value {

        private final ColumnName name;
        private final Object value;

        Value(ColumnName name, Object value) throws SQLException {
            this.name = name;
            SQLUtils.checkSQLType(value);
            this.value = value;
        }

        public Value(String name, Object value) throws SQLException {
            this.name = ColumnName.parse(name);
            SQLUtils.checkSQLType(value);
            this.value = value;
        }

        public String getName() {
            return name.getColumnName();
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Value) {
                Value compare = (Value) obj;
                return (name.equals(compare.name) && value.equals(compare.value));
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 11 * hash + Objects.hashCode(this.name);
            hash = 11 * hash + Objects.hashCode(this.value);
            return hash;
        }

    }

    /**
     * Maps are keyed by column name without table, so a second Value for the same column replaces
     * the first.
     */
    private List<HashMap<String, Value>> valueList = new ArrayList<>();
    private final ObjectName tableName;

    AbstractStmt(String tableName) {
        this.tableName = new ObjectName(tableName);
    }

    final void setValueList(List<HashMap<String, AbstractStmt.Value>> valueList) {
        this.valueList = valueList;
    }

    final List<HashMap<String, AbstractStmt.Value>> getValueList() {
        return valueList;
    }

    /**
     * Adds a new map, then writes into the map at index 0; when a column repeats, the later value
     * wins.
     */
    final void setValues(Value... values) {
        valueList.add(new LinkedHashMap<>());
        HashMap<String, AbstractStmt.Value> valueMap = getFirstValueMap();
        for (Value value : values) {

            valueMap.put(value.getName(), value);
        }
    }

    boolean removeValue(Value value) {
        // Map.remove(key, value) removes the entry only when the stored Value equals the given
        // one, e.g. ("c", 1) does not remove ("c", 2).
        return getFirstValueMap().remove(value.getName(), value);
    }

    private HashMap<String, Value> getFirstValueMap() {
        return valueList.get(0);
    }

    public Value[] getValues() {
        return getFirstValueMap().values().toArray(new AbstractStmt.Value[getFirstValueMap().values().size()]);
    }

    String getFullyQualifiedTableName() {
        return tableName.getFullyQualifiedName();
    }

    public ObjectName getTableName() {
        return tableName;
    }

}
