/*
 * Describes one derived column of a parsed SELECT list and answers questions about it from its
 * syntax tree node. Two parallel recursive walks go over that node. The static walks collect every
 * referenced identifier into a Variable list, which is built lazily on first request and kept in a
 * field. The instance walks infer a java.sql.Types code and ask MetaData about column references.
 * Name, table, schema and syntax come from that list only when it holds exactly one variable.
 * initType must run before getType returns an inferred value. Row values are computed through
 * Expression, and COUNT and string aggregation are computed over a temporary result set.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are mutable: the alias, the cached variable list and the type can all change after
 * construction, and several getters trigger the tree walk on first use.
 */
final class Column {

    /**
     * An empty string means no alias. setAlias rejects null, so this field is never null and
     * isAliasSet can test emptiness alone.
     */
    private String alias = "";
    /**
     * Root of the derived column. Its first child must be a boolean_primary or a Logical node, or
     * both the variable walk and the type walk throw SQLFeatureNotSupportedException with the
     * node's class name.
     */
    final SQLderived_column node;
    private final XmlDocHelper xmlHelper;
    /**
     * Filled by getVariableList. Whether to walk is decided by emptiness, so a column whose
     * expression references no identifier, such as the literal 5, is walked again on every call
     * and stays empty.
     */
    private final List<Variable> variableList = new ArrayList<>();
    /**
     * Null until initType or setType(Integer) assigns it. initType keeps an earlier value only
     * when inference yields no result.
     */
    private Integer type;

    /**
     * Runs syntax setup before type inference. Inference calls MetaData.getTypeResult with this
     * column for each regular identifier it meets, so by then each namespaced variable has been
     * through MetaData.setupVariable.
     */
    void initType(MetaData metaData) throws SQLException {
        initSyntax(metaData);
        initSQLType(metaData);
    }

    /**
     * Reading the list here triggers the lazy walk if it has not run yet. Only variables with a
     * namespace are handed to MetaData, keyed by an ObjectName built from name and namespace. The
     * rest keep whatever syntax they had, which is null unless set elsewhere.
     */
    private void initSyntax(MetaData metaData) throws SQLException {
        for (Variable var : getVariableList()) {
            if (var.namespace != null) {
                metaData.setupVariable(var, new ObjectName(var.getName(), var.namespace));
            }
        }
    }

    /**
     * Dispatches on the same two root kinds as getVariableList. A null result arises, for example,
     * when the expression starts with a unary plus, a delimited identifier, or a function the
     * typed walk accepts without typing. In that case a type set earlier through setType survives;
     * otherwise the column becomes Types.OTHER. Example: "+5" gives null, so with no prior type
     * the column is OTHER.
     */
    private void initSQLType(MetaData metaData) throws SQLException {
        Node childNode = node.jjtGetChild(0);
        TypeResult result;
        if (childNode instanceof SQLboolean_primary) {
            result = evaluateBooleanPrimary(metaData, (SQLboolean_primary) childNode);
        } else if (childNode instanceof SQLLogical) {
            result = evaluateLogical(metaData, (SQLLogical) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        if (result == null) {
            if (type == null) {
                type = Types.OTHER;
            }
        } else {
            type = result.type;
        }
    }

    Integer getType() {
        return type;
    }

    /**
     * The match is case-insensitive: "INT" and "int" both map to Types.INTEGER, and "Text" maps to
     * Types.VARCHAR. Any other name throws SQLFeatureNotSupportedException carrying the given
     * string. Both mapped cases store through the Integer overload.
     */
    void setType(String type) throws SQLException {
        switch (type.toLowerCase()) {
            case "int":
                setType(Integer.valueOf(Types.INTEGER));
                break;
            case "text":
                setType(Integer.valueOf(Types.VARCHAR));
                break;
            default:
                throw new SQLFeatureNotSupportedException(type);
        }
    }

    /**
     * A syntax is given only for a single-variable column. "a + b" records two variables and a
     * literal records none, so both return null. The list may be built by this call.
     */
    Syntax getSyntax() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).syntax : null;
    }

    /**
     * One identifier referenced by the column expression. The name is fixed at creation and the
     * table comes from the parsed identifier. Syntax, namespace, writability and default value are
     * filled in afterwards by MetaData setup and by callers in this package.
     */
    static class Variable {

        private final String name;
        private String tableName;
        Syntax syntax;
        String namespace;
        boolean writable;
        private ASN1Class defaultValue;

        String getTableName() {
            return tableName;
        }

        String getName() {
            return name;
        }

        void setTableName(String tableName) {
            this.tableName = tableName;
        }

        void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        private Variable(String name) {
            this.name = name;
        }

        /**
         * id is the identifier array stored on the parser node. id[0] is the table part and id[1]
         * the name. An unqualified identifier carries null in id[0], which toString and the string
         * aggregation check rely on.
         */
        private static Variable init(String[] id) {
            final Variable var = new Variable(id[1]);
            var.setTableName(id[0]);
            return var;
        }

        @Override
        public String toString() {
            // Example: table "t" and name "c" give "t.c", while a null table gives just "c".
            return tableName == null ? name : (tableName + "." + name);
        }

        private ASN1Class getDefaultValue() {
            return defaultValue;
        }

        void setDefaultValue(ASN1Class defaultValue) {
            this.defaultValue = defaultValue;
        }

    }

