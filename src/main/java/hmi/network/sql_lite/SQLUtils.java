/*
 * Helpers that translate between ASN.1 values described by a MIB Syntax and plain JDBC values, and
 * that build and inspect statements for the SQL layer over MIB tables. Values read from agents go
 * through convert2StandardSQLType or convert2SQLType into JDBC objects, and values going back go
 * through convert2Asn1Object or convert2ASN1. checkSQLType is the shared gate on both paths. Text
 * for generated SQL comes from convertToSQLparseableValue and its byte and array encodings, which
 * toUpdateString, toInsertString and getWhereExpression join into clauses. The other helpers walk
 * the parse tree with the jjt* node API, match result rows against the key columns of the queried
 * tables, and prune statements whose tables a capability expression turns off.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Asn1Array;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.JSONInteger64;
import hmi.network.base.asn1.JSONUnsignedInteger32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.RPNEvaluator;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.types.PortList;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibEnumeration;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SQLUtils {

    /**
     * Used only by convertToSQLparseableValue, to log values that fall through to its toString
     * fallback.
     */
    private static final Logger LOGGER = Logger.getLogger("SQL.base");
    /**
     * Separator between the namespace and the table in SQL identifiers, matching the "::" to "."
     * mapping in convertToSQLIdentifier.
     */
    static final String SQL_NAMESPACE_SEPARATOR = ".";
    public static final String HEX_PREFIX = "x";

    /**
     * The Java literal holds E followed by one backslash; convert2SQLByteArray appends "x" and the
     * hex digits to it.
     */
    private static final String SQL_BYTE_PREFIX = "E\\";
    static final String TEXT_TYPE = "text";
    static final String INT_TYPE = "int";
    static final String JSON_TYPE = "json";

    /**
     * Parses the statement as exactly one select, analyzes each table it reads, and returns every
     * key column as "simpleTableName.key", grouped by table in the order getTables returns them; a
     * table without keys adds nothing.
     */
    public static List<String> getKeys(MibConnection connection, String selectStmt) throws SQLException {
        List<String> keyList = new ArrayList<>();
        SelectStmt select = connection.getSQLProcessor().computeSingleChecked(selectStmt, SelectStmt.class);
        List<TableName> tableList = select.getTables(SelectStmt.Format.SQL);
        tableList.stream()
                .map((tn) -> connection.createStatement().analyze(tn.getFullyQualifiedName()))
                .forEachOrdered((tableMetaData) -> {
                    tableMetaData.getKeys().stream().forEach((key) -> {
                        keyList.add(tableMetaData.getSimpleName() + "." + key);
                    });
                });

        return keyList;
    }

    private SQLUtils() {
    }

    /**
     * Maps an ASN.1 value to the JDBC object the SQL layer exposes. The branch order matters: a
     * plain String is passed through before the OctetString tests, and an OctetString becomes
     * display text only when the syntax maps to VARCHAR, otherwise raw bytes. A null value, or any
     * class not listed, ends in UnsupportedOperationException.
     */
    public static Object convert2StandardSQLType(Object value, Syntax syntax) {
        Object sqlTypeObject = null;
        if (value instanceof Oid) {
            sqlTypeObject = ((Oid) value).toString();
        } else if (value instanceof IpAddress) {
            sqlTypeObject = ((IpAddress) value).getHostAddress();
        } else if (value instanceof Counter) {
            sqlTypeObject = ((Counter) value).longValue();
        } else if (value instanceof Gauge) {
            sqlTypeObject = ((Gauge) value).longValue();
        } else if (value instanceof TimeTicks) {
            sqlTypeObject = ((TimeTicks) value).longValue();
        } else if (value instanceof Integer32) {
            // With a BOOLEAN column type the Integer32 becomes true only when it equals the
            // TruthValue TRUE code, so every other integer, including out-of-range ones, reads as
            // false.
            sqlTypeObject = getSQLType(syntax) == Types.BOOLEAN ? value.equals(Integer32.valueOf(SNMPv2_TC.TruthValue.TRUE.intValue())) : ((Integer32) value).getValue();
        } else if (value instanceof Counter64) {
            // Counter64 goes into BigDecimal because it can exceed the signed range of a long.
            sqlTypeObject = new BigDecimal(((Counter64) value).getValue());

        } else if (value instanceof NoSuchObject || value instanceof NoSuchInstance || value instanceof ASN1Null) {
            // Missing-object markers and ASN.1 NULL all read as SQL NULL, which checkSQLType
            // accepts.
            sqlTypeObject = null;
        } else if (value instanceof String) {
            sqlTypeObject = value.toString();
        } else if (getSQLType(syntax) == Types.VARCHAR && value instanceof OctetString) {
            sqlTypeObject = syntax.convertAsn1Object2String((OctetString) value, Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter);
        } else if (value instanceof OctetString) {
            sqlTypeObject = ((OctetString) value).getBytes();
        } else if (value instanceof Asn1Array) {
            sqlTypeObject = ((Asn1Array) value).getValue();
        } else if (value instanceof JSONUnsignedInteger32) {
            sqlTypeObject = ((JSONUnsignedInteger32) value).longValue();
        } else if (value instanceof JSONInteger64) {
            sqlTypeObject = ((JSONInteger64) value).longValue();
        } else {
            throw new UnsupportedOperationException("Not supported yet, type: " + (value == null ? "Value is NULL" : value.getClass().getName()));
        }
        // The result is checked against the allowed JDBC classes, and a rejected class comes out
        // as an unchecked RuntimeException wrapping the SQLException. This is the path an
        // Asn1Array value whose getValue is not an accepted class would take.
        try {
            checkSQLType(sqlTypeObject);
            return sqlTypeObject;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverse of convert2StandardSQLType, driven by the syntax and not by the Java class of
     * jdbcValue. Most branches parse jdbcValue.toString(), so numbers and strings are both
     * accepted. The truth-value test comes before the integer test, so a truth-value syntax always
     * takes the boolean path even if it also reports an integer encoding. A syntax that matches no
     * branch throws UnsupportedOperationException.
     */
    public static ASN1Class convert2Asn1Object(Object jdbcValue, Syntax syntax) throws UnknownHostException,
            IllegalArgumentException, NotConvertableException {
        if (syntax.isEncodedAsObjectIdentifier()) {
            return new Oid(jdbcValue.toString());
        }
        if (syntax.isTruthValue()) {
            // Any text other than "true" (case-insensitive), including "1", gives the TruthValue
            // FALSE code.
            return Boolean.parseBoolean(jdbcValue.toString()) ? Integer32.valueOf(SNMPv2_TC.TruthValue.TRUE.intValue()) : Integer32.valueOf(SNMPv2_TC.TruthValue.FALSE.intValue());
        }
        if (syntax.isEncodedAsIpAddress()) {
            return IpAddress.parse(jdbcValue.toString());
        }
        if (syntax.isEncodedAsCounter()) {
            return Counter.parseCounter(jdbcValue.toString());
        }
        if (syntax.isEncodedAsGauge()) {
            return Gauge.parseGauge(jdbcValue.toString());
        }
        if (syntax.isEncodedAsTimeTicks()) {
            return TimeTicks.parseTimeTicks(jdbcValue.toString());
        }
        if (syntax.isEncodedAsInteger()) {
            return Integer32.decode(jdbcValue.toString());
        }
        if (syntax.isEncodedAsCounter64()) {
            return Counter64.valueOf(jdbcValue.toString());
        }
        if (syntax.isEncodedAsOctetString()) {
            // With a display hint the value is parsed as formatted text. Without one it must
            // already be a byte[], because the cast is not guarded and any other type raises
            // ClassCastException.
            return syntax.supportsDisplayHintInputFormat() ? syntax.convertString2ASN1Object(jdbcValue.toString(),
                    Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter) : new OctetString((byte[]) jdbcValue);
        }
        if (syntax.getName().equals("array")) {
            return new Asn1Array(jdbcValue);
        }
        if (syntax.isEncodedAsUnsignedInteger32()) {
            return JSONUnsignedInteger32.decode(jdbcValue.toString());
        }
        if (syntax.isEncodedAsInteger64()) {
            return JSONInteger64.decode(jdbcValue.toString());
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces each \xHH escape with the character of that hex code and copies every other
     * character unchanged. For example, a, backslash, x, 4, 1, b becomes "aAb". A backslash that
     * is not followed by x and two hex digits is kept as written. Null, empty or backslash-free
     * input is returned as the same reference.
     */
    public static String unescapeCStyleSyntax(String escapedString) {
        if (escapedString != null && !escapedString.isEmpty() && escapedString.contains("\\")) {
            StringBuilder result = new StringBuilder();
            int length = escapedString.length();
            int i = 0;
            while (i < length) {
                // The bound i < length - 3 requires all four characters of the escape to lie
                // inside the string before substring(i + 2, i + 4) is taken, so a truncated escape
                // at the end is copied literally.
                if (i < length - 3 && escapedString.charAt(i) == '\\' && escapedString.charAt(i + 1) == 'x') {
                    // Extract the next two characters to determine if it's a valid hexadecimal code
                    String hexCode = escapedString.substring(i + 2, i + 4);
                    if (hexCode.matches("[0-9a-fA-F]{2}")) {
                        char unescapedChar = (char) Integer.parseInt(hexCode, 16);
                        result.append(unescapedChar);
                        // Only the four escape characters are consumed, so escapes that follow one
                        // another are all decoded.
                        i += 4; // Skip the escape sequence
                        continue;
                    }
                }
                result.append(escapedString.charAt(i));
                i++;
            }
            return result.toString();
        }
        return escapedString;
    }

    /**
     * Parses the statement once, numbers its wildcards from 1 in tree order, stores each parameter
     * value on its wildcard node, and only then builds the statement objects from that same tree.
     * The returned statement is therefore created from nodes that already hold the values. Only
     * the first statement is returned, and it must be a DMLStmt or the cast fails.
     */
    public static DMLStmt buildUpdateStatement(MibConnection connection, String updateStatement,
            Map<Integer, Object> parameterMap) throws SQLException, ParseException {
        SQLStart start = connection.getSQLProcessor().parse(updateStatement);
        Map<Integer, SQLwildcard> wildCardMap = new HashMap<>();
        buildWildcardMap(start, wildCardMap, 1);
        fillWildcardMap(parameterMap, wildCardMap);
        return (DMLStmt) connection.getSQLProcessor().getStmtList(start, updateStatement).get(0);
    }

    /**
     * Every key in parameterMap must have a wildcard of that number, because a missing key makes
     * wildCardMap.get return null and the call on it throws NullPointerException. Wildcards
     * without a parameter keep whatever value they had.
     */
    public static void fillWildcardMap(Map<Integer, Object> parameterMap, Map<Integer, SQLwildcard> wildCardMap) {
        parameterMap.entrySet().stream().forEach((entry) -> {
            wildCardMap.get(entry.getKey()).jjtSetValue(entry.getValue());
        });
    }

    /**
     * Numbers wildcards depth first starting at index and returns the next free number; each
     * wildcard gets its own number, also where several share a parent.
     */
    public static int buildWildcardMap(Node n, Map<Integer, SQLwildcard> map, int index) {
        int nextIndex = index;
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node node = n.jjtGetChild(i);
            // A wildcard's own children are not searched. For "where a = ? and b = ?", the two
            // placeholders get 1 and 2, left to right.
            if (node instanceof SQLwildcard) {
                map.put(nextIndex, (SQLwildcard) node);
                nextIndex++;
                continue;
            }
            nextIndex = buildWildcardMap(node, map, nextIndex);
        }
        return nextIndex;
    }

    /**
     * Reads whole MIB tables with one batched query and hands them to cb. For tables A and B the
     * text sent is "select * from A;select * from B", and updateTables pairs the results with
     * tableNames by position, so the result list must follow the same order. With no table names
     * the query text is empty.
     */
    public static void queryToMibTables(final MibConnection connection, final AsyncCallback<List<MibTable>> cb,
            final ObjectName... tableNames) {
        String selectStmts = "";
        final List<MibTable> mibTables = new ArrayList<>();
        for (ObjectName tableName : tableNames) {
            if (!selectStmts.isEmpty()) {
                selectStmts += ";";
            }
            selectStmts += "select * from " + tableName.getName();
        }

        connection.createStatement().executeQuery(selectStmts, new MibStatement.SelectCB() {

            @Override
            public void onOk(List<NavigableResultSet> results) {
                for (ObjectName tableName : tableNames) {
                    // MibTable objects are created only after the query succeeds, so the callback
                    // never sees partly built tables.
                    MibTable mt = new MibTable(connection.getMib(), tableName);
                    mibTables.add(mt);
                }

                try {
                    SQLUtils.updateTables(mibTables, results);
                    cb.onSuccess(mibTables);
                } catch (SQLException e) {
                    cb.onFailure(e);
                }

            }

            @Override
            public void onFailure(Exception ex) {
                cb.onFailure(ex);
            }
        });
    }

    /**
     * Blocking form of the callback version. cb.run() is called after the query has been started
     * and before getResult reads the outcome.
     */
    @GwtIncompatible
    public static List<MibTable> queryToMibTables(final MibConnection connection, ObjectName... tableNames)
            throws Exception {
        SyncCallback<List<MibTable>> cb = new SyncCallback<>();
        queryToMibTables(connection, cb, tableNames);
        cb.run();
        return cb.getResult();
    }

    /**
     * Each result row becomes one new entry, holding the table's attributes converted from the
     * column of the same name. A null column gives ASN1Null, because convert2ASN1 maps null to it.
     * Attributes whose syntax convert2ASN1 does not handle come back as null and are left unset.
     * Any exception is rethrown as SQLException and stops the whole update.
     */
    private static void updateTables(List<MibTable> mibTables, List<NavigableResultSet> results) throws SQLException {
        for (int i = 0; i < mibTables.size(); ++i) {
            MibTable mt = mibTables.get(i);
            NavigableResultSet resultSet = results.get(i);
            for (NavigableResultSet.Entry resultEntry : resultSet.getEntryList()) {

                MibTableEntry mtEntry = mt.createTableEntry();

                for (ObjectType attr : mt.getAttributes()) {
                    try {
                        ASN1Class asn1Value = convert2ASN1(attr, resultEntry.getObject(attr.getName()));
                        if (asn1Value != null) {
                            mtEntry.setValue(attr.getName(), asn1Value);
                        }

                    } catch (Exception ex) {
                        throw new SQLException(ex);
                    }
                }
                mt.addEntry(mtEntry);
            }
        }
    }

    /**
     * Both checks read the table metadata that analyze builds for the named table.
     */
    public static boolean containsRowStatus(MibConnection connection, String tableName) {
        return connection.createStatement().analyze(tableName).containsRowStatus();
    }

    public static boolean deleteSupported(MibConnection connection, String tableName) {
        return connection.createStatement().analyze(tableName).deleteSupported();
    }

    /**
     * Builds the WHERE text that identifies one row by its key columns, such as "ifIndex = 3 and
     * ifName = \"eth0\"". Values are read from the entry through each key's column identifier and
     * rendered by convertToSQLparseableValue, so a null key value raises RuntimeException. A table
     * without keys gives an empty string.
     */
    public static String getWhereExpression(MibConnection connection, SelectStmt select,
            String tableName, NavigableResultSet.Entry entry) throws SQLException {

        List<SelectStmt.Key> l = connection.createStatement().getKeys(
                connection.createStatement().getMetaData(select), select, tableName);
        StringBuilder expBuilder = new StringBuilder();
        boolean first = true;
        for (SelectStmt.Key s : l) {
            if (first) {
                first = false;
            } else {
                expBuilder.append(" and ");
            }
            expBuilder.append(s.colName).append(" = ").append(
                    convertToSQLparseableValue(entry.getObject(s.colIdentifier, Object.class)));
        }
        return expBuilder.toString().trim();

    }

    /**
     * Returns value renamed to the real column of tableName it stands for, or null when that name
     * does not belong to the table.
     */
    public static Pair partOfTable(MibConnection connection, SelectStmt select, String tableName, Pair value)
            throws SQLException {

        String colName = resolveColumnName(connection, select, tableName, value.getName());
        return colName != null ? new Pair(colName, value.getValue()) : null;
    }

    /**
     * For "select *" the name must itself be a column of the table. Otherwise it is looked up
     * among the select's labels, and the first variable of the matching column that both exists in
     * the table and is qualified for it (see matchTableName) supplies the name. The first hit
     * wins, and null means no match.
     */
    static String resolveColumnName(MibConnection connection, SelectStmt select, String tableName,
            String aliasOrColumnName)
            throws SQLException {

        TableMetaData tableMetaData = connection.createStatement().analyze(tableName);
        String colName = null;
        if (!select.isStarRequest()) {
            for (Column col : select.getColumns()) {
                // Stops scanning further select columns once the inner loop has found a name.
                if (colName != null) {
                    break;
                }
                if (col.hasLabel(ColumnName.parse(aliasOrColumnName))) {
                    for (Column.Variable attribute : col.getVariableList()) {
                        if (tableMetaData.hasColumn(attribute.getName()) && matchTableName(tableMetaData, attribute, select)) {
                            colName = attribute.getName();
                            break;
                        }
                    }
                }
            }
        } else {
            if (tableMetaData.hasColumn(aliasOrColumnName)) {
                colName = aliasOrColumnName;
            }
        }
        return colName;
    }

    /**
     * A variable belongs to the table when its qualifier is the table's simple name. It also
     * belongs when the FROM table refers to this table and the qualifier is the FROM alias, as
     * with "from ifTable t" and "t.ifIndex".
     */
    private static boolean matchTableName(TableMetaData tableMetaData, Column.Variable attribute, SelectStmt select)
            throws SQLException {

        boolean match = tableMetaData.getSimpleName().equals(attribute.getTableName());
        if (!match) {
            TableName fromTableName = select.getFrom();
            if (tableMetaData.getSimpleName().equals(fromTableName.getMethodName())) {
                match = fromTableName.getAlias().equals(attribute.getTableName());
            }
        }
        return match;

    }

    /**
     * Lists the tables whose key columns are all non-null in the row, visiting tables with more
     * keys first. With bestMatch only the highest key-count group that yields a table is kept. For
     * example, if the row holds both keys of a two-key table and the key of a one-key table,
     * bestMatch returns the two-key table alone, while allMatch returns both, two-key first.
     */
    public static List<String> match(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry, boolean bestMatch)
            throws SQLException {

        Map<Integer, List<TableMetaData>> map = getKeyMap(select, connection);
        // The key counts are sorted ascending and walked from the end, so larger key sets are
        // tried first.
        Integer[] keyMap = map.keySet().toArray(new Integer[0]);
        Arrays.sort(keyMap);
        List<String> tables = new ArrayList<>();

        for (int i = keyMap.length - 1; i >= 0 && (!bestMatch || tables.isEmpty()); i--) {

            for (TableMetaData tableMetaData : map.get(keyMap[i])) {

                boolean hasNullValue = false;
                for (int j = 0; j < tableMetaData.getKeys().size() && !hasNullValue; j++) {
                    String keyName = tableMetaData.getKeys().get(j);
                    if (!select.isStarRequest()) {
                        // A named select must expose every key column of each queried table under
                        // some label, otherwise the row cannot be matched and SQLException is
                        // thrown.
                        String s = select.getColumnName(keyName);
                        if (s == null) {
                            throw new SQLException("Select columns does not contain key \"" + keyName + "\" from table \""
                                    + tableMetaData.getSimpleName() + "\"");
                        }
                        keyName = s;

                    }

                    if (entry.getObject(keyName, Object.class) == null) {
                        hasNullValue = true;
                    }
                }
                if (!hasNullValue) {
                    tables.add(convertToSQLIdentifier(tableMetaData.getFullyQualifiedName()));
                }
            }
        }
        return tables;
    }

    public static List<String> bestMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException {
        return SQLUtils.match(connection, select, entry, true);
    }

    public static List<String> allMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException {
        return SQLUtils.match(connection, select, entry, false);
    }

    /**
     * Groups every table the select reads, FROM, joined and union tables alike, by its number of
     * key columns, keeping statement order within each group.
     */
    private static Map<Integer, List<TableMetaData>> getKeyMap(SelectStmt select, MibConnection connection) throws SQLException {
        Map<Integer, List<TableMetaData>> map = new HashMap<>();
        List<TableName> tableList = select.getTables(SelectStmt.Format.SQL, SelectStmt.FROM_TABLE | SelectStmt.JOINED_TABLE | SelectStmt.UNION_TABLE);
        tableList.stream()
                .map((tn) -> connection.createStatement().analyze(tn.getFullyQualifiedName()))
                .forEachOrdered((tableMetaData) -> {
                    int keys = tableMetaData.getKeys().size();
                    List<TableMetaData> l = map.get(keys);
                    if (l == null) {
                        map.put(keys, new ArrayList<TableMetaData>(Arrays.asList(tableMetaData)));
                    } else {
                        l.add(tableMetaData);
                    }
                });
        return map;
    }

    /**
     * Returns the fully qualified name of the first table in the select that has the column, or
     * null if none has it.
     */
    public static String getTable(MibConnection connection, SelectStmt selectStatement, String columnName) throws SQLException {
        for (TableName tableName : selectStatement.getTables(SelectStmt.Format.SQL)) {
            TableMetaData metaData = connection.createStatement().analyze(tableName.getFullyQualifiedName());
            if (metaData.hasColumn(columnName)) {
                return tableName.getFullyQualifiedName();
            }
        }
        return null;
    }

    /**
     * Renders a Java value as a literal the SQL parser reads back. Strings are double-quoted. A
     * string containing a double quote switches to the E"..." form, with each quote written as
     * \x22, which is the form unescapeCStyleSyntax decodes; a"b becomes E"a\x22b". Byte arrays and
     * BitSets become hex byte literals, arrays become {...} lists, and Integer, Long and
     * BigDecimal are written as digits.
     */
    public static String convertToSQLparseableValue(Object value) {
        String sqlValue;
        if (value instanceof String) {
            sqlValue = ((String) value).contains("\"") ? "E\"" + ((String) value).replace("\"",
                    "\\x22") + "\"" : "\"" + value + "\"";
        } else if (value instanceof byte[]) {
            sqlValue = convert2SQLByteArray((byte[]) value);
        } else if (value instanceof BitSet) {
            sqlValue = convert2SQLByteArray(toByteArray((BitSet) value));
        } else if (value instanceof Object[]) {
            String ret = "{";
            boolean first = true;
            for (Object o : (Object[]) value) {
                if (!first) {
                    ret += ",";
                }
                if (o == null) {
                    throw new RuntimeException("Array contains null values");
                } else {
                    // String elements are written as single string values are; null elements are
                    // rejected so the braces list never holds the text "null".
                    ret += o instanceof String ? convertToSQLparseableValue(o) : o.toString();
                }
                first = false;
            }

            ret += "}";
            sqlValue = ret;
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigDecimal) {
            sqlValue = value.toString();
        } else {
            // The fallback, Boolean for example, logs whether checkSQLType would accept the value,
            // rejects null, and otherwise writes toString().
            boolean sqlType;
            try {
                checkSQLType(value);
                sqlType = true;
            } catch (SQLException e) {
                sqlType = false;
            }
            LOGGER.warning("SQLUtils.convertToSQLparseableValue, sqlType: "
                    + sqlType + ": " + (value == null ? "null" : (value.getClass() + " => " + value.toString())));

            if (value == null) {
                throw new RuntimeException("Value is null");
            }
            sqlValue = value.toString();

        }
        return sqlValue;
    }

    /**
     * Example: bytes 0x0A and 0xFF give E, backslash, "x0aff". An empty array gives E, backslash,
     * "x0" (see toUnsignedByteArrayString).
     */
    public static String convert2SQLByteArray(byte[] byteValue) {
        return SQL_BYTE_PREFIX + "x" + toUnsignedByteArrayString(byteValue);

    }

    /**
     * Chooses the java.sql.Types code for a MIB syntax, with OTHER for null or unknown syntaxes.
     * Order matters: octet strings with a display hint become VARCHAR before the VARBINARY case,
     * truth values become BOOLEAN before the integer case, and 64-bit counters become NUMERIC.
     */
    public static int getSQLType(Syntax syntax) {
        if (syntax == null) {
            return Types.OTHER;
        }
        // The && binds tighter than the ||, so the display-hint condition limits only the
        // octet-string case, not IP addresses or OIDs.
        if (syntax.isEncodedAsIpAddress()
                || syntax.isEncodedAsObjectIdentifier()
                || syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat()) {
            return Types.VARCHAR;
        } else if (syntax.isEncodedAsCounter64()) {
            return Types.NUMERIC;
        } else if (syntax.isTruthValue()) {
            return Types.BOOLEAN;
        } else if (syntax.isEncodedAsNetworkAddress()) {
            return Types.CHAR;
        } else if (syntax.isEncodedAsCounter()
                || syntax.isEncodedAsGauge()
                || syntax.isEncodedAsTimeTicks()
                || syntax.isEncodedAsInteger64()
                || syntax.isEncodedAsUnsignedInteger32()) {
            return Types.BIGINT;
        } else if (syntax.isEncodedAsInteger() || syntax.getName().equals("Integer")) {
            return Types.INTEGER;
        } else if (syntax.isEncodedAsOctetString() && !syntax.supportsDisplayHintInputFormat()) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }

    /**
     * Type name written for a column. BIGINT is reported as "LONG", not "BIGINT".
     */
    public static String getColumnTypeName(Syntax syntax) {
        switch (getSQLType(syntax)) {
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.CHAR:
                return "CHAR";
            case Types.BIGINT:
                return "LONG";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.VARBINARY:
                return "VARBINARY";
            default:
                return "undefined for column no: " + syntax.getName();
        }

    }

    /**
     * Joins "name = literal" pairs with commas, such as "a = 1,b = \"x\"". An empty list gives an
     * empty string.
     */
    public static String toUpdateString(List<Pair> l) {
        StringBuilder ret = new StringBuilder();
        for (Pair v : l) {
            if (!ret.toString().isEmpty()) {
                ret.append(",");
            }
            ret.append(v.getName()).append(" = ").append(convertToSQLparseableValue(v.getValue()));
        }
        return ret.toString();
    }

    /**
     * Example: pairs (a, 1) and (b, "x") give (a,b) values (1,"x"). Names and values keep list
     * order, so they line up, and an empty list gives "() values ()".
     */
    public static String toInsertString(List<Pair> l) {
        StringBuilder ret = new StringBuilder("(");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                ret.append(",");
            }
            ret.append(l.get(i).getName());
        }
        ret.append(") values (");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                ret.append(",");
            }
            ret.append(SQLUtils.convertToSQLparseableValue(l.get(i).getValue()));
        }
        ret.append(")");
        return ret.toString();
    }

    /**
     * Maps a MIB object name to SQL identifier form, such as "IF-MIB::ifTable" to
     * "IF_MIB.ifTable".
     */
    public static String convertToSQLIdentifier(String id) {
        return id.replace("-", "_").replace("::", ".");
    }

    /**
     * Reverse mapping, where every "_" becomes "-" and every "." becomes "::".
     */
    static String convert2ObjectName(String id) {
        return id.replace("_", "-").replace(".", "::");
    }

    /**
     * Returns what follows the first ".", so "IF_MIB.ifTable" gives "ifTable". A name without a
     * namespace is passed through ObjectName to get its name part.
     */
    static String getTableNameWithoutNamespace(String tableName) {
        return tableName.contains(SQL_NAMESPACE_SEPARATOR) ? tableName.substring(tableName.indexOf(
                SQL_NAMESPACE_SEPARATOR.charAt(0)) + 1) : new ObjectName(tableName).getName();
    }

    /**
     * The JDBC-side classes this layer accepts: null, String, Integer, Long, BigDecimal, byte[],
     * Object[] and Boolean. Any other class raises SQLFeatureNotSupportedException.
     */
    static void checkSQLType(Object value) throws SQLException {
        if (!(value instanceof String) && !(value instanceof Integer)
                && !(value instanceof BigDecimal) && !(value instanceof Long) && !(value instanceof byte[]) && value
                != null && !(value instanceof Object[]) && !(value instanceof Boolean)) {
            throw new SQLFeatureNotSupportedException("unsupported type: " + value.getClass());

        }

    }

    /**
     * Two lowercase hex digits per byte, with the byte masked so negatives are not sign-extended:
     * -1 gives "ff", 5 gives "05". An empty array gives "0" so the literal still has a digit.
     */
    private static String toUnsignedByteArrayString(byte[] ba) {
        String s = "";
        for (byte b : ba) {
            String bs = Integer.toHexString(0xff & b);
            s += bs.length() == 1 ? "0" : "";
            s += bs;
        }
        if (s.isEmpty()) {
            s += "0";
        }
        return s;
    }

    private static byte[] toByteArray(BitSet bits) {
        // Bits are packed most significant bit first within each byte: bit 0 sets 0x80 of byte 0.
        // The length is the number of bytes the highest set bit needs, so a BitSet whose highest
        // set bit is 7 (length 8) gets 1 byte.
        int byteLength = (bits.length() + 7) / 8;
        byte[] bytes = new byte[byteLength];

        // Example: bits 0 and 9 set gives length 10, so 2 bytes, 0x80 and 0x40, since bit 9 lands
        // in byte 1 at bit position 6.
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                int bytePos = i / 8;
                int bitPos = 7 - (i) % 8;
                int value = bytes[bytePos] | 1 << bitPos;
                bytes[bytePos] = (byte) value;
            }
        }
        return bytes;
    }

    /**
     * Prunes each select in place, dropping joins, unions and columns that refer to tables
     * switched off by their capability expression. A select is then left out entirely only when
     * its FROM table itself is switched off, and selects without FROM are always kept.
     */
    public static List<SelectStmt> removeDependencies(MibConnection connection, List<SelectStmt> selectStmts,
            Map<String, ObjectName[]> capabilityMap, RPNEvaluator evaluator) throws SQLException {
        List<SelectStmt> returnList = new ArrayList<>();
        for (SelectStmt select : selectStmts) {
            modifySelect(select, capabilityMap, evaluator);
            TableName fromName = select.getFrom();
            if (fromName != null) {
                if (!isRemoved(capabilityMap, select.getFrom().getObjectName(), evaluator)) {
                    returnList.add(select);
                }
            } else {
                returnList.add(select);
            }
        }
        return returnList;
    }

    /**
     * Joins and unions are matched to the removed table by TableName equality. Column pruning is
     * left to SelectStmt.removeColumns, which runs after the table loop.
     */
    private static void modifySelect(SelectStmt select, Map<String, ObjectName[]> capabilityMap, RPNEvaluator evaluator)
            throws SQLException {

        for (TableName tableName : select.getTables(SelectStmt.Format.SQL)) {
            if (isRemoved(capabilityMap, tableName.getObjectName(), evaluator)) {
                for (TableName lf : select.getJoins()) {
                    if (lf.equals(tableName)) {
                        select.removeJoin(lf);
                    }
                }
                for (SQLunionTable u : select.getUnionList()) {
                    TableName unionTableName = select.getName(u);
                    if (unionTableName.equals(tableName)) {
                        select.removeUnion(u);

                    }
                }

            }
        }
        select.removeColumns(capabilityMap, evaluator);

    }

    /**
     * The first capability entry, in map iteration order, whose table list contains the table
     * decides: the table is removed when the entry's expression evaluates false. A table listed
     * under no capability is never removed.
     */
    static boolean isRemoved(Map<String, ObjectName[]> capabilityMap, ObjectName tableName, RPNEvaluator evaluator) {

        for (Map.Entry<String, ObjectName[]> entry : capabilityMap.entrySet()) {
            if (Arrays.asList(entry.getValue()).contains(tableName)) {
                return !evaluator.isTrue(entry.getKey());
            }
        }
        return false;
    }

    /**
     * Encodes the port list as an octet string of the given length, then as a hex byte literal.
     */
    public static String convertToSQLparseableValue(PortList portList, int length) {
        return convert2SQLByteArray(portList.toOctetString(length).getBytes());
    }

    /**
     * Reports whether writable column values changed between two snapshots taken in the same
     * layout. Result sets and rows are paired by index, so resultSets2 needs at least as many
     * result sets as resultSets1. A differing row count in any pair means changed. Columns in
     * blackList, read-only columns, and columns null on either side are ignored. A null row,
     * IllegalArgumentException or SQLException yields false.
     */
    public static boolean isDifferent(List<NavigableResultSet> resultSets1, List<NavigableResultSet> resultSets2,
            List<String> blackList) {
        try {
            int j = 0;
            for (NavigableResultSet resultSet1 : resultSets1) {
                int i = 0;
                NavigableResultSet resultSet2 = resultSets2.get(j);
                if (resultSet1.getEntryList().size() != resultSet2.getEntryList().size()) {
                    return true;
                }
                for (NavigableResultSet.Entry e : resultSet1.getEntryList()) {
                    NavigableResultSet.Entry e2 = resultSet2.getEntryList().get(i);
                    if (e == null || e2 == null) {
                        return false;
                    }

                    for (String s : e.keySet()) {
                        if (!blackList.contains(s) && resultSet1.getMetaData().isWritable(s) && e.getObject(s) != null
                                && e2.getObject(s) != null) {
                            // Byte arrays are compared by content, because equals on arrays
                            // compares identity.
                            if (e.getObject(s) instanceof byte[]) {
                                if (!Arrays.equals(e.getObject(s, byte[].class), e2.getObject(s, byte[].class))) {
                                    return true;
                                }
                            } else {
                                if (!e.getObject(s).equals(e2.getObject(s))) {
                                    return true;
                                }
                            }
                        }
                    }
                    i++;
                }
                j++;
            }
        } catch (IllegalArgumentException | SQLException ex) {
            return false;

        }
        return false;
    }

    /**
     * Formats an enumeration member as "name = value".
     */
    static String asValueAndName(MibEnumeration mibEnum) {
        return mibEnum.getName() + " = " + mibEnum.getValue();
    }

    /**
     * True when the union node carries the value "all", as in UNION ALL.
     */
    static boolean isAll(SQLunionTable unionNode) {
        return "all".equals(unionNode.jjtGetValue());
    }

    /**
     * Like convert2StandardSQLType, but it checks the display-hint octet-string syntax before any
     * class test and reports failures as checked SQLException. Only NoSuchObject and
     * NoSuchInstance map to null, so ASN1Null and null both end in SQLException.
     */
    static Object convert2SQLType(ASN1Class value, Syntax syntax) throws SQLException {
        Object sqlValue;
        if (value instanceof NoSuchObject || value instanceof NoSuchInstance) {
            sqlValue = null;
        } else if (syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat()) {
            sqlValue = syntax.convertAsn1Object2String((OctetString) value, Syntax.Format.displayHintAndEnumFormat,
                    Converter.NoneConverter);
        } else if (value instanceof Integer32) {
            // With a truth-value syntax only the TRUE code gives true, and any other integer gives
            // false.
            sqlValue = syntax.isTruthValue() ? (((Integer32) value).getValue() == SNMPv2_TC.TruthValue.TRUE.intValue()
                    ? true : false) : ((Integer32) value).getValue();

        } else if (value instanceof Counter) {
            sqlValue = ((Counter) value).longValue();
        } else if (value instanceof Gauge) {
            sqlValue = ((Gauge) value).longValue();
        } else if (value instanceof TimeTicks) {
            sqlValue = ((TimeTicks) value).longValue();

        } else if (value instanceof Oid) {
            sqlValue = ((Oid) value).toString();
        } else if (value instanceof OctetString) {
            sqlValue = ((OctetString) value).getBytes();
        } else if (value instanceof Counter64) {
            sqlValue = new BigDecimal(((Counter64) value).getValue());
        } else if (value instanceof IpAddress) {
            sqlValue = ((IpAddress) value).getHostAddress();
        } else if (value instanceof JSONUnsignedInteger32) {
            sqlValue = ((JSONUnsignedInteger32) value).longValue();
        } else if (value instanceof JSONInteger64) {
            sqlValue = ((JSONInteger64) value).longValue();
        } else {
            throw new SQLException(value == null ? "Value is NULL" : value.getClass().getName());
        }
        checkSQLType(sqlValue);
        return sqlValue;
    }

    /**
     * True when the query expression has exactly one child.
     */
    static boolean isLocalQuery(SQLquery_expression queryExpressionNode) {
        return queryExpressionNode.jjtGetNumChildren() == 1;
    }

    /**
     * Walks only the first child of the search condition and skips nested select subtrees, so
     * comparisons inside subqueries add no values.
     */
    static List<AbstractStmt.Value> getVariablesAndValues(SQLsearch_condition searchConditionNode) throws SQLException {
        List<AbstractStmt.Value> vars = new ArrayList<>();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);
            List<SQLRelational> comparisons = new ArrayList<>();
            SQLUtils.getAllChilds(booleanPrimary, SQLRelational.class, comparisons, SQLselect.class);
            // Each comparison of one identifier with one integer literal gives a value; other
            // comparisons, such as of two columns or of a column with a string, give none.
            for (SQLRelational comparison : comparisons) {
                List<SQLregular_identifier> l = new ArrayList<>();
                SQLUtils.getAllChilds(comparison, SQLregular_identifier.class, l, SQLselect.class);
                List<SQLinteger> li = new ArrayList<>();
                SQLUtils.getAllChilds(comparison, SQLinteger.class, li, SQLselect.class);
                if (l.size() == 1 && li.size() == 1) {
                    String[] s = evaluateRegularIdentifier(l.get(0));
                    ColumnName cn = new ColumnName(s[1], s[0]);
                    Object value = li.get(0).value;
                    vars.add(new AbstractStmt.Value(cn, value));
                }
            }
        }
        return vars;
    }

    /**
     * Collects every identifier in the condition outside nested selects. The set keeps one of each
     * ColumnName that equals another.
     */
    static Collection<ColumnName> getVariables(SQLsearch_condition searchConditionNode) {
        Set<ColumnName> vars = new HashSet<>();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);
            List<SQLregular_identifier> l = new ArrayList<>();
            SQLUtils.getAllChilds(booleanPrimary, SQLregular_identifier.class, l, SQLselect.class);
            l.stream().forEach((t) -> {
                String[] s = evaluateRegularIdentifier(t);
                vars.add(new ColumnName(s[1], s[0]));

            });
        }
        return vars;
    }

    /**
     * No stop node is given, so column names inside subqueries are collected as well.
     */
    static Collection<SQLcolumn_name> getColumnNameNodes(SQLsearch_condition searchConditionNode) {
        List<SQLcolumn_name> vars = new ArrayList<>();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);
            SQLUtils.getAllChilds(booleanPrimary, SQLcolumn_name.class, vars, null);
        }
        return vars;
    }

    /**
     * True when cls is baseClass or has baseClass somewhere in its superclass chain. Interfaces
     * are not considered.
     */
    static boolean isAssignableFrom(Class baseClass, Class<?> cls) {
        if (cls.equals(baseClass)) {
            return true;
        }

        // Loop through the superclasses of the current class
        Class<?> currentSuperClass = cls.getSuperclass();
        while (currentSuperClass != null) {
            // Check if the current superclass is the base class
            if (currentSuperClass.equals(baseClass)) {
                return true;
            }

            // Move up to the next superclass
            currentSuperClass = currentSuperClass.getSuperclass();
        }

        // The base class is not a superclass of the current class
        return false;
    }

    /**
     * Collects all matching descendants of node, searching the whole subtree.
     */
    static <T> List<T> getList(SimpleNode node, Class<T> type) {
        List<T> l = new ArrayList<>();
        SQLUtils.getAllChilds(node, type, l, null);
        return l;
    }

    /**
     * Collects descendants of node in depth-first pre-order, each child tested before its own
     * children. The match test is isAssignableFrom with the child's class as the first argument
     * and type as the second. With a stopNode, a node passing isAssignableFrom(node.getClass(),
     * stopNode) is not descended into, so passing SQLselect keeps the search out of nested
     * selects.
     */
    static <T> void getAllChilds(SimpleNode node, Class<T> type, List<T> l, Class stopNode) {
        if (node != null && stopNode == null || !SQLUtils.isAssignableFrom(node.getClass(), stopNode)) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node childNode = node.jjtGetChild(i);
                if (SQLUtils.isAssignableFrom(childNode.getClass(), type)) {
                    l.add((T) childNode);
                }
                if (node instanceof SimpleNode) {
                    SQLUtils.getAllChilds((SimpleNode) childNode, type, l, stopNode);
                }
            }
        }
    }

    /**
     * The alias is the second element of the identifier array in the AS clause.
     */
    static void initAlias(SQLderived_column derivedColumn, Column column) throws SQLException {
        if (derivedColumn.jjtGetNumChildren() > 1) { // alias is defined
            column.setAlias(evaluateAsClause((SQLas_clause) derivedColumn.jjtGetChild(1))[1]);
        }
    }

    /**
     * Follows column_name to actual_identifier to regular_identifier and returns that node's
     * string array. Any other child shape, such as a delimited identifier, raises
     * SQLFeatureNotSupportedException.
     */
    static String[] evaluateAsClause(SQLas_clause asClauseNode) throws SQLException {
        return evaluateColumnName((SQLcolumn_name) asClauseNode.jjtGetChild(0));
    }

    private static String[] evaluateColumnName(SQLcolumn_name columnNameNode) throws SQLException {
        Node childNode = columnNameNode.jjtGetChild(0);
        if (childNode instanceof SQLactual_identifier) {
            return evaluateActualIdentifier((SQLactual_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode == null ? "Child not is null" : childNode
                    .getClass().getName());
        }
    }

    private static String[] evaluateActualIdentifier(SQLactual_identifier actualIdentifierNode) throws SQLException {
        Node childNode = actualIdentifierNode.jjtGetChild(0);
        if (childNode instanceof SQLregular_identifier) {
            return evaluateRegularIdentifier((SQLregular_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode == null ? "Child not is null" : childNode
                    .getClass().getName());
        }
    }

    /**
     * Regular identifier nodes carry a String[] as their value.
     */
    static String[] evaluateRegularIdentifier(SQLregular_identifier regularIdentifierNode) {
        return (String[]) regularIdentifierNode.jjtGetValue();
    }

    /**
     * Checks only immediate children and matches the exact class name, so subclasses do not count.
     * Returns the first match or null.
     */
    static <T> T getDirectChild(SimpleNode node, Class<T> type) {
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            Node child = node.jjtGetChild(i);
            if (child.getClass().getName().equals(type.getName())) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search of the whole subtree that returns the first node passing
     * isAssignableFrom with type, or null when node is null or nothing matches.
     */
    static <T> Node getFirstChild(SimpleNode node, Class<T> type) {
        if (node != null) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node childNode = node.jjtGetChild(i);
                if (SQLUtils.isAssignableFrom(childNode.getClass(), type)) {
                    return childNode;
                }
                if (childNode instanceof SimpleNode) {
                    Node n = SQLUtils.getFirstChild((SimpleNode) childNode, type);
                    if (n != null) {
                        return n;
                    }
                }

            }
        }
        return null;
    }

    static ColumnName getColumnName(Node node) throws SQLException {
        return new ColumnName(SQLUtils.getNIdentifier(node));
    }

    /**
     * Accepts only column-name and table-name nodes. A regular identifier is preferred, and the
     * delimited identifier is used only when no regular one is present. The two array parts go to
     * NIdentifier in array order.
     */
    static NIdentifier getNIdentifier(Node node) throws SQLException {
        if (!(node instanceof SQLcolumn_name) && !(node instanceof SQLtable_name)) {
            throw new SQLException("Not expected argument type");
        }
        SQLactual_identifier actualIdentifier = SQLUtils.getDirectChild((SimpleNode) node, SQLactual_identifier.class);
        SQLregular_identifier regularIdentifier = getDirectChild(actualIdentifier, SQLregular_identifier.class);
        SQLdelimited_identifier delimitedIdentifier = getDirectChild(actualIdentifier,
                SQLdelimited_identifier.class);
        String[] s = (String[]) (regularIdentifier != null ? regularIdentifier.jjtGetValue() : delimitedIdentifier
                .jjtGetValue());
        return new NIdentifier(s[0], s[1]);
    }

    static String stringValue(SimpleNode node) {
        return node.jjtGetValue().toString();
    }

    /**
     * Renders an already converted value as SQL text. Null and Object[] pass checkSQLType but
     * reach no branch, so they end in a SQLException with no message.
     */
    static String convert2SQLStringValue(Object sqlValue) throws SQLException {
        SQLUtils.checkSQLType(sqlValue);
        if (sqlValue instanceof String) {
            return convertToSQLparseableValue(sqlValue);
        } else if (sqlValue instanceof Integer || sqlValue instanceof Long || sqlValue instanceof BigDecimal || sqlValue instanceof BigInteger
                || sqlValue instanceof Boolean) {
            return sqlValue.toString();
        } else if (sqlValue instanceof byte[]) {
            return convert2SQLByteArray((byte[]) sqlValue);
        } else {
            throw new SQLException();
        }
    }

    /**
     * The attribute is looked up among the parent attribute's children first, then among the
     * table's index attributes.
     */
    static ASN1Class convert2ASN1(String attributeName, Object sqlValue, MibTable table) throws SQLException {
        ObjectType attr = table.getParentAttribute().getChild(attributeName);
        if (attr == null) {
            attr = table.getIndexAttribute(attributeName);
        }
        return SQLUtils.convert2ASN1(attr, sqlValue);
    }

    /**
     * Builds the ASN.1 value for an attribute from a JDBC value, choosing the branch by syntax.
     * Null always gives ASN1Null.INSTANCE. A syntax that matches no branch returns null, which
     * updateTables treats as "leave unset".
     */
    static ASN1Class convert2ASN1(ObjectType attr, Object sqlValue) throws SQLException {
        Syntax syntax = attr.getSyntax();
        ASN1Class asn1Class = null;
        SQLUtils.checkSQLType(sqlValue);

        if (sqlValue == null) {
            asn1Class = ASN1Null.INSTANCE;
        } else if (syntax.isEncodedAsCounter()) {
            asn1Class = Counter.parseCounter(sqlValue.toString());
        } else if (syntax.isEncodedAsGauge()) {
            asn1Class = Gauge.parseGauge(sqlValue.toString());
        } else if (syntax.isEncodedAsIpAddress()) {
            try {
                asn1Class = IpAddress.parse(sqlValue.toString());
            } catch (UnknownHostException ex) {
                throw new SQLFeatureNotSupportedException("Value cannot be converted");
            }
        } else if (syntax.isEncodedAsObjectIdentifier()) {
            asn1Class = new Oid(sqlValue.toString());
        } else if (syntax.isEncodedAsTimeTicks()) {
            asn1Class = TimeTicks.parseTimeTicks(sqlValue.toString());
        } else if (syntax.isTruthValue()) {
            asn1Class = Integer32.valueOf((Boolean.parseBoolean(sqlValue.toString()) ? SNMPv2_TC.TruthValue.TRUE : SNMPv2_TC.TruthValue.FALSE).
                    intValue());
        } else if (syntax.isEncodedAsInteger()) {
            asn1Class = Integer32.decode(sqlValue.toString());
        } else if (syntax.isEncodedAsOctetString()) {
            // String input becomes an OctetString and byte[] is wrapped as is; any other class is
            // rejected.
            if (sqlValue instanceof String) {
                asn1Class = OctetString.valueOf(sqlValue.toString());
            } else if (sqlValue instanceof byte[]) {
                asn1Class = new OctetString((byte[]) sqlValue);
            } else {
                throw new SQLFeatureNotSupportedException();
            }

            // Display-hint syntaxes then re-parse the value as UTF-8 text, so the result takes the
            // form the syntax produces, not the raw bytes.
            if (syntax.supportsDisplayHintInputFormat()) {
                try {
                    asn1Class = syntax.convertString2ASN1Object(((OctetString) asn1Class).toUTF8String(),
                            Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter);
                } catch (NotConvertableException ex) {
                    throw new SQLFeatureNotSupportedException("Value cannot be converted");
                }

            }
        } else if (syntax.isEncodedAsCounter64()) {
            // Counter64 columns must arrive as BigDecimal, the type convert2SQLType produces for
            // them; any fraction is dropped by toBigInteger.
            asn1Class = Counter64.valueOf(((BigDecimal) sqlValue).toBigInteger());

        } else if (syntax.isEncodedAsInteger64()) {
            asn1Class = JSONInteger64.decode(sqlValue.toString());
        } else if (syntax.isEncodedAsUnsignedInteger32()) {
            asn1Class = JSONUnsignedInteger32.decode(sqlValue.toString());
        }

        return asn1Class;
    }

    /**
     * Collects the MIB namespaces a statement refers to and loads those MIBs. For a select these
     * are the FROM and joined tables that have a namespace; for an AbstractStmt or DeleteFromStmt
     * it is the target table, tested in that order. A load failure is reported as
     * SQLSyntaxErrorException with the INVALID_TABLE vendor code.
     */
    void loadRequiredMib(Mib mib, MibUtils.DataResource mibStreamResource, Statement statement) throws SQLException {
        List<String> requiredMibs = new ArrayList<>();
        if (statement instanceof SelectStmt) {
            SelectStmt selectStmt = (SelectStmt) statement;

            if (selectStmt.getFrom() != null && selectStmt.getFrom().getObjectName().getNamespace() != null) {
                requiredMibs.add(selectStmt.getFrom().getObjectName().getNamespace());
            }
            for (TableName j : selectStmt.getJoins()) {
                if (j.getObjectName().getNamespace() != null) {
                    requiredMibs.add(j.getObjectName().getNamespace());
                }
            }

        } else if (statement instanceof AbstractStmt) {
            requiredMibs.add(((AbstractStmt) statement).getTableName().getNamespace());
        } else if (statement instanceof DeleteFromStmt) {
            requiredMibs.add(((DeleteFromStmt) statement).getTableName().getNamespace());
        }
        try {
            MibUtils.load(mib, mibStreamResource, requiredMibs.toArray(new String[0]));
        } catch (MibException ex) {
            throw new SQLSyntaxErrorException(ex.toString(), "",
                    VendorCodeError.Error.INVALID_TABLE.getCode());

        }

    }

}
