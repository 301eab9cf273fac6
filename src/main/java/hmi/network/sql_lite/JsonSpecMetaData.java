/*
 * Turns a JSON-RPC specification into SQL metadata, so that RPC methods can be queried as tables
 * and their JSON replies loaded as result-set rows. The constructor parses the spec once into
 * three lookups (types, groups and methods), and every later query goes back to those lookups.
 * Column lists are rebuilt on each request by flattening a method's result type through named and
 * inline types into leaf attributes. Each rebuild tells the registered listeners about every
 * scalar or enum column it creates. buildResultSet then uses the same type walk to map reply
 * values onto those columns.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Asn1Array;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.JSONInteger64;
import hmi.network.base.asn1.JSONUnsignedInteger32;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibEnum;
import hmi.network.mib.MibException;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

class JsonSpecMetaData extends MetaData {

    /**
     * Name of the result element that holds a method's key; getKeys, getAllKeys and isPartOfKey
     * only look for keys when the first result element has this name.
     */
    private static final String KEY_IDENTIFIER = "key";
    /**
     * Name of the result element that holds a method's value; isStructType looks at the class of
     * this element's type.
     */
    private static final String VALUE_IDENTIFIER = "val";
    /**
     * Method name, with each dot stored as a backslash followed by an underscore, mapped to every
     * overload with that name, in the order the spec lists them. Most lookups use the overload
     * with an empty "params" array, or else the first one.
     */
    private final Map<String, List<JsonObject>> methods = new HashMap<>();
    /**
     * Group definitions keyed by "group-name"; this class stores them but does not read them
     * again.
     */
    private final SortedMap<String, JsonObject> groups = new TreeMap<>();
    /**
     * Type definitions keyed by "type-name". Named types are resolved here, so a type name with no
     * entry makes the lookups below fail.
     */
    private final SortedMap<String, JsonObject> types = new TreeMap<>();
    /**
     * Listeners notified each time a scalar or enum column is derived; see
     * fireMetaDataChangedEvent.
     */
    private final List<JsonSpecMetaDataChangedListener> metaDataChangedListeners = new ArrayList<>();

    /**
     * Parses the spec at once. Malformed JSON surfaces here as an SQLException, and an empty
     * string leaves the metadata empty.
     */
    JsonSpecMetaData(String jsonData) throws SQLException {
        setJsonSpec(jsonData);
    }

    @Override
    void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName tableName, List<Attribute> attributeList) throws SQLException {

    }

    @Override
    ObjectName resolveTableName(SimpleNode tableOrQueryName) throws SQLException {

        // Stays null when the node has no table_name child or no identifier, which makes the
        // method return null.
        TableName tn = null;
        SQLtable_name tableNameNode = SQLUtils.getDirectChild(tableOrQueryName, SQLtable_name.class);
        if (tableNameNode != null) {
            NIdentifier s = SQLUtils.getNIdentifier(tableNameNode);
            if (s != null) {
                tn = new TableName(s.getNamespace(), s.getName());
                tableNameNode = SQLUtils.getDirectChild(tableOrQueryName, SQLtable_name.class);
                // A table_name node with more than one child is rejected rather than resolved.
                if (tableNameNode.children.length > 1) {
                    throw new SQLFeatureNotSupportedException();
                }
            }
        }
        return tn == null ? null : tn.getObjectName();
    }

    /**
     * @return true if column is part of table
     */
    @Override
    boolean hasColumn(TableName tableName, ColumnName columnName, boolean ignoreColumnTableName) throws SQLException {
        // Unless told to ignore it, a qualified column matches only when its qualifier equals the
        // table's identifier, which is the alias if one is set and the name otherwise.
        if (!ignoreColumnTableName && !tableName.getIdentifier().equals(columnName.getTableName())) {
            return false;
        }

        // Columns are matched by name against the freshly derived column list of the method named
        // by the table.
        return getColumnsForMethod(tableName.getName()).stream()
                .anyMatch((t) -> (t.getColumnName().equals(columnName.getColumnName())));
    }

    @Override
    void checkAndInitColumns(SelectStmt select, ObjectName objectName) throws SQLException {
        String methodName = objectName.getName();
        // A star request takes its columns later, from addAllLeafObjects, so there is nothing to
        // resolve here.
        if (select.isStarRequest()) {
            // nothing to do
        } else {
            for (final Column column : select.getColumns()) {
                for (final Column.Variable variable : column.getVariableList()) {
                    setupVariable(select, variable, methodName);
                }
            }
        }
    }

    @Override
    Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String columnName) throws SQLException {
        // A wildcard is passed through as its raw text; every other value goes through the normal
        // conversion in the superclass.
        SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
        if (asn1Value instanceof SQLwildcard) {
            return asn1Value.jjtGetValue().toString();
        } else {
            return super.checkAndConvert2SQLType(asn1Node, namespace, columnName);
        }
    }

    @Override
    Column.TypeResult getTypeResult(String identifier, Column column) throws SQLException {
        // Only a column built from exactly one variable gets a concrete SQL type, found by name in
        // that variable's table. Expressions over several variables, or names not found, report
        // Types.OTHER.
        if (column.getVariableList().size() == 1) {
            final Column.Variable v = column.getVariableList().get(0);
            for (final ResultMetaDataImpl.ColInfo ci : getColumnsForMethod(v.getTableName())) {
                if (column.getColumnName().equals(ci.getColumnName())) {
                    return new Column.TypeResult(ci.sqlType);
                }
            }
        }
        return new Column.TypeResult(Types.OTHER);
    }

    private void setupVariable(SelectStmt select, Column.Variable variable, String methodName) throws SQLException {

        // Without a FROM clause the variables are left as they are.
        if (select.getFrom() != null) {
            // The found flag is threaded through FROM and then each join in order, so a second
            // table that also has the column raises the ambiguity error.
            boolean found = setupVariable(select.getFrom(), variable, false);
            for (final TableName j : select.getJoins()) {
                found = setupVariable(j, variable, found);
            }
            // No table supplied the column, so the query names an unknown column.
            if (!found) {
                throw new SQLSyntaxErrorException(variable.getName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
            }
        }
    }

    private boolean setupVariable(TableName tableName, Column.Variable variable, boolean found) throws SQLException {

        // Only tables whose method has a parameterless overload can supply columns. An aliased
        // table is skipped for variables that carry no qualifier.
        JsonObject methodJson = getMethodWithoutParams(tableName.getName());
        if (methodJson == null || (tableName.isAliasSet() && (variable.getTableName() == null))) {
            return false;
        } else {
            for (final ResultMetaDataImpl.ColInfo ci : getColumnsForMethod(tableName.getName())) {
                // check also for table ref
                if (referenceTable(tableName, variable)) {
                    if (ci.getColumnName().equals(variable.getName())) {
                        // A second table it may come from, with the same column name, makes the
                        // reference ambiguous.
                        if (found) {
                            throw new SQLSyntaxErrorException("Column is ambigous: " + variable.getName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
                        }
                        // Binds an unqualified variable to the table it was found in, so that
                        // getTypeResult and later stages can look it up.
                        if (variable.getTableName() == null) {
                            variable.setTableName(tableName.getName());
                        }
                        // The variable takes the column's syntax, which later drives how values
                        // are parsed and shown.
                        variable.syntax = ci.syntax;
                        found = true;
                    }
                }
            }
            return found;
        }

    }

    /**
     * An unqualified column may come from any table; a qualified one only from the table with that
     * alias or, without an alias, that name.
     */
    private static boolean referenceTable(TableName tableName, Column.Variable variable) {
        return variable.getTableName() == null || tableName.getIdentifier().equals(variable.getTableName());
    }

    private JsonArray getElementsFromMethod(String methodName) throws SQLException {
        // Takes the elements of the first result of the parameterless overload; this throws if the
        // method is unknown or has no such overload.
        return getElementsFromMethod(getFirstResultObjectFromMethodWithoutParams(methodName));
    }

    private JsonArray getElementsFromMethod(JsonObject result) throws SQLException {
        // The result type may be an inline object carrying its own elements, or the name of an
        // entry in types. Any other JSON kind is unsupported.
        final JsonValue typeResult = result.get("type");
        if (typeResult instanceof JsonObject) {
            return getElementsFromType((JsonObject) typeResult);
        }
        if (typeResult instanceof JsonString) {
            return getElementsFromType(((JsonString) typeResult).getString());
        }
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Returns null when the named type is declared without "elements", for example a scalar.
     * Callers use that null to tell scalars from structured types.
     */
    private JsonArray getElementsFromType(String typeName) {
        return types.get(typeName).getJsonArray("elements");
    }

    /**
     * The type object must have a "json-encoding-type" member, or the JSON library throws.
     */
    private String getJsonEncodingTypeFromTypeName(String typeName) {
        return types.get(typeName).getString("json-encoding-type");
    }

    /**
     * Finds the type of the parameter element named paramName and returns its JSON encoding type,
     * or null if no parameter type has such an element.
     */
    String resolveJsonEncodingType(String methodName, String paramName) throws SQLException {
        // Only the first overload's parameters are searched.
        final JsonObject setMethod = getMethod(methodName).get(0);
        final JsonArray setMethodParams = setMethod.getJsonArray("params");
        for (int i = 0; i < setMethodParams.size(); i++) {
            final JsonObject jv = setMethodParams.getJsonObject(i);
            final String type = jv.getJsonString("type").getString();
            // Scalar parameter types have no elements and are skipped.
            final JsonArray typeElements = getElementsFromType(type);

            if (typeElements != null) {
                for (int j = 0; j < typeElements.size(); j++) {
                    JsonObject typeElement = (JsonObject) typeElements.get(j);
                    // Matching uses the plain "name", not the semantic name, and the first
                    // parameter type containing the name wins.
                    if (typeElement.getJsonString("name").getString().equals(paramName)) {
                        String typeName = typeElement.getJsonString("type").getString();
                        return getJsonEncodingTypeFromTypeName(typeName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expects an element whose "type" member is an inline object with its own "elements" array.
     */
    private static JsonArray getElementsFromType(JsonObject result) {
        return result.getJsonObject("type").getJsonArray("elements");
    }

    @Override
    void createExpressionStatement(TableName cjName, StringBuilder augment, SelectStmt selectStmt) throws SQLException {
    }

    @Override
    public Mib getMib() {
        return null;
    }

    /**
     * Returns the key column names of the method's result, taken from the first element when it is named "key".
     */
    @Override
    List<String> getKeys(String methodName) throws SQLException {
        final List<String> keylist = new ArrayList<>();
        final JsonArray elements = getElementsFromMethod(methodName);
        if (elements != null) {
            final JsonObject firstElement = elements.getJsonObject(0);
            if (firstElement.getString("name").equals(KEY_IDENTIFIER)) {
                // First choice: the key has a named type with elements, and each of those element
                // names becomes a key column. For example, a key type with elements "ifindex" and
                // "vlan" yields both names.
                if (firstElement.containsKey("type") && firstElement.get("type").getValueType().equals(JsonValue.ValueType.STRING)) {
                    final String type = firstElement.getString("type");
                    final JsonArray elementArray = getElementsFromType(type);
                    if (elementArray != null) {
                        addToKeylist(elementArray, keylist);
                    }
                }
                // Second choice: a key with a scalar type but a semantic name contributes just
                // that name.
                if (firstElement.containsKey("semantic-name") && keylist.isEmpty()) {
                    keylist.add(firstElement.getString("semantic-name"));
                }
                // Last choice: the key's type is inline, so its nested element names are taken.
                if (keylist.isEmpty()) {
                    final JsonArray elementArray = getElementsFromType(firstElement);
                    addToKeylist(elementArray, keylist);
                }

            }
        }
        return keylist;
    }

    /**
     * Appends the plain "name" of every element, in array order.
     */
    private void addToKeylist(JsonArray elementArray, List<String> keylist) {
        for (int i = 0; i < elementArray.size(); i++) {
            final JsonObject jo = elementArray.getJsonObject(i);
            keylist.add(jo.getString("name"));
        }
    }

    /**
     * Uses only the first entry of the parameterless overload's "result" array; the array must not
     * be empty.
     */
    private JsonObject getFirstResultObjectFromMethodWithoutParams(String methodName) throws SQLException {
        final JsonArray resultArray = getMethodWithoutParams(methodName).getJsonArray("result");
        return resultArray.getJsonObject(0);
    }

    /**
     * Maps a raw reply key to the column name used in the result set. It throws when no result
     * element carries that name.
     */
    private String getSemanticName(JsonObject result, String name) throws SQLException {
        final JsonArray elements = getElementsFromMethod(result);
        for (int i = 0; i < elements.size(); i++) {
            final JsonObject element = elements.getJsonObject(i);
            if (element.getString("name").equals(name)) {
                return getSemanticOrSimpleName(element);
            }
        }

        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Prefers "semantic-name" and falls back to "name". This is the same rule evaluateElements
     * uses to name columns, so names produced here match the columns created there.
     */
    private static String getSemanticOrSimpleName(JsonObject jsonObject) {
        final JsonValue semanticName = jsonObject.get("semantic-name");
        return semanticName != null ? ((JsonString) semanticName).getString() : jsonObject.getString("name");
    }

    /**
     * Lists method names in sorted order. A name is left out only when it has exactly one overload
     * and that overload takes parameters. Names with several overloads are always listed.
     */
    @Override
    public Collection<String> getMethods() {
        final List<String> methodNames = new ArrayList<>();
        methods.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered((t) -> {
                    if (t.getValue().size() == 1) {
                        final JsonObject jo = t.getValue().get(0);
                        final JsonArray params = jo.getJsonArray("params");
                        if (params.size() > 0) {
                            return;
                        }
                    }
                    methodNames.add(t.getKey());
                });
        return methodNames;
    }

    @Override
    void addAllLeafObjects(SelectStmt selectStmt, ObjectName on, List<Attribute> attributeList) throws SQLException {
        final String methodName = on.getName();
        // Each derived column becomes an attribute qualified by the method name and carrying its
        // SQL type and syntax.
        for (final ResultMetaDataImpl.ColInfo t : getColumnsForMethod(methodName)) {

            final Attribute attr = Attribute.createWithTableName(t.getColumnName(), methodName);
            attr.setType(t.sqlType);
            attr.setSyntax(t.syntax);
            attributeList.add(attr);
        }
    }

    /**
     * Each reply object becomes one new row, and its members are spread over the columns by
     * setValue.
     */
    private void fillResultSetForJsonObject(NavigableResultSetImpl rs, JsonObject resultJsonObject, JsonObject result) throws SQLException {
        final NavigableResultSetImpl.EntryImpl entry = rs.createAndAddEntry();
        // The forEach callback cannot throw a checked SQLException, so it is wrapped in an
        // unchecked InternalException.
        resultJsonObject.forEach((t, u) -> {
            try {
                setValue(u, entry, t, result);
            } catch (SQLException ex) {
                throw new SQLJsonRpcDataProvider.InternalException(ex);
            }
        });
    }

    private void setValue(JsonValue value,
            NavigableResultSetImpl.EntryImpl entry,
            String columnName,
            JsonObject result) throws SQLException {
        // Dispatches on the JSON kind of the value. A JSON null matches no case and leaves the
        // column unset.
        switch (value.getValueType()) {
            case ARRAY: {
                final JsonArray array = (JsonArray) value;

                // With an inline result type, the array is placed by searching the element
                // definitions for the column. With a named result type, the whole array fills the
                // one column.
                final JsonValue resultType = result.get("type");
                if (resultType instanceof JsonObject) {
                    setValueFromArray(getElementsFromType((JsonObject) resultType), getColumnName(entry, columnName, result), array, entry);
                } else if (resultType instanceof JsonString) {
                    fillValueWithArray(getColumnName(entry, columnName, result), array, entry);
                } else {
                    throw new SQLFeatureNotSupportedException();
                }

                break;
            }
            case STRING: {
                // The column name is resolved once and used both for the conversion and for the
                // store.
                final String resolvedColumnName = getColumnName(entry, columnName, result);
                entry.setValue(resolvedColumnName,
                        getValueForJsonString(entry, resolvedColumnName, (JsonString) value));
            }
            break;
            case OBJECT: {
                final JsonObject object = (JsonObject) value;
                // Nested objects are flattened: each inner member is stored under its own key,
                // resolved against the same result definition.
                for (final String key : object.keySet()) {
                    setValue(object.get(key), entry, key, result);
                }
            }
            break;
            case NUMBER: {
                // The Java type stored depends on the column's ASN.1 class, which setColumnType
                // fixed from the spec type.
                final ASN1Class asn1class = entry.getMetaData().getSyntax(getColumnName(entry, columnName, result)).getAsn1ClassInstance();
                Object numericValue;
                // Signed 64-bit and unsigned 32-bit columns need long. longValueExact throws
                // ArithmeticException on a fraction or on overflow.
                if ((asn1class instanceof JSONInteger64) || (asn1class instanceof JSONUnsignedInteger32)) {
                    numericValue = ((JsonNumber) value).longValueExact();
                } else if (asn1class instanceof Counter64) {
                    // Counter64 columns cover unsigned 64-bit values such as 18446744073709551615,
                    // which does not fit in a long, so they are kept as BigDecimal.
                    numericValue = ((JsonNumber) value).bigDecimalValue();
                } else if (asn1class instanceof Integer32) {
                    // intValue does not check range; a value such as 1.9 is truncated to 1.
                    numericValue = ((JsonNumber) value).intValue();
                } else {
                    throw new IllegalArgumentException("Type " + asn1class.getClass() + " not supported");
                }

                entry.setValue(getColumnName(entry, columnName, result), numericValue);

            }
            break;
            case FALSE:
            case TRUE:
                // The enum constant names are TRUE and FALSE, and Boolean.parseBoolean ignores
                // case, so they yield true and false.
                entry.setValue(getColumnName(entry, columnName, result), Boolean.parseBoolean(value.getValueType().toString()));
                break;
        }
    }

    private String getColumnName(NavigableResultSetImpl.EntryImpl entry,
            String columnName, JsonObject result) throws SQLException {
        // A key that is already a column name is used as it stands; otherwise it is mapped through
        // the result element's semantic name.
        return entry.getOuter().getMetaData().hasColumnName(columnName) ? columnName : getSemanticName(result, columnName);
    }

    private static Object getValueForJsonString(NavigableResultSetImpl.EntryImpl entry,
            String columnName, JsonString value) throws SQLException {
        final String jsonStringValue = value.getString();
        final ResultMetaData metaData = entry.getOuter().getMetaData();
        final int colIndex = metaData.getColumnIndex(columnName);
        final int columnType = metaData.getColumnType(colIndex);
        Object val;
        switch (columnType) {
            // NUMERIC columns (the unsigned 64-bit kind) hold the string parsed as BigDecimal; a
            // non-numeric string throws NumberFormatException.
            case Types.NUMERIC:
                val = new BigDecimal(jsonStringValue);
                break;
            // INTEGER columns that receive a string are treated as enums: the enum name is looked
            // up in the column's MibEnum and replaced by its integer.
            case Types.INTEGER:
                try {
                    val = metaData.getSyntax(colIndex).getEnum().getEnumInt(jsonStringValue).getValue();
                } catch (MibException ex) {
                    throw new SQLFeatureNotSupportedException("No mapping found for enumeration value", ex);
                }
                break;
            // Text and array columns keep the string unchanged; any other column type is rejected.
            case Types.VARCHAR:
            case Types.ARRAY:
                val = jsonStringValue;
                break;
            default:
                throw new SQLFeatureNotSupportedException("Column type not supported: " + columnType);
        }
        return val;
    }

    /**
     * Searches the element definitions, descending through named struct types depth-first, for the
     * one whose name matches the column, then fills from the array.
     */
    private void setValueFromArray(JsonArray elements,
            String columnName,
            JsonArray array,
            NavigableResultSetImpl.EntryImpl entry) throws SQLException {

        for (int i = 0; i < elements.size(); i++) {
            final JsonObject elementDef = elements.getJsonObject(i);
            final JsonValue type = elementDef.get("type");
            if (!hasName(elementDef, columnName)) {
                // A non-matching element whose named type has elements is searched recursively, so
                // columns nested in named structs can be found.
                if (type instanceof JsonString) {
                    final JsonArray el = getElementsFromType(((JsonString) type).getString());
                    if (el != null) {
                        setValueFromArray(el, columnName, array, entry);
                    }
                }
                continue;
            }

            // An inline struct type spreads the array over its element columns by position, while
            // a named type stores the whole array in one column.
            if (type instanceof JsonObject) {
                fillValueWithSplittedArrayValues(elementDef, array, entry);
            } else if (type instanceof JsonString) {
                fillValueWithArray(columnName, array, entry);
            } else {
                throw new SQLFeatureNotSupportedException();
            }
            // Stops at the first matching element definition at this level.
            break;

        }
    }

    /**
     * Converts one array item to a Java value using the column's syntax; only strings and numbers
     * are accepted.
     */
    private Object getSQLValue(NavigableResultSetImpl.EntryImpl entry, String columnName, JsonValue v) throws SQLException {

        final Syntax syntax = entry.getMetaData().getSyntax(columnName);
        Object sqlValue;
        switch (v.getValueType()) {
            case STRING:
                sqlValue = getValueForJsonString(entry, columnName, (JsonString) v);
                break;
            case NUMBER:
                // Integer encodings use intValueExact, which throws on a fraction or on a value
                // outside the int range.
                if (syntax.isEncodedAsInteger()) {
                    sqlValue = ((JsonNumber) v).intValueExact();
                } else if (syntax.isEncodedAsInteger64() || syntax.isEncodedAsUnsignedInteger32()) {
                    sqlValue = ((JsonNumber) v).longValueExact();
                } else if (syntax.getName().equals("array")) {
                    try {
                        sqlValue = ((JsonNumber) v).longValueExact();
                    } catch (ArithmeticException longExc) {
                        sqlValue = ((JsonNumber) v).bigDecimalValue();
                    }
                } else {
                    throw new IllegalArgumentException();
                }
                break;

            default:
                throw new SQLFeatureNotSupportedException();

        }
        return sqlValue;
    }

    /**
     * Converts every item with the syntax of the target column and stores the results as an
     * Object[] in that single column.
     */
    private void fillValueWithArray(String columnName,
            JsonArray array, NavigableResultSetImpl.EntryImpl entry) throws SQLException {
        final List<Object> l = new ArrayList<>();
        for (int j = 0; j < array.size(); j++) {
            l.add(getSQLValue(entry, columnName, array.get(j)));
        }
        entry.setValue(columnName, l.toArray(new Object[0]));
    }

    /**
     * Position j of the reply array goes to the j-th element column. For example, [10, 20] over
     * elements a and b gives a=10 and b=20. A shorter array throws IndexOutOfBoundsException, and
     * extra items are ignored.
     */
    private void fillValueWithSplittedArrayValues(JsonObject elementDef, JsonArray array, NavigableResultSetImpl.EntryImpl entry) throws SQLException {
        final JsonArray elements = getElementsFromType(elementDef);
        for (int j = 0; j < elements.size(); j++) {
            final String colName = elements.getJsonObject(j).getString("name");
            entry.setValue(colName, getSQLValue(entry, colName, array.get(j)));
        }
    }

    /**
     * Every item of the reply array must be an object; each one becomes one row.
     */
    private void fillResultSetForJsonArray(NavigableResultSetImpl rs, JsonArray resultJsonArray, JsonObject result) throws SQLException {
        for (int i = 0; i < resultJsonArray.size(); i++) {
            fillResultSetForJsonObject(rs, resultJsonArray.getJsonObject(i), result);
        }

    }

    /**
     * A boolean reply becomes one row holding the value in the first column.
     */
    private void fillResultForJsonBoolean(NavigableResultSetImpl rs, JsonValue resultJsonObject) throws SQLException {
        rs.createAndAddEntry()
                .setValue(rs.getMetaData().getColumnName(1), resultJsonObject.getValueType() == JsonValue.ValueType.TRUE);
    }

    /**
     * Rebuilds the method's columns on every call; nothing is cached, and each call fires the
     * listener events again. Unknown methods yield an empty list.
     */
    private List<ResultMetaDataImpl.ColInfo> getColumnsForMethod(String methodName) throws SQLException {
        JsonObject methodJson;
        List<JsonObject> methodList = null;
        try {
            methodList = methods.get(methodName);
            if (methodList == null) {
                return Collections.EMPTY_LIST;
            }
            methodJson = getMethodWithoutParams(methodList);
        } catch (SQLFeatureNotSupportedException e) {
            // With no parameterless overload, the first overload is used instead.
            methodJson = methodList.get(0);
        }
        final JsonArray resultArray = methodJson.getJsonArray("result");
        final JsonArray paramArray = methodJson.getJsonArray("params");
        // A method with an empty "result" array takes its columns from its first parameter
        // instead, which lets parameter-only methods be described as tables.
        return fillColumnsForParameter(methodName, resultArray.isEmpty() ? paramArray.getJsonObject(0) : resultArray.getJsonObject(0));
    }

    /**
     * Expands one result or parameter definition into column infos. A named scalar type gives a
     * single column named after the definition itself.
     */
    private List<ResultMetaDataImpl.ColInfo> fillColumnsForParameter(String methodName,
            JsonObject paramOrResultJsonObject) throws SQLException {
        final List<ResultMetaDataImpl.ColInfo> colInfoList = new ArrayList<>();
        final List<Attribute> attributeNameList = new ArrayList<>();
        final JsonValue jsonType = paramOrResultJsonObject.get("type");
        if (jsonType instanceof JsonString) {
            final JsonArray elements = getElementsFromType(((JsonString) jsonType).getString());
            if (elements != null) {
                attributeNameList.addAll(evaluateElements(methodName, elements));
            } else {
                // single array value
                attributeNameList.add(new Attribute(paramOrResultJsonObject.getString("name")));
            }
        } else if (jsonType instanceof JsonObject) {
            // An inline object type is expanded directly from its own elements.
            attributeNameList.addAll(evaluateElements(methodName,
                    getElementsFromType((JsonObject) jsonType)));
        }
        for (final Attribute attr : attributeNameList) {
            // The syntax is copied explicitly alongside what the constructor takes from the
            // attribute.
            final ResultMetaDataImpl.ColInfo colInfo = new ResultMetaDataImpl.ColInfo(attr);
            colInfo.syntax = attr.getSyntax();
            colInfoList.add(colInfo);
        }
        return colInfoList;
    }

    private void setJsonSpec(String jsonData) throws SQLException {
        // An empty spec leaves all three lookups empty.
        if (!jsonData.isEmpty()) {
            try (JsonReader jsonReader = Json.createReader(new StringReader(jsonData))) {
                // The document root must be an object with "types", "groups" and "methods" arrays.
                final JsonObject root = (JsonObject) jsonReader.read();
                final JsonArray jsonArrayTypes = (JsonArray) root.get("types");
                final JsonArray jsonArrayGroups = (JsonArray) root.get("groups");
                final JsonArray jsonArrayMethods = (JsonArray) root.get("methods");

                // Types and groups are keyed by name; a repeated name replaces the earlier
                // definition.
                jsonArrayTypes.forEach((t) -> {
                    final JsonObject jo = (JsonObject) t;
                    types.put(jo.getString("type-name"), jo);
                });

                jsonArrayGroups.forEach((t) -> {
                    final JsonObject jo = (JsonObject) t;
                    groups.put(jo.getString("group-name"), jo);
                });

                jsonArrayMethods.forEach((t) -> {
                    final JsonObject jo = (JsonObject) t;
                    String methodName = jo.getString("method-name");
                    // Each dot becomes a backslash followed by an underscore, so "a.b.get" is
                    // stored as a\_b\_get; every lookup must use this stored form.
                    methodName = methodName.replace(".", "\\_");
                    // Overloads that share a name accumulate in spec order, which decides which
                    // one get(0) and getMethodWithoutParams pick.
                    final List<JsonObject> methodList = methods.get(methodName);
                    if (methodList == null) {
                        final ArrayList<JsonObject> al = new ArrayList<>();
                        al.add(jo);
                        methods.put(methodName, al);
                    } else {
                        methodList.add(jo);
                    }
                });
            } catch (JsonParsingException e) {
                // Only JSON parse errors are turned into SQLException.
                throw new SQLException(e);
            }

        }
    }

    /**
     * Same expansion as addAllLeafObjects, but the method name comes from the table name's
     * method-name accessor.
     */
    @Override
    void addAttributes(TableName tableName, List<Attribute> attributeList) throws SQLException {
        String methodName = tableName.getMethodName();
        for (final ResultMetaDataImpl.ColInfo t : getColumnsForMethod(methodName)) {
            final Attribute attr = Attribute.createWithTableName(t.getColumnName(), methodName);
            attr.setType(t.sqlType);
            attr.setSyntax(t.syntax);
            attributeList.add(attr);
        }
    }

    @Override
    public NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, final String methodName) throws SQLException {
        final List<Attribute> attributeNameList = new ArrayList<>();
        // Columns come from the first result of the parameterless overload, using the same type
        // walk as getColumnsForMethod.
        final JsonObject result = getFirstResultObjectFromMethodWithoutParams(methodName);
        final JsonValue resultType = result.get("type");
        if (resultType instanceof JsonString) {
            final JsonArray elements = getElementsFromType(((JsonString) resultType).getString());
            // A named scalar result type gives one column named after the result definition.
            if (elements != null) {
                attributeNameList.addAll(evaluateElements(methodName, elements));
            } else {
                // add single result attribute
                final Attribute attribute = new Attribute(result.getString("name"));
                attributeNameList.add(attribute);
            }
        } else if (resultType instanceof JsonObject) {
            // An inline result type is expanded from its nested elements.
            final JsonObject jo = (JsonObject) resultType;
            final JsonArray subElements = getElementsFromType(jo);
            attributeNameList.addAll(evaluateElements(methodName, subElements));
        } else {
            throw new SQLFeatureNotSupportedException("result type not supported");
        }
        // The result set is created with the full column list before any rows are added.
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(attributeNameList);

        if (resultJsonValue instanceof JsonNumber) {
            // numeric results leave the result set empty
        } else if (resultJsonValue instanceof JsonObject) {
            fillResultSetForJsonObject(rs, (JsonObject) resultJsonValue, result);
        } else if (resultJsonValue instanceof JsonArray) {
            fillResultSetForJsonArray(rs, (JsonArray) resultJsonValue, result);
        } else if (resultJsonValue.getValueType() == JsonValue.ValueType.FALSE || resultJsonValue.getValueType() == JsonValue.ValueType.TRUE) {
            // A boolean reply fills a single row.
            fillResultForJsonBoolean(rs, resultJsonValue);
        }
        // String or null replies match none of the branches and leave the result set without rows.
        return rs;
    }

    /**
     * Throws SQLFeatureNotSupportedException for unknown names, so callers of get(0) always
     * receive a non-empty list.
     */
    private List<JsonObject> getMethod(String methodName) throws SQLException {
        final List<JsonObject> methodList = methods.get(methodName);
        if (methodList == null) {
            throw new SQLFeatureNotSupportedException("No methods found for: " + methodName);
        }
        return methodList;
    }

    /**
     * Gives a leaf column its SQL type and ASN.1 syntax, first from the built-in C-like integer
     * names and then from the type's JSON encoding.
     */
    private void setColumnType(String typeName, Attribute attribute) throws SQLException {
        // This is read before the switch, so even built-in names such as "int32_t" must be
        // declared in types.
        final String jsonEncodingType = getJsonEncodingTypeFromTypeName(typeName);
        switch (typeName) {
            // Unsigned 8-bit values become TINYINT with an Integer32 syntax limited to 0..255.
            case "uint8_t":
                attribute.setType(Types.TINYINT);
                final Syntax uint8 = Syntax.create(Integer32.class);
                uint8.setSize(new Ranges(new Ranges.Range(0, 255)));
                attribute.setSyntax(uint8);
                break;
            // Signed 16-bit values are limited to -32768..32767.
            case "int16_t": {
                attribute.setType(Types.INTEGER);
                final Syntax int16 = Syntax.create(Integer32.class);
                int16.setSize(new Ranges(new Ranges.Range(Short.MIN_VALUE, Short.MAX_VALUE)));
                attribute.setSyntax(int16);
                break;
            }
            // Unsigned 16-bit values are limited to 0..65535.
            case "uint16_t": {
                attribute.setType(Types.INTEGER);
                final Syntax uint16 = Syntax.create(Integer32.class);
                uint16.setSize(new Ranges(new Ranges.Range(0, 65_535)));
                attribute.setSyntax(uint16);
                break;
            }
            // Signed 32-bit values use the full Integer32 range with no extra size limit.
            case "int32_t": {
                attribute.setType(Types.INTEGER);
                final Syntax int32 = Syntax.create(Integer32.class);
                attribute.setSyntax(int32);
                break;
            }
            // Unsigned 32-bit values can reach 4294967295, beyond int, so they use BIGINT and a
            // long-backed syntax.
            case "uint32_t": {
                attribute.setType(Types.BIGINT);
                final Syntax uint32 = Syntax.create(JSONUnsignedInteger32.class);
                attribute.setSyntax(uint32);
                break;
            }
            // Signed 64-bit values map to BIGINT and are read with longValueExact.
            case "int64_t": {
                attribute.setType(Types.BIGINT);
                final Syntax int64 = Syntax.create(JSONInteger64.class);
                attribute.setSyntax(int64);
                break;
            }
            // Unsigned 64-bit values exceed long, so they map to NUMERIC with Counter64 and are
            // held as BigDecimal.
            case "uint64_t": {
                attribute.setType(Types.NUMERIC);
                final Syntax uint64 = Syntax.create(Counter64.class);
                attribute.setSyntax(uint64);
                break;
            }
            // The boolean type is reported as BOOLEAN but stored with an Integer32 syntax.
            case "vtss_bool_t":
                attribute.setType(Types.BOOLEAN);
                attribute.setSyntax(Syntax.create(Integer32.class));
                break;
            case "string":
                attribute.setType(Types.VARCHAR);
                attribute.setSyntax(getOctetStringSyntax());
                break;
            // Other types fall back to their encoding: String becomes text, Number becomes int,
            // Array becomes ARRAY without a syntax. Any other encoding throws.
            default:
                switch (jsonEncodingType) {
                    case "String": {
                        final Syntax syntax = getOctetStringSyntax();
                        attribute.setSyntax(syntax);
                        attribute.setType(Types.VARCHAR);
                        break;
                    }
                    case "Number":
                        attribute.setType(Types.INTEGER);
                        attribute.setSyntax(Syntax.create(Integer32.class));
                        break;
                    case "Array":
                        attribute.setType(Types.ARRAY);
                        break;
                    default:
                        throw new SQLFeatureNotSupportedException("todo for typeName: " + typeName + ", json-encoding-type: " + jsonEncodingType);
                }
        }

    }

    /**
     * Text form of an array column, for example "[1, 2,3]".
     */
    static Syntax getArraySyntax() {
        return new Syntax("array") {
            @Override
            public boolean supportsDisplayHintInputFormat() {
                return true;
            }

            @Override
            public ASN1Class convertString2ASN1Object(String input, Syntax.Format format, Converter convert) throws NotConvertableException {
                try {
                    // The first and last characters are dropped whatever they are. A string of one
                    // or no characters makes substring throw, which is reported as not
                    // convertible.
                    String strippedString = input.substring(1, input.length() - 1);
                    strippedString = strippedString.trim();
                    // Splits on commas without trimming the pieces: "[1, 2,3]" gives "1", " 2" and
                    // "3", and "[]" gives an empty array.
                    return new Asn1Array(strippedString.isEmpty() ? new String[]{} : strippedString.split(","));
                } catch (StringIndexOutOfBoundsException e) {
                    throw new NotConvertableException("", input);
                }
            }

            @Override
            public String convertAsn1Object2String(ASN1Class asn1Object, Syntax.Format format, Converter converter) {
                return ((Asn1Array) asn1Object).toString();
            }
        };
    }

    /**
     * Text syntax that converts plain strings to OctetString and back through UTF-8.
     */
    static Syntax getOctetStringSyntax() {
        return new Syntax(Syntax.ASN1BASETYPE_OCTETSTRING) {
            @Override
            public boolean supportsDisplayHintInputFormat() {
                return true;
            }

            @Override
            public ASN1Class convertString2ASN1Object(String string, Syntax.Format format, Converter convert) throws NotConvertableException {
                return OctetString.valueOf(string);
            }

            @Override
            public String convertAsn1Object2String(ASN1Class asn1Object, Syntax.Format format, Converter converter) {
                return ((OctetString) asn1Object).toUTF8String();
            }
        };
    }

    /**
     * Enum detection compares "class" with "Enum" case-sensitively; a type without "class" counts
     * as not an enum.
     */
    private boolean isReferencedTypeClassEnum(JsonObject type) {
        boolean enumType = false;
        final JsonValue className = type.get("class");
        if (className != null) {
            enumType = ((JsonString) className).getString().equals("Enum");
        }
        return enumType;
    }

    /**
     * Flattens element definitions into columns, naming each by its semantic name or its name.
     * Inline object types are expanded in place, so the enclosing element's own name does not
     * become a column.
     */
    private List<Attribute> evaluateElements(String methodName, final JsonArray elements) throws SQLException {
        final List<Attribute> attributeNameList = new ArrayList<>();
        for (int index = 0; index < elements.size(); index++) {
            final JsonObject jsonElement = elements.getJsonObject(index);
            final String name = getSemanticOrSimpleName(jsonElement);
            final JsonValue jsonValueType = jsonElement.get("type");
            // An element with a JSON null type becomes a column with no SQL type or syntax.
            if (jsonValueType.getValueType().equals(JsonValue.ValueType.NULL)) {
                attributeNameList.add(Attribute.createWithTableName(name, methodName));
            } else {
                // A named type must exist in types; fillAttributeNameList decides between scalar,
                // enum and struct.
                if (jsonValueType instanceof JsonString) {
                    final String typeName = ((JsonString) jsonValueType).getString();
                    attributeNameList.addAll(fillAttributeNameList(name, methodName, types.get(typeName), typeName));
                } else if (jsonValueType instanceof JsonObject) {
                    // Inline struct: its nested elements become columns directly.
                    attributeNameList.addAll(evaluateElements(methodName, ((JsonObject) jsonValueType).getJsonArray("elements")));
                } else {
                    throw new SQLFeatureNotSupportedException();
                }
            }
        }
        return attributeNameList;
    }

    /**
     * Scalars and enums produce one column each and fire a change event; structs recurse and fire
     * nothing themselves.
     */
    private List<Attribute> fillAttributeNameList(String name, String methodName, JsonObject jsonType, String typeName) throws SQLException {

        final List<Attribute> attributeNameList = new ArrayList<>();
        final boolean isEnumClass = isReferencedTypeClassEnum(jsonType);
        final JsonValue jsonElements = jsonType.get("elements");
        // Elements are checked before the enum class, so a type without elements is treated as a
        // scalar even when its class is Enum.
        if (jsonElements == null) {
            final Attribute attribute = Attribute.createWithTableName(name, methodName);
            setColumnType(typeName, attribute);
            attributeNameList.add(attribute);
            fireMetaDataChangedEvent(attribute.getSyntax(), name, methodName);
        } else if (isEnumClass) {
            // Enum columns are INTEGER with an Integer32 syntax that carries the name-to-number
            // mapping.
            final Attribute attribute = Attribute.createWithTableName(name, methodName);
            final Syntax syntax = Syntax.create(Integer32.class);
            syntax.setEnum(createMibEnum(typeName));
            attribute.setSyntax(syntax);
            attribute.setType(Types.INTEGER);
            attributeNameList.add(attribute);
            fireMetaDataChangedEvent(attribute.getSyntax(), name, methodName);
        } else {
            // A struct's "elements" must be an array to be expanded.
            if (jsonElements instanceof JsonArray) {
                attributeNameList.addAll(evaluateElements(methodName, (JsonArray) jsonElements));
            } else {
                throw new SQLFeatureNotSupportedException();
            }
        }
        return attributeNameList;
    }

    /**
     * Builds the enum mapping from the type's elements. Each "value" must be a decimal string:
     * {"name": "up", "value": "1"} adds 1 ↔ up, and a non-numeric value throws
     * NumberFormatException.
     */
    private MibEnum createMibEnum(String typeName) throws SQLException {
        final MibEnum mibEnum = new MibEnum();
        final JsonArray elementArray = getElementsFromType(typeName);
        for (int i = 0; i < elementArray.size(); i++) {
            final JsonObject element = elementArray.getJsonObject(i);
            mibEnum.addEntry(new MibEnum.Entry(Integer.parseInt(element.getString("value")), element.getString("name")));
        }
        return mibEnum;
    }

    /**
     * Returns the first overload in spec order whose "params" array is empty. Its exception is
     * what getColumnsForMethod catches to fall back to the first overload.
     */
    private JsonObject getMethodWithoutParams(final List<JsonObject> methodList) throws SQLFeatureNotSupportedException {
        for (final JsonObject methodJson : methodList) {
            if (((JsonArray) methodJson.get("params")).isEmpty()) {
                return methodJson;
            }
        }
        throw new SQLFeatureNotSupportedException("No method found without parameters");
    }

    private JsonObject getMethodWithoutParams(final String methodName) throws SQLException {
        return getMethodWithoutParams(getMethod(methodName));
    }

    /**
     * Compares against the semantic name when one exists, in line with the column naming in
     * evaluateElements.
     */
    private boolean hasName(final JsonObject elementDef, final String columnName) {
        return getSemanticOrSimpleName(elementDef).equals(columnName);
    }

    @Override
    void addAttributes2Map(TableName n, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
    }

    @Override
    void addNaturalJoinAttributes2Map(TableName tableName, TableName baseName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
    }

    @Override
    Set<ObjectName> getAttributeList(TableName name, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
        // The request entry for this table is created on first use, and the same set is returned
        // each time, so callers add attributes straight into the request map.
        SQLDataProviderAdapter.RequestData requestData = requestMap.get(new SQLDataProviderAdapter.JsonRpcKey(name));
        if (requestData == null) {
            requestData = new SQLDataProviderAdapter.RequestData();
            requestData.attributeList = new HashSet<>();
            SQLDataProviderAdapter.addToMap(requestMap, new SQLDataProviderAdapter.JsonRpcKey(name), requestData);
        }
        return requestData.attributeList;
    }

    @Override
    void addAugmentedAttributes(TableName cjName, List<Attribute> al) throws SQLException {
        // Augmented tables get the same columns as a plain table.
        addAttributes(cjName, al);
    }

    /**
     * Turns a numeric value into the enum name the method's parameters expect, or null if nothing
     * maps. For example, value 2 against elements up=1 and down=2 gives "down".
     */
    String convertEnumValue(String tableName, AbstractStmt.Value value) throws SQLException {
        String enumStringValue = null;
        // Only the first overload's parameters are examined.
        final JsonObject methodJson = getMethod(tableName).get(0);
        final JsonArray methodParams = methodJson.getJsonArray("params");
        for (int k = 0; k < methodParams.size(); k++) {
            final JsonObject methodParam = methodParams.getJsonObject(k);
            final JsonArray elements = getElementsFromType(methodParam.getString("type"));
            if (elements != null) {
                // Parameter types with elements must declare "class", or getString throws.
                final String clazz = types.get(methodParam.getString("type")).getString("class");
                // When several parameters map the value, the last match wins, because each call
                // returns the previous result when it finds nothing.
                if (clazz.equalsIgnoreCase("Enum")) {
                    enumStringValue = mapEnumValueFromEnumType(elements, value.getValue().toString(), enumStringValue);
                } else {
                    enumStringValue = mapEnumValueFromStruct(elements, value, enumStringValue);
                }
            }
        }
        return enumStringValue;
    }

    /**
     * Inside a struct parameter, only the element whose name equals the value's name is mapped,
     * through that element's enum type.
     */
    private String mapEnumValueFromStruct(JsonArray elements, AbstractStmt.Value value, String enumStringValue) {
        for (int j = 0; j < elements.size(); j++) {
            final JsonObject element = elements.getJsonObject(j);
            String elementName = element.getString("name");
            if (elementName.equals(value.getName())) {
                final JsonArray enumElements = getElementsFromType(element.getString("type"));
                if (enumElements != null) {
                    enumStringValue = mapEnumValueFromEnumType(enumElements, value.getValue().toString(), enumStringValue);
                }
            }
        }
        return enumStringValue;
    }

    private String mapEnumValueFromEnumType(JsonArray enumElements, String value, String enumStringValue) {
        for (int i = 0; i < enumElements.size(); i++) {
            final JsonObject enumElement = enumElements.getJsonObject(i);
            final JsonString enumElementName = enumElement.getJsonString("name");
            final JsonString enumElementValue = enumElement.getJsonString("value");
            // Comparison is on strings, so "02" does not match "2"; the first element whose value
            // matches supplies the name.
            if (enumElementValue.getString().equals(value)) {
                enumStringValue = enumElementName.getString();
                break;
            }

        }
        return enumStringValue;
    }

    /**
     * True when the "val" element's type has class struct (any case), and also when the result has
     * elements but no "val" element. False when the result type is a named scalar.
     */
    boolean isStructType(String methodName) throws SQLException {
        final JsonArray elements = getElementsFromMethod(methodName);
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                final JsonObject element = elements.getJsonObject(i);
                // The "val" element must have a named type declared in types that carries "class".
                if (element.getString("name").equals(VALUE_IDENTIFIER)) {
                    String type = element.getString("type");
                    return types.get(type).getString("class").equalsIgnoreCase("struct");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike getKeys, this takes key names only when the first element is named "key" and has a
     * semantic name; it then returns the element names of the key's named type.
     */
    List<String> getAllKeys(String methodName) throws SQLException {
        final List<String> l = new ArrayList<>();
        final JsonArray elements = getElementsFromMethod(methodName);
        if (elements != null) {
            final JsonObject firstElement = elements.getJsonObject(0);
            if (firstElement.getString("name").equals(KEY_IDENTIFIER) && firstElement.containsKey("semantic-name")) {
                final String type = firstElement.getString("type");
                final JsonArray array = getElementsFromType(type);
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        final JsonObject object = array.getJsonObject(i);
                        l.add(object.getJsonString("name").getString());
                    }
                }
            }
        }
        return l;
    }

    /**
     * Uses the same key rule as getAllKeys. The method's result type must have elements, because
     * the first element is read without a null check.
     */
    boolean isPartOfKey(String methodName, String name) throws SQLException {
        final JsonArray elements = getElementsFromMethod(methodName);
        final JsonObject firstElement = elements.getJsonObject(0);
        if (firstElement.getString("name").equals(KEY_IDENTIFIER) && firstElement.containsKey("semantic-name")) {
            final String type = firstElement.getString("type");
            final JsonArray array = getElementsFromType(type);
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject object = array.getJsonObject(i);
                    if (object.getJsonString("name").getString().equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each listener receives its own new event, in registration order, on the calling thread.
     */
    void fireMetaDataChangedEvent(Syntax syntax, String name, String methodName) {
        metaDataChangedListeners.forEach((t) -> t.metaDataChanged(new JsonSpecMetaDataChangedListener.MetaDataEvent(name, methodName, syntax)));
    }

    public void addMetaDataChangedListener(JsonSpecMetaDataChangedListener listener) {
        metaDataChangedListeners.add(listener);
    }

    public void removeMetaDataChangedListener(JsonSpecMetaDataChangedListener listener) {
        metaDataChangedListeners.remove(listener);
    }

    /**
     * Delete is supported when the spec has a method whose name replaces the last three characters
     * with "del", for example a\_b\_set gives a\_b\_del.
     */
    boolean deleteSupported(String methodName){
        return methods.containsKey(changeToRemoveMethodName(methodName));
    }

    private static String changeToRemoveMethodName(String methodName){
        // The name must be at least three characters long, or substring throws.
        methodName = methodName.substring(0,methodName.length()-3);
        methodName = methodName + "del";
        return methodName;
    }
}