    /**
     * Joins table and column with a dot. hasLabel calls it only after confirming a non-null column
     * name, which means exactly one variable exists.
     */
    private String getFullyQualifiedName() throws SQLException {
        return getTableName() + "." + getColumnName();
    }

    /**
     * Does no parsing. The variable list and the type are derived later, on first use.
     */
    Column(XmlDocHelper xmlHelper, SQLderived_column node) throws SQLException {
        this.node = node;
        this.xmlHelper = xmlHelper;
    }

    /**
     * Checks in order. First the alias against the label's full name. Then, if the column has a
     * single variable, either the fully qualified name when the label carries a table, or the bare
     * column name when it does not. Example, column t.c without alias: label "t.c" matches through
     * the qualified comparison, and label "c" matches through the column-name comparison.
     */
    boolean hasLabel(ColumnName name) throws SQLException {
        if (name == null) {
            throw new SQLException("identifier must not be NULL or an empty string");
        }
        if (getAlias().equals(name.getName())) {
            return true;
        }
        // A column with zero or several variables can only match through its alias.
        if (getColumnName() == null) {
            return false;
        }
        return name.isTableNameSet() ? (getFullyQualifiedName().equals(name.getName())) : getColumnName().equals(name.getColumnName());
    }

    boolean isAliasSet() {
        return !alias.isEmpty();
    }

    void setAlias(String alias) throws SQLException {
        if (alias == null) {
            throw new SQLException("alias is null");
        }
        this.alias = alias;
    }

    /**
     * Prefers the alias, then "table.column", then the bare column name. For a column without
     * exactly one variable, the table and column are both null, so the label is null.
     */
    String getColumnLabel() throws SQLException {
        String name = getAlias();
        if (name.isEmpty()) {
            name = (getTableName() == null) ? getColumnName() : (getTableName() + "." + getColumnName());
        }
        return name;
    }

    /**
     * Rebuilds the attribute list and asks each attribute whether it answers to columnLabel. On
     * the first match it returns this column's alias if set, otherwise its column name. It returns
     * null when no attribute matches or the list is empty.
     */
    String lookup(String columnLabel) throws SQLException {
        for (Attribute attribute : getAttributeList()) {
            if (attribute.hasLabel(columnLabel)) {
                return isAliasSet() ? getAlias() : getColumnName();
            }
        }
        return null;
    }

    /**
     * Parses the single variable's name into a ColumnName. The result depends on getColumnName,
     * which is null for columns that do not hold exactly one variable.
     */
    ColumnName getTableColumnNameAsObject() throws SQLException {
        return ColumnName.parse(getColumnName());
    }

    String getAlias() {
        return alias;
    }

