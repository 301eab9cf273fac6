/*
 * Provides a base for the metadata sources used when an SQL statement is checked and answered,
 * with one hook per step. The steps cover resolving table names, listing columns for a star select
 * or a join, filling request maps, and turning literal values into Java types. Most hooks either
 * do nothing or throw SQLFeatureNotSupportedException or UnsupportedOperationException, so
 * subclasses override only the steps their source supports. addAttributesFromNaturalJoin is the
 * only abstract step, and star-select expansion and literal conversion carry shared logic.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonValue;

abstract class MetaData {

    ObjectName resolveTableName(SimpleNode tableOrQueryName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    void checkAndInitColumns(SelectStmt selectStmt, ObjectName objectName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    boolean hasColumn(TableName tableName, ColumnName columnName, boolean isQualified) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Expands SELECT * by collecting leaf columns from the FROM table, then from each unqualified
     * join's table, then from each conditional join's table, in that order. The collecting step,
     * addAllLeafObjects, does nothing here, so the list stays empty unless a subclass fills it.
     */
    List<Attribute> getAttributesFromStarRequest(SelectStmt selectStmt) throws SQLException {
        List<Attribute> l = new ArrayList<>();
        addAllLeafObjects(selectStmt, selectStmt.getFrom().getObjectName(), l);
        for (SQLunqualified_join jNode : selectStmt.getUnqualifiedJoins()) {
            // The join node's parent is cast to a joined table to look up the table name the
            // statement registered for it.
            TableName cjName = selectStmt.getName((SQLjoined_table) jNode.jjtGetParent());
            addAllLeafObjects(selectStmt, cjName.getObjectName(), l);
        }
        for (TableName tn : selectStmt.getConditionalJoinNames()) {
            addAllLeafObjects(selectStmt, tn.getObjectName(), l);
        }
        return l;
    }

    void loadRequiredMib(SelectStmt selectStmt) throws SQLException {
    }

    /**
     * By default the name is returned unchanged and the fully qualified name is ignored.
     */
    ObjectName checkAndSetupObjectName(ObjectName objectName, String fullyQualifiedName) throws SQLSyntaxErrorException {
        return objectName;
    }

    abstract void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName tableName, List<Attribute> attributes) throws SQLException;

    void checkConditionalJoin(SelectStmt selectStmt, String tableName, SQLsearch_condition onCondition) throws SQLException {
    }

    NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, String fullyQualifiedObjectName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    Collection<String> getMethods() {
        // Returns the shared immutable empty list, typed as Collection<String> through an
        // unchecked conversion, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    List<String> getKeys(String methodName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    List<Attribute> getForDerivedTable(SelectStmt selectStmt) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    Mib getMib() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void addAllLeafObjects(SelectStmt selectStmt, ObjectName on, List<Attribute> l) throws SQLException {
    }

    void addAttributes(TableName tableName, List<Attribute> attrList) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    void addAugmentedAttributes(TableName cjName, List<Attribute> al) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Collection<? extends ObjectName> getAllChilds(ObjectName objectName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void add2AttributeListIfChild(TableName tableName, ColumnName columnName, Set<ObjectName> attributeList) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empty checks such as this one accept any input unless a subclass overrides them.
     */
    void checkDelete(ObjectName tableName) throws SQLException {
    }

    void addAttributes2Map(TableName n, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void addNaturalJoinAttributes2Map(TableName tableName, TableName baseName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void createExpressionStatement(TableName cjName, StringBuilder augment, SelectStmt selectStmt) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Set<ObjectName> getAttributeList(TableName tableName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Column.TypeResult getTypeResult(String columnIdentifier, Column column) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void setupVariable(Column.Variable variable, ObjectName name) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void load(String... namespace) throws SQLException {
    }

    /**
     * Turns a parsed literal into a Java value. False and true become Boolean, integers become the
     * smallest of Integer, Long or BigDecimal that holds them, character strings become String,
     * and arrays become typed arrays. Any other node raises SQLFeatureNotSupportedException naming
     * the node class. The namespace and column arguments are not read here.
     */
    Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String columnName) throws SQLException {
        Object value;
        // The literal itself is the first child of the asn1 value node.
        SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
        if (asn1Value instanceof SQLfalse_para) {
            value = Boolean.FALSE;
        } else if (asn1Value instanceof SQLtrue_para) {
            value = Boolean.TRUE;
        } else if (asn1Value instanceof SQLinteger) {
            final BigDecimal parsedNumber = new BigDecimal(asn1Value.jjtGetValue().toString());
            // Ranges are tested on the BigDecimal so values beyond Long limits are never
            // truncated. For example, 42 yields Integer 42, 3000000000 yields a Long, and
            // 10000000000000000000 stays a BigDecimal.
            if (parsedNumber.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                    && parsedNumber.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
                if (parsedNumber.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
                        && parsedNumber.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0) {
                    value = parsedNumber.intValue();
                } else {
                    value = parsedNumber.longValue();
                }
            } else {
                value = parsedNumber;
            }
        } else if (asn1Value instanceof SQLCharString) {
            value = asn1Value.jjtGetValue().toString();
        } else if (asn1Value instanceof SQLarrayValue) {
            SQLarrayValue arrayValue = (SQLarrayValue) asn1Value;
            List<Object> l = new ArrayList<>();
            if (arrayValue.children != null) {
                for (Node child : arrayValue.children) {
                    SQLasn1Value childAsn1Value = (SQLasn1Value) child;
                    // Each element goes through this same conversion with null namespace and
                    // column.
                    l.add(checkAndConvert2SQLType(childAsn1Value, null, null));
                }
                if (!l.isEmpty()) {
                    // The first element decides the array type, so String and Integer arrays are
                    // supported; a Long or other first element, or a later element of another
                    // type, raises SQLFeatureNotSupportedException.
                    try {
                        if (l.get(0) instanceof String) {
                            value = l.toArray(new String[0]);
                        } else if (l.get(0) instanceof Integer) {
                            value = l.toArray(new Integer[0]);
                        } else {
                            throw new SQLFeatureNotSupportedException();
                        }
                    } catch (ArrayStoreException ex) {
                        throw new SQLFeatureNotSupportedException(ex);
                    }
                } else {
                    // An empty array literal gives an empty Object[], since there is no first
                    // element to choose a type from.
                    value = l.toArray();
                }
            } else {
                // An array node with no children list at all gives null instead of an empty array.
                value = null;
            }
        } else {
            // The message names the node's class, or "null" when the child is missing.
            throw new SQLFeatureNotSupportedException(asn1Value == null ? "null" : asn1Value.getClass().getSimpleName());
        }
        return value;
    }

    void checkInsert(String fullyQualifiedTableName, List<String> columnList) throws SQLException {
    }

    void checkTableAttribute(ObjectName tableName) throws SQLException {
    }
}
