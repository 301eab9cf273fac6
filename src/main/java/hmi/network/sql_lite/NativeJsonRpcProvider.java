/*
 * Turns a JSON-RPC result into a one-row, one-column result set named "result" when the value is a
 * number; any other JSON type, or null, raises SQLFeatureNotSupportedException.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;

import javax.json.JsonNumber;
import javax.json.JsonValue;

class NativeJsonRpcProvider extends MetaData
{

    @Override
    public NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, final String methodName) throws SQLException
    {
        final NavigableResultSetImpl resultSet = new NavigableResultSetImpl(Arrays.asList(new Attribute("result")));
        // A null value fails this test too, so it reaches the exception, whose message then reads
        // "null".
        if (resultJsonValue instanceof JsonNumber)
        {
            // numberValue() keeps the number whole: an Integer where it fits, else a Long or BigDecimal.
            resultSet.createAndAddEntry().setValue("result", ((JsonNumber) resultJsonValue).numberValue());
            return resultSet;
        } else
            throw new SQLFeatureNotSupportedException("ResultSet for type: " + (resultJsonValue != null ? resultJsonValue.getValueType() : "null"));
    }

    /**
     * Adds no attributes, so the passed list is left unchanged.
     */
    @Override
    void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName tableName, List<Attribute> attributeList) throws SQLException
    {
    }
}