    /**
     * This getter, getSchemaName and getTableName all read the first variable only when the list
     * holds exactly one entry, and return null otherwise.
     */
    String getColumnName() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).getName() : null;
    }

    String getSchemaName() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).namespace : null;
    }

    String getTableName() throws SQLException {
        return (getVariableList().size() == 1) ? getVariableList().get(0).getTableName() : null;
    }

    /**
     * The walk appends straight into the field. Later calls return that same list object, so
     * callers that modify it change this column's state.
     */
    List<Variable> getVariableList() throws SQLException {
        if (variableList.isEmpty()) {
            Node childNode = node.jjtGetChild(0);
            if (childNode instanceof SQLboolean_primary) {
                evaluateBooleanPrimary((SQLboolean_primary) childNode, variableList);
            } else if (childNode instanceof SQLLogical) {
                evaluateLogical((SQLLogical) childNode, variableList);
            } else {
                throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
            }
        }
        return variableList;
    }

    /**
     * The untyped chain descends boolean_primary, then predicate, then comparison predicate, then
     * value expression, and follows only the first child of each. Other children of the comparison
     * predicate are never walked here.
     */
    private static void evaluateBooleanPrimary(SQLboolean_primary primaryNode, List<Variable> variables) throws SQLException {
        evaluatePredicate((SQLpredicate) primaryNode.jjtGetChild(0), variables);
    }

    private static void evaluatePredicate(SQLpredicate predicateNode, List<Variable> variables) throws SQLException {
        evaluateComparisonPredicate((SQLcomparison_predicate) predicateNode.jjtGetChild(0), variables);
    }

    private static void evaluateComparisonPredicate(SQLcomparison_predicate comparisonPredicateNode, List<Variable> variables) throws SQLException {
        evaluateValueExpression((SQLvalue_expression) comparisonPredicateNode.jjtGetChild(0), variables);
    }

    /**
     * Creates a fresh Attribute per variable on every call, copying name, namespace, table,
     * syntax, writability and default value. The SQL type comes from SQLUtils.getSQLType on the
     * variable's syntax, which is still null for variables MetaData never set up.
     */
    List<Attribute> getAttributeList() throws SQLException {
        List<Attribute> attrList = new ArrayList<>();
        for (Variable var : getVariableList()) {
            final Attribute attr = Attribute.createWithNamespace(var.getName(), var.namespace, var.getTableName());
            attr.setSyntax(var.syntax);
            attr.setType(SQLUtils.getSQLType(var.syntax));
            attr.setWritable(var.writable);
            attr.setDefaultValue(var.getDefaultValue());
            attrList.add(attr);
        }
        return attrList;
    }

    /**
     * Wraps a java.sql.Types code. Equality and hash depend only on that code, which lets the
     * coalesce branch compare argument types. Example: Types.INTEGER is 4, so the hash is 97 * 5 +
     * 4 = 489.
     */
    static class TypeResult {

        int type;

        TypeResult(int type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            return type == ((TypeResult) obj).type;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 97 * hash + this.type;
            return hash;
        }

    }

    /**
     * Reads the field directly instead of calling getVariableList, so it answers false until the
     * list has been built. Only the first variable's table name is compared with the identifier.
     */
    boolean isPartOfTable(TableName tableName) {
        return variableList.isEmpty() ? false : tableName.getIdentifier().equals(variableList.get(0).getTableName());
    }

    /**
     * Like isPartOfTable, this reads the cached list directly and reports only the first
     * variable's flag. An unbuilt or empty list gives false.
     */
    boolean isWritable() {
        return variableList.isEmpty() ? false : variableList.get(0).writable;
    }

    /**
     * Builds a new Expression bound to the given row for each call and evaluates the whole derived
     * column node against it.
     */
    Object getValue(NavigableResultSet.Entry entry) throws SQLException {
        return new Expression(xmlHelper, entry).evaluateDerivedColumn(node);
    }

    /**
     * Produces a one-row, one-column result set for a string_agg or COUNT found anywhere under
     * this column's node. Rows are taken from tempResultSet after filtering with the select's
     * WHERE clause and the outer row, which supports correlated subqueries. If both aggregates
     * occur, the COUNT branch runs second and replaces the result set and value. If neither
     * occurs, a bare SQLException is thrown.
     */
    NavigableResultSetImpl computeAggregationResult(NavigableResultSetImpl tempResultSet, SelectStmt select, NavigableResultSet.Entry outerEntry) throws SQLException {
        NavigableResultSetImpl resultSet = null;
        Object result = null;
        List<Attribute> attrList = new ArrayList<>();

        // Collects every string aggregator below the node, but only the first one is evaluated.
        List<SQLstringAggregator> stringAggregatorNodeList = SQLUtils.getList(node, SQLstringAggregator.class);
        if (!stringAggregatorNodeList.isEmpty()) {
            attrList.add(Attribute.createWithAlias(getColumnName(), getTableName(), getAlias()));
            resultSet = new NavigableResultSetImpl(attrList);
            SQLstringAggregator stringAgg = stringAggregatorNodeList.get(0);
            result = "";
            boolean first = true;
            // The first child of the aggregator is the aggregated identifier. Only an unqualified
            // name is accepted, and its name part is then used as the row key.
            String[] varName = SQLUtils.evaluateRegularIdentifier((SQLregular_identifier) stringAgg.jjtGetChild(0));
            if (varName[0] != null) {
                throw new SQLFeatureNotSupportedException("Must not contain a table name");
            }
            // The second child holds the separator, taken as the text of its node value.
            String sep = ((SimpleNode) stringAgg.jjtGetChild(1)).jjtGetValue().toString();
            // The separator goes between values only, so the values "a", "b", "c" with "," give
            // "a,b,c"; no rows (or only NULL values) give the empty string.
            for (NavigableResultSet.Entry internalEntry : tempResultSet.getEntryList(select.getWhere(), outerEntry)) {
                Object value = internalEntry.getObject(varName[1]);
                // NULL values are skipped, as string_agg does in SQL.
                if (value == null) {
                    continue;
                }
                if (!first) {
                    result = ((String) result).concat(sep);
                }
                // Only strings and numbers can be aggregated.
                if (!(value instanceof String) && !(value instanceof Number)) {
                    throw new SQLFeatureNotSupportedException("Value type: " + value.getClass().getName());
                }
                result = ((String) result).concat(value.toString());
                first = false;
            }
        }

        // getAllChilds gathers every COUNT node under this column into the list. Only whether any
        // was found matters here.
        List<SQLaggregatorCount> aggCountList = new ArrayList<>();
        SQLUtils.getAllChilds(node, SQLaggregatorCount.class, aggCountList, null);
        if (!aggCountList.isEmpty()) {
            attrList.add(Attribute.createWithAlias(getColumnName(), getTableName(), getAlias()));
            resultSet = new NavigableResultSetImpl(attrList);
            // For a non-star request, rows where the first variable of the select's first column
            // is NULL are removed from tempResultSet in place before counting. This change remains
            // visible to the caller afterwards. Example: 5 rows, 2 of them NULL in c, and a WHERE
            // matching all rows gives count(c) = 3, while count(*) gives 5.
            if (!select.isStarRequest()) {
                final String name = select.columnList.get(0).variableList.get(0).name;
                // The NULL filter is passed as a condition string built from the name, in the form
                // "c <> NULL".
                final List<NavigableResultSet.Entry> le = tempResultSet.getEntryList(name + " <> NULL");
                tempResultSet.data.clear();
                tempResultSet.data.addAll(le);
            }
            // The count is the number of filtered rows that also pass the select's WHERE for the
            // given outer row.
            result = tempResultSet.getEntryList(select.getWhere(), outerEntry).size();
        }
        if (resultSet == null) {
            throw new SQLException();
        }
        // The aggregate value is written to column index 1 of the single new entry, matching the
        // single attribute added above.
        resultSet.createAndAddEntry().setValue(1, result);
        return resultSet;
    }

    /**
     * Any select node anywhere below this column's node marks the column as a subselect.
     */
    boolean isSubSelect() {
        return !SQLUtils.getList(node, SQLselect.class).isEmpty();
    }

    /**
     * An asterisk found inside a subselect does not make this an all-attributes request.
     */
    boolean isAllAttributesRequest() {
        if (isSubSelect()) {
            return false;
        }
        return !SQLUtils.getList(node, SQLasterisk.class).isEmpty();
    }

    /**
     * Joins the attribute strings with ", " and appends " as " plus the alias when an alias is
     * set. With no attributes, the alias alone is returned. If building the attributes fails, a
     * fixed message is returned instead of propagating the exception.
     */
    @Override
    public String toString() {
        try {
            final StringBuilder sb = new StringBuilder();
            for (Attribute attr : getAttributeList()) {
                if (!sb.toString().isEmpty()) {
                    sb.append(", ");
                }
                sb.append(attr.toString());
            }
            if (isAliasSet()) {
                if (!sb.toString().isEmpty()) {
                    sb.append(" as ");
                }
                sb.append(alias);
            }
            return sb.toString();
        } catch (SQLException ex) {
            return "cannot get string representation of column";
        }
    }

    /**
     * Typed walk over a value expression. It returns the inferred TypeResult or null, and throws
     * for any node kind it does not handle.
     */
    private TypeResult evaluateValueExpression(MetaData metaData, SQLvalue_expression valueExpression) throws SQLException {
        Node childNode = valueExpression.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) childNode);
        } else if (childNode instanceof SQLLogicalExpression) {
            return evaluateLogicalExpression(metaData, (SQLLogicalExpression) childNode);
        } else if (childNode instanceof SQLRelational) {
            return evaluateRelationExpression(metaData, (SQLRelational) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Accepts only a boolean_primary under a Logical root and types it through the same chain as a
     * plain boolean_primary root.
     */
    private TypeResult evaluateLogical(MetaData metaData, SQLLogical logicalNode) throws SQLException {
        Node childNode = logicalNode.jjtGetChild(0);
        if (childNode instanceof SQLboolean_primary) {
            return evaluateBooleanPrimary(metaData, (SQLboolean_primary) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private TypeResult evaluateLogicalExpression(MetaData metaData, SQLLogicalExpression logicalExpressionNode) throws SQLException {
        Node childNode = logicalExpressionNode.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) childNode);
        } else if (childNode instanceof SQLRelational) {
            return evaluateRelationExpression(metaData, (SQLRelational) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private TypeResult evaluateRelationExpression(MetaData metaData, SQLRelational relationalNode) throws SQLException {
        Node childNode = relationalNode.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Only the first child is typed, so "a + b" takes its type from a. When the first child is a
     * unary plus, the result is null, which initSQLType then turns into a kept or OTHER type.
     */
    private TypeResult evaluateAdditiveExpression(MetaData metaData, SQLAdditiveExpression additiveExpressionNode) throws SQLException {
        TypeResult result = null;
        Node childNode = additiveExpressionNode.jjtGetChild(0);
        if (childNode instanceof SQLMultiplicativeExpression) {
            result = evaluateMultiplicateExpression(metaData, (SQLMultiplicativeExpression) childNode);
        } else if (!(childNode instanceof SQLplus)) {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    /**
     * True as soon as the node's class passes SQLUtils.isAssignableFrom for one of the given
     * classes. An empty class list gives false.
     */
    private static boolean matches(Node node, Class... classes) {
        for (Class clazz : classes) {
            if (SQLUtils.isAssignableFrom(clazz, node.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed result types are chosen by node kind: predicate-like functions give BOOLEAN,
     * string-producing ones VARCHAR, toLong BIGINT, and length or position INTEGER.
     * Operand-dependent cases recurse instead. The earlier branches are tested first, so their
     * fixed types win for any node that also matches a later check.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private TypeResult evaluateMultiplicateExpression(MetaData metaData, SQLMultiplicativeExpression multiplicateExpressionNode) throws SQLException {
        TypeResult result = null;
        Node childNode = multiplicateExpressionNode.jjtGetChild(0);
        if (matches(childNode, SQLis_not_function.class, SQLcontains_function.class, SQLis_bit_set_function.class)) {
            result = new TypeResult(Types.BOOLEAN);
        } else if (matches(childNode, SQLtoString_function.class, SQLadd_function.class, SQLjson_pretty_function.class)) {
            result = new TypeResult(Types.VARCHAR);
        } else if (matches(childNode, SQLtoLong_function.class)) {
            result = new TypeResult(Types.BIGINT);
        } else if (matches(childNode, SQLjson_array_length_function.class, SQLposition_function.class)) {
            result = new TypeResult(Types.INTEGER);
        } else if (childNode instanceof SQLnumeric_primary) {
            result = evaluateNumericPrimary(metaData, (SQLnumeric_primary) childNode);
        } else if (childNode instanceof SQLbit_set_count_function) {
            result = evaluateBitSetCountFunction((SQLbit_set_count_function) childNode);
        } else if (childNode instanceof SQLbit_set_or_function) {
            result = evaluateBitSetOrFunction((SQLbit_set_or_function) childNode);
        } else if (childNode instanceof SQLin_function) {
            result = evaluateInFunction((SQLin_function) childNode);
        } else if (childNode instanceof SQLcoalesce_function) {
            // Each pass must yield a TypeResult equal to the first one, compared by Types code. A
            // differing code raises the mismatch error, and if every pass yields null the result
            // stays null.
            for (int i = 0; i < childNode.jjtGetNumChildren(); i++) {
                final TypeResult currentResult = evaluateBooleanPrimary(metaData, (SQLboolean_primary) childNode.jjtGetChild(0));
                if (result == null) {
                    result = currentResult;
                } else if (!(result.equals(currentResult))) {
                    throw new SQLException("types for coalesce does not match");
                }
            }
        } else if (!matches(childNode,
                SQLjson_array_elements_function.class,
                SQLjson_object_keys.class,
                SQLjson_array_elements_text_function.class,
                SQLtrunc_function.class,
                SQLhttp.class,
                SQLselect.class,
                SQLarray_to_string_function.class)) {
            // Nodes from the list above pass through with a null result. Anything else must be a
            // boolean_primary, whose type is inferred recursively.
            if (!(childNode instanceof SQLboolean_primary)) {
                throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
            }
            result = evaluateBooleanPrimary(metaData, (SQLboolean_primary) childNode);
        }
        return result;
    }

    /**
     * Always BOOLEAN; the argument is not inspected.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private static TypeResult evaluateBitSetOrFunction(SQLbit_set_or_function bitSetOrNode) throws SQLException {
        return new TypeResult(Types.BOOLEAN);
    }

    /**
     * Always BOOLEAN; the argument is not inspected.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private static TypeResult evaluateInFunction(SQLin_function inNode) throws SQLException {
        return new TypeResult(Types.BOOLEAN);
    }

    /**
     * Always INTEGER; the argument is not inspected.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private static TypeResult evaluateBitSetCountFunction(SQLbit_set_count_function bitSetCountNode) throws SQLException {
        return new TypeResult(Types.INTEGER);
    }

    /**
     * The first child gives the base type, and an optional second cast child overrides it
     * entirely. Example: "c::text" is VARCHAR whatever c is, and "c::xml" is SQLXML. Cast names
     * are matched case-sensitively, and any other name, such as "int", throws
     * SQLFeatureNotSupportedException.
     */
    private TypeResult evaluateNumericPrimary(MetaData metaData, SQLnumeric_primary numericPrimaryNode) throws SQLException {
        TypeResult result = evaluateValueExpressionPrimary(metaData, (SQLvalue_expression_primary) numericPrimaryNode.jjtGetChild(0));
        if (numericPrimaryNode.jjtGetNumChildren() > 1) {
            SQLcast castNode = (SQLcast) numericPrimaryNode.jjtGetChild(1);
            SQLnewTypeVar newTypeVarNode = (SQLnewTypeVar) castNode.jjtGetChild(0);
            String destType = newTypeVarNode.jjtGetValue().toString();
            switch (destType) {
                case "json":
                    result = new TypeResult(Types.OTHER);
                    break;
                case "text":
                    result = new TypeResult(Types.VARCHAR);
                    break;
                case "xml":
                    result = new TypeResult(Types.SQLXML);
                    break;
                case "macAddr":
                case "inet":
                    result = new TypeResult(Types.OTHER);
                    break;
                case "timestamp":
                    result = new TypeResult(Types.TIMESTAMP);
                    break;
                case "date":
                    result = new TypeResult(Types.DATE);
                    break;
                default:
                    throw new SQLFeatureNotSupportedException(destType);
            }
        }
        return result;
    }

    /**
     * A column reference is typed through MetaData, a literal by its token kind, and a set
     * function by its aggregate kind.
     */
    private TypeResult evaluateValueExpressionPrimary(MetaData metaData, SQLvalue_expression_primary valueExpressionPrimaryNode) throws SQLException {
        TypeResult result;
        Node childNode = valueExpressionPrimaryNode.jjtGetChild(0);
        if (childNode instanceof SQLcolumn_reference) {
            result = evaluateColumnReference(metaData, (SQLcolumn_reference) childNode);
        } else if (childNode instanceof SQLasn1Value) {
            result = evaluateAsn1Value((SQLasn1Value) childNode);
        } else if (childNode instanceof SQLset_function_specification) {
            result = evaluateSetFunction((SQLset_function_specification) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    /**
     * COUNT yields INTEGER and string_agg yields VARCHAR, regardless of their arguments.
     */
    private static TypeResult evaluateSetFunction(SQLset_function_specification setFunctionNode) throws SQLException {
        TypeResult result;
        Node childNode = setFunctionNode.jjtGetChild(0);
        if (childNode instanceof SQLaggregatorCount) {
            result = new TypeResult(Types.INTEGER);
        } else if (childNode instanceof SQLstringAggregator) {
            result = new TypeResult(Types.VARCHAR);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    /**
     * Integer literals give INTEGER, character strings VARCHAR, true and false BOOLEAN, and the
     * null literal Types.NULL.
     */
    private static TypeResult evaluateAsn1Value(SQLasn1Value asn1ValueNode) throws SQLException {
        TypeResult result;
        Node childNode = asn1ValueNode.jjtGetChild(0);
        if (childNode instanceof SQLinteger) {
            result = new TypeResult(Types.INTEGER);
        } else if (childNode instanceof SQLCharString) {
            result = new TypeResult(Types.VARCHAR);
        } else if (matches(childNode, SQLtrue_para.class, SQLfalse_para.class)) {
            result = new TypeResult(Types.BOOLEAN);
        } else if (childNode instanceof SQLnullValue) {
            result = new TypeResult(Types.NULL);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    private TypeResult evaluateColumnReference(MetaData metaData, SQLcolumn_reference columnReferenceNode) throws SQLException {
        TypeResult result;
        Node childNode = columnReferenceNode.jjtGetChild(0);
        if (childNode instanceof SQLcolumn_name) {
            result = evaluateColumnName(metaData, (SQLcolumn_name) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    private TypeResult evaluateColumnName(MetaData metaData, SQLcolumn_name columnNameNode) throws SQLException {
        TypeResult result;
        SimpleNode childNode = (SimpleNode) columnNameNode.jjtGetChild(0);
        if (childNode instanceof SQLactual_identifier) {
            result = evaluateActualIdentifier(metaData, (SQLactual_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    private TypeResult evaluateActualIdentifier(MetaData metaData, SQLactual_identifier actualIdentifierNode) throws SQLException {
        TypeResult result;
        Node childNode = actualIdentifierNode.jjtGetChild(0);
        if (childNode instanceof SQLregular_identifier) {
            result = evaluateRegularIdentifier(metaData, (SQLregular_identifier) childNode);
        } else if (childNode instanceof SQLdelimited_identifier) {
            result = evaluateDelimitedIdentifier(metaData, (SQLdelimited_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    private static TypeResult evaluateDelimitedIdentifier(MetaData metaData, SQLdelimited_identifier delimitedIdentifierNode) throws SQLException {
        final String[] regularIdentifier = (String[]) delimitedIdentifierNode.jjtGetValue();
        return null;
    }

    /**
     * MetaData is asked for the type of the name part id[1], with this column as context, before
     * the child kind is checked. Only a jsonPath child is then accepted; any other child throws
     * after the lookup has already run.
     */
    private TypeResult evaluateRegularIdentifier(MetaData metaData, SQLregular_identifier regularIdentifierNode) throws SQLException {
        TypeResult result;
        Node childNode = regularIdentifierNode.jjtGetChild(0);
        final String[] regularIdentifier = (String[]) regularIdentifierNode.jjtGetValue();
        result = metaData.getTypeResult(regularIdentifier[1], this);
        if (childNode instanceof SQLjsonPath) {
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
        return result;
    }

    /**
     * This typed chain mirrors the untyped one: it follows the first child of boolean_primary,
     * then predicate, then comparison predicate.
     */
    private TypeResult evaluateBooleanPrimary(MetaData metaData, SQLboolean_primary primaryNode) throws SQLException {
        return evaluatePredicate(metaData, (SQLpredicate) primaryNode.jjtGetChild(0));
    }

    private TypeResult evaluatePredicate(MetaData metaData, SQLpredicate predicateNode) throws SQLException {
        return evaluateComparisonPredicate(metaData, (SQLcomparison_predicate) predicateNode.jjtGetChild(0));
    }

    private TypeResult evaluateComparisonPredicate(MetaData metaData, SQLcomparison_predicate comparisonPredicateNode) throws SQLException {
        return evaluateValueExpression(metaData, (SQLvalue_expression) comparisonPredicateNode.jjtGetChild(0));
    }

    /**
     * Untyped dispatch over a value expression. Its unsupported case throws without a message,
     * unlike the other walkers.
     */
    private static void evaluateValueExpression(SQLvalue_expression valueExpressionNode, List<Variable> variables) throws SQLException {
        Node childNode = valueExpressionNode.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            evaluateAdditiveExpression((SQLAdditiveExpression) childNode, variables);
        } else if (childNode instanceof SQLLogicalExpression) {
            evaluateLogicalExpression((SQLLogicalExpression) childNode, variables);
        } else if (childNode instanceof SQLRelational) {
            evaluateRelationExpression((SQLRelational) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * Walks either an additive or a relational child of a logical expression and rejects any other
     * kind.
     */
    private static void evaluateLogicalExpression(SQLLogicalExpression logicalExpressionNode, List<Variable> variables) throws SQLException {
        Node childNode = logicalExpressionNode.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            evaluateAdditiveExpression((SQLAdditiveExpression) childNode, variables);
        } else if (childNode instanceof SQLRelational) {
            evaluateRelationExpression((SQLRelational) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private void evaluateLogical(SQLLogical logicalNode, List<Variable> variables) throws SQLException {
        Node childNode = logicalNode.jjtGetChild(0);
        if (childNode instanceof SQLboolean_primary) {
            evaluateBooleanPrimary((SQLboolean_primary) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Every child of a relational node is walked and must be an additive expression, so "a < b"
     * records a and then b.
     */
    private static void evaluateRelationExpression(SQLRelational relationalNode, List<Variable> variables) throws SQLException {
        for (int i = 0; i < relationalNode.jjtGetNumChildren(); i++) {
            Node childNode = relationalNode.jjtGetChild(i);
            evaluateAdditiveExpression((SQLAdditiveExpression) childNode, variables);
        }
    }

    /**
     * Visits every child, skipping plus and minus operator nodes. "a - b + c" therefore records a,
     * b and c in that order, and any other node kind throws.
     */
    private static void evaluateAdditiveExpression(SQLAdditiveExpression additiveExpressionNode, List<Variable> variables) throws SQLException {
        for (int i = 0; i < additiveExpressionNode.jjtGetNumChildren(); i++) {
            Node childNode = additiveExpressionNode.jjtGetChild(i);
            if (childNode instanceof SQLMultiplicativeExpression) {
                evaluateMultiplicateExpression((SQLMultiplicativeExpression) childNode, variables);
            } else if (!matches(childNode, SQLplus.class, SQLminus.class)) {
                throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
            }
        }
    }

    @SuppressWarnings("UnnecessaryBoxing")
    private static void evaluateMultiplicateExpression(SQLMultiplicativeExpression multiplicateExpressionNode, List<Variable> variables) throws SQLException {
        Node childNode = multiplicateExpressionNode.jjtGetChild(0);
        // The order of these checks does not change which variables are recorded, because each
        // branch handles a distinct node kind. Any kind not listed throws.
        if (matches(childNode,
                SQLjson_array_length_function.class,
                SQLjson_array_elements_function.class,
                SQLjson_array_elements_text_function.class,
                SQLjson_object_keys.class,
                SQLtrunc_function.class,
                SQLselect.class,
                SQLhttp.class,
                SQLarray_to_string_function.class,
                SQLjson_pretty_function.class,
                SQLposition_function.class)) {
            // these functions contribute no variables
        } else if (childNode instanceof SQLcoalesce_function) {
            // Every coalesce argument is walked, so coalesce(a, b) records both a and b.
            evaluateCoalesceFunction((SQLcoalesce_function) childNode, variables);
        } else if (childNode instanceof SQLnumeric_primary) {
            evaluateNumericPrimary((SQLnumeric_primary) childNode, variables);
        } else if (childNode instanceof SQLis_bit_set_function) {
            evaluateIsBitSetFunction((SQLis_bit_set_function) childNode, variables);
        } else if (childNode instanceof SQLbit_set_or_function) {
            evaluateBitSetOrFunction((SQLbit_set_or_function) childNode, variables);
        } else if (childNode instanceof SQLin_function) {
            evaluateInFunction((SQLin_function) childNode, variables);
        } else if (childNode instanceof SQLbit_set_count_function) {
            evaluateBitSetCountFunction((SQLbit_set_count_function) childNode, variables);
        } else if (childNode instanceof SQLcontains_function) {
            evaluateContainsFunction((SQLcontains_function) childNode, variables);
        } else if (childNode instanceof SQLtoString_function) {
            evaluateToStringFunction((SQLtoString_function) childNode, variables);
        } else if (childNode instanceof SQLtoLong_function) {
            evaluateToLongFunction((SQLtoLong_function) childNode, variables);
        } else if (childNode instanceof SQLis_not_function) {
            evaluateIsNotFunction((SQLis_not_function) childNode, variables);
        } else if (childNode instanceof SQLadd_function) {
            evaluateAddFunction((SQLadd_function) childNode, variables);
        } else if (childNode instanceof SQLboolean_primary) {
            evaluateBooleanPrimary((SQLboolean_primary) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Each child of contains must be a value expression, and all of them are walked.
     */
    private static void evaluateContainsFunction(SQLcontains_function containsNode, List<Variable> variables) throws SQLException {
        for (int i = 0; i < containsNode.jjtGetNumChildren(); i++) {
            Node childNode = containsNode.jjtGetChild(i);
            if (childNode instanceof SQLvalue_expression) {
                evaluateValueExpression((SQLvalue_expression) childNode, variables);
            } else {
                throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
            }
        }
    }

    private static void evaluateCoalesceFunction(SQLcoalesce_function coalesceNode, List<Variable> variables) throws SQLException {
        for (int i = 0; i < coalesceNode.jjtGetNumChildren(); i++) {
            Node childNode = coalesceNode.jjtGetChild(i);
            if (childNode instanceof SQLboolean_primary) {
                evaluateBooleanPrimary((SQLboolean_primary) childNode, variables);
            } else {
                throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
            }
        }
    }

    /**
     * A column name must wrap an actual identifier, which is either delimited or regular.
     */
    private static void evaluateColumnName(SQLcolumn_name columnNameNode, List<Variable> variables) throws SQLException {
        final SimpleNode node = (SimpleNode) columnNameNode.jjtGetChild(0);
        if (node instanceof SQLactual_identifier) {
            evaluateActualIdentifier((SQLactual_identifier) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(node.getClass().getName());
        }
    }

    private static void evaluateActualIdentifier(SQLactual_identifier actualIdentifierNode, List<Variable> variables) throws SQLException {
        final Node childNode = actualIdentifierNode.jjtGetChild(0);
        if (childNode instanceof SQLdelimited_identifier) {
            evaluateDelimitedIdentifier((SQLdelimited_identifier) childNode, variables);
        } else if (childNode instanceof SQLregular_identifier) {
            evaluateRegularIdentifier((SQLregular_identifier) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Appends one Variable built from the node's stored identifier array.
     */
    private static void evaluateDelimitedIdentifier(SQLdelimited_identifier delimitedIdentifierNode, List<Variable> variables) throws SQLException {
        variables.add(Variable.init((String[]) delimitedIdentifierNode.jjtGetValue()));
    }

    /**
     * Duplicates are kept. "a + a" records two variables, which makes getColumnName, getTableName
     * and getSyntax return null for that column.
     */
    private static void evaluateRegularIdentifier(SQLregular_identifier regularIdentifierNode, List<Variable> variables) throws SQLException {
        variables.add(Variable.init((String[]) regularIdentifierNode.jjtGetValue()));
    }

    private static void evaluateNumericPrimary(SQLnumeric_primary numericPrimaryNode, List<Variable> variables) throws SQLException {
        evaluateValueExpressionPrimary((SQLvalue_expression_primary) numericPrimaryNode.jjtGetChild(0), variables);
    }

    private static void evaluateValueExpressionPrimary(SQLvalue_expression_primary valueExpressionPrimaryNode, List<Variable> variables) throws SQLException {
        final Node childNode = valueExpressionPrimaryNode.jjtGetChild(0);
        if (childNode instanceof SQLcolumn_reference) {
            evaluateColumnReference((SQLcolumn_reference) childNode, variables);
        } else if (childNode instanceof SQLasn1Value) {
            // literals reference no variables
        } else if (childNode instanceof SQLset_function_specification) {
            // Set functions add the identifiers they aggregate.
            evaluateSetFunction((SQLset_function_specification) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateSetFunction(SQLset_function_specification setNode, List<Variable> variables) throws SQLException {
        final Node childNode = setNode.jjtGetChild(0);
        if (childNode instanceof SQLaggregatorCount) {
            evaluateAggregatorCount((SQLaggregatorCount) childNode, variables);
        } else if (childNode instanceof SQLstringAggregator) {
            evaluateStringAggregator((SQLstringAggregator) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Only the aggregated identifier is recorded; the separator child is not walked.
     */
    private static void evaluateStringAggregator(SQLstringAggregator stringAggregatorNode, List<Variable> variables) throws SQLException {
        final Node childNode = stringAggregatorNode.jjtGetChild(0);
        if (childNode instanceof SQLregular_identifier) {
            evaluateRegularIdentifier((SQLregular_identifier) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateToStringFunction(SQLtoString_function toStringNode, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) toStringNode.jjtGetChild(0), variables);
    }

    /**
     * Like the toString function, this walks only the column name in its first child.
     */
    private static void evaluateToLongFunction(SQLtoLong_function toLongNode, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) toLongNode.jjtGetChild(0), variables);
    }

    /**
     * The first child of is_not must be a value expression, which is walked for its identifiers.
     */
    private static void evaluateIsNotFunction(SQLis_not_function isNotNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) isNotNode.jjtGetChild(0);
        if (childNode instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * The first child must be a character string, which adds no variables.
     */
    private static void evaluateAddFunction(SQLadd_function addNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) addNode.jjtGetChild(0);
        if (childNode instanceof SQLCharString) {
            evaluateCharString((SQLCharString) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateColumnReference(SQLcolumn_reference columnReferenceNode, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) columnReferenceNode.jjtGetChild(0), variables);
    }

    /**
     * The first child is either a column name, which adds its identifier, or an integer, which
     * adds nothing.
     */
    private static void evaluateIsBitSetFunction(SQLis_bit_set_function isBitSetNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) isBitSetNode.jjtGetChild(0);
        if (childNode instanceof SQLcolumn_name) {
            evaluateColumnName((SQLcolumn_name) childNode, variables);
        } else if (childNode instanceof SQLinteger) {
            evaluateInteger((SQLinteger) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateBitSetOrFunction(SQLbit_set_or_function bitSetOrNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) bitSetOrNode.jjtGetChild(0);
        if (childNode instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateBitSetCountFunction(SQLbit_set_count_function bitSetCountNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) bitSetCountNode.jjtGetChild(0);
        if (childNode instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    private static void evaluateInFunction(SQLin_function inNode, List<Variable> variables) throws SQLException {
        final SimpleNode childNode = (SimpleNode) inNode.jjtGetChild(0);
        if (childNode instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) childNode, variables);
        } else {
            throw new SQLFeatureNotSupportedException(childNode.getClass().getName());
        }
    }

    /**
     * Integer literals add no variables.
     */
    private static void evaluateInteger(SQLinteger integerNode, List<Variable> variables) throws SQLException {
    }

    /**
     * Character strings add no variables.
     */
    private static void evaluateCharString(SQLCharString charStringNode, List<Variable> variables) throws SQLException {
    }

    /**
     * A column-name child is recorded. Any other first child adds nothing and is not rejected.
     */
    private static void evaluateAggregatorCount(SQLaggregatorCount aggregatorCountNode, List<Variable> variables) throws SQLException {
        final Node childNode = aggregatorCountNode.jjtGetChild(0);
        if (childNode instanceof SQLcolumn_name) {
            evaluateColumnName((SQLcolumn_name) childNode, variables);
        }
    }

    /**
     * Stores the code as given, null included. A null here lets initType fall back to OTHER when
     * inference also yields nothing.
     */
    void setType(Integer type) {
        this.type = type;
    }

}
