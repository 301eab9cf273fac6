/*
 * Parses an identifier node into a table name, a column name and an optional JsonPath. getResult
 * applies the path to a value, and toString joins the name and the path with "->".
 */
package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * Represents the combination of the tablename, attribute name and the JSON
 * Path.
 */
class JsonIdentifier {

    String columnName, tableName;
    private JsonPath path;

    JsonIdentifier(SimpleNode refNode) throws SQLException {
        if (refNode instanceof SQLregular_identifier || refNode instanceof SQLdelimited_identifier) {
            if (refNode.jjtGetValue() != null) {
                // The node value is read as a two-element array, with the table at index 0 and the
                // column at index 1.
                String[] s = (String[]) refNode.jjtGetValue();
                this.tableName = s[0];
                this.columnName = s[1];

            }
            if (refNode.jjtGetNumChildren() == 1) { // json path 
                path = new JsonPath((SQLjsonPath) refNode.jjtGetChild(0));
            }
        } else {
            throw new SQLException();
        }

    }

    /**
     * Path-only identifier: getName() returns null, getColName() throws
     * IllegalArgumentException and toString() shows the path only.
     */
    JsonIdentifier(SQLjsonPath jsonPath) throws SQLException {
        this.path = new JsonPath(jsonPath);
    }

    /**
     * Leaves every field null, so getName returns null and getResult returns its input.
     */
    JsonIdentifier() {
    }

    String getName() {
        return tableName == null ? columnName : tableName + "." + columnName;
    }

    ColumnName getColName() {
        return new ColumnName(columnName, tableName);
    }

    Object getResult(Object result) throws SQLException {
        // With no path, the value is returned unchanged.
        return path == null ? result : path.getResult(result);
    }

    @Override
    public String toString() {
        // E.g. "t.c->a (JsonObject)=>b (Text)".
        StringBuilder sb = new StringBuilder(getName() == null ? "" : getName());
        if (path != null) {
            sb.append("->").append(path);
        }
        return sb.toString();
    }

}
