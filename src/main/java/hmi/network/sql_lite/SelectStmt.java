package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.RPNEvaluator;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Representation of SQL-'select' statement.
 */
public class SelectStmt implements Statement {

    /**
     * Format passed to getTables; SQL is its only constant, and getTables only hands it on to the
     * tables of column sub-selects.
     */
    public enum Format {

        SQL
    };

    /**
     * Bit flags combined with | to choose which table kinds getTables returns; each is a distinct
     * power of two, so each can be tested on its own with &. For example FROM_TABLE | UNION_TABLE
     * is 5, and 5 & JOINED_TABLE is 0, so joins are left out.
     */
    public static final int FROM_TABLE = 1;
    public static final int JOINED_TABLE = 2;
    public static final int UNION_TABLE = 4;
    public static final int COLUMN_SELECT_TABLE = 8;

    /**
     * Alias given to a select column that ends up with neither an alias nor a column name, and to
     * a json-path column whose path node has children.
     */
    private static final String UNNAMED_COLUMN = "?column?";

    /**
     * Default aliases for columns without an explicit alias that contain a count aggregator or a
     * string aggregator. The string check runs even after the count check has set an alias, so a
     * column holding both is named AGGREGATION.
     */
    private static final String COL_AGGREGATION_COUNT_NAME = "COUNT";
    private static final String COL_AGGREGATION_STRING_NAME = "AGGREGATION";

    /**
     * Metadata provider used to resolve table names, check columns and joins and look up types; it
     * is handed unchanged to every nested SelectStmt this one creates.
     */
    private MetaData metaData;

    /**
     * Original SQL-statement.
     */
    private String statement;

    /**
     * List of view name mapped to the view:select.
     */
    Map<String, SQLselect> viewMap = Collections.emptyMap();

    /**
     * Root of the parse tree this statement reads. Its first child is the query expression, and
     * the order-by clause and any union tables hang directly under it. The field is final, but
     * removeUnion replaces its children array.
     */
    private final SQLselect selectNode;

    /**
     * Select of the view used as base table.
     */
    private SQLselect viewSelect;

    /**
     * Select-list columns in written order. The list is empty for a bare asterisk, which
     * isStarRequest treats as a star request. initAndCheck fills it once; setColumns later
     * replaces its contents and setColumnList appends to it, and getColumns hands out this same
     * list.
     */
    List<Column> columnList = new ArrayList<>();

    /**
     * The SQL transformer.
     */
    final SQLTransformer sqlTransformer;

    /**
     * Passed to each Column built from the select list and to every nested SelectStmt.
     */
    final XmlDocHelper xmlHelper;

    /**
     * Two selects are equal when their statement texts match. Two statements whose text was set to
     * N/A by setColumns therefore compare equal whatever their columns.
     */
    @Override
    public boolean equals(final Object anotherObject) {
        if (anotherObject instanceof SelectStmt) {
            final SelectStmt anotherSelect = (SelectStmt) anotherObject;
            return toString().equals(anotherSelect.toString());
        }

        return false;
    }

    /**
     * Compares each additional object to all elements in the base list. Adds
     * the object if no equal object is found.
     *
     * @param baseList base list.
     * @param additionalList objects to add.
     */
    static void addAllIfAbsent(final List<Attribute> baseList, final List<Attribute> additionalList) {
        for (final Attribute newObject : additionalList) {
            if (!baseList.contains(newObject)) {
                baseList.add(newObject);
            }
        }
    }

    /**
     * Compares each additional object to all elements in the base list. Adds
     * the object if no equal object is found.
     *
     * @param metaData result metadata providing the column types.
     * @param baseList base list.
     * @param additionalList objects to add.
     */
    private void addAllIfAbsent(final ResultMetaData metaData,
            final List<Attribute> baseList, final List<Attribute> additionalList) throws SQLException {
        // Only newly added attributes get their type overwritten from the result metadata, looked
        // up by column name; an attribute already in baseList keeps its old type.
        for (final Attribute newObject : additionalList) {
            if (!baseList.contains(newObject)) {
                if (metaData.hasColumnName(newObject.getColumnName())) {
                    final int colIndex = metaData.getColumnIndex(newObject.getColumnName());
                    newObject.setType(metaData.getColumnType(colIndex));
                }
                baseList.add(newObject);
            }
        }
    }

    /**
     * Parses the statement and stores the query attributes.
     *
     * @param provider the MetaData object.
     * @param xmlHelper the XML helper.
     * @param sqlTransformer the SQL transformer.
     * @param selectNode the select node.
     * @param statement the statement text.
     */
    SelectStmt(final MetaData provider,
            final XmlDocHelper xmlHelper,
            final SQLTransformer sqlTransformer, final SQLselect selectNode,
            final String statement) throws SQLException {
        // Delegates with a null view map, which the main constructor replaces with the empty map,
        // so a from name is never treated as a view for statements built this way.
        this(provider, xmlHelper, sqlTransformer, null, selectNode, statement);
    }

    /**
     * Fields are set before initAndCheck because it reads selectNode, metaData, viewMap and
     * xmlHelper. The text is rebuilt only afterwards, so while the checks run a null text is still
     * null and shows up as null in error messages that quote the statement.
     */
    SelectStmt(final MetaData metaData,
            final XmlDocHelper xmlHelper,
            final SQLTransformer sqlTransformer,
            final Map<String, SQLselect> viewMap, final SQLselect selectNode,
            final String statement) throws SQLException {
        this.selectNode = selectNode;
        this.metaData = metaData;
        // A null map is replaced by the empty map so the lookup in initAndCheck needs no null
        // check.
        if (viewMap != null) {
            this.viewMap = viewMap;
        }
        this.statement = statement;
        this.sqlTransformer = sqlTransformer;
        this.xmlHelper = xmlHelper;

        // The metadata receives this statement before initAndCheck calls back into it to resolve
        // tables and check columns.
        metaData.loadRequiredMib(this);

        initAndCheck();

        // Nested statements pass null text, and it is then rebuilt from the tree so toString and
        // equals have something to compare. Views and some nested selects pass N/A instead and
        // keep it.
        if (this.statement == null) {
            final StringBuilder sb = new StringBuilder();
            printRecursiveNode(selectNode, sb);
            this.statement = sb.toString();
        }
    }

    /**
     * Pre-order walk: a node is printed before its children, left to right. printNode emits text
     * only for identifiers, integers, relational operators, string literals and a few keywords,
     * and skips every other node, so the result only approximates the written SQL.
     */
    private void printRecursiveNode(final Node node, final StringBuilder output) {
        printNode(node, output);
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            printRecursiveNode(node.jjtGetChild(i), output);
        }
    }

    private void printNode(
            final Node childNode,
            final StringBuilder sb) {
        // Identifier values are two-element arrays of qualifier and name: {"t", "a"} prints t.a
        // and {null, "a"} prints a.
        if (childNode instanceof SQLregular_identifier) {
            final String[] s = (String[]) ((SQLregular_identifier) childNode).value;
            if (s[0] != null) {
                sb.append(s[0]).append(".");
            }
            sb.append(s[1]);
        } else if (childNode instanceof SQLdelimited_identifier) {
            final String[] s = (String[]) ((SQLdelimited_identifier) childNode).value;
            if (s[0] != null) {
                sb.append(s[0]).append(".");
            }
            sb.append(s[1]);
        } else if (childNode instanceof SQLinteger) {
            final String s = ((SQLinteger) childNode).value.toString();
            sb.append(" ").append(s).append(" ");
        } else if (childNode instanceof SQLRelational) {
            final String s = ((SQLRelational) childNode).value.toString();
            sb.append(" ").append(s).append(" ");
        } else if (childNode instanceof SQLas_clause) {
            sb.append(" as ");
        } else if (childNode instanceof SQLselect) {
            sb.append("select ");
        } else if (childNode instanceof SQLfrom_clause) {
            sb.append(" from ");
        } else if (childNode instanceof SQLwhere_clause) {
            sb.append(" where ");
        } else if (childNode instanceof SQLCharString) {
            sb.append("'").append(((SQLCharString) childNode).value.toString()).append("'");
        }
    }

    /**
     * Builds columnList from the select list, checks the statement and types the columns by data
     * source. It assumes a fixed tree shape: the select node's first child is the query
     * expression, whose first child is the select list. Sub-selects, derived tables and views are
     * checked by building nested SelectStmt instances, which run this same method.
     */
    final void initAndCheck() throws SQLException {
        final SQLquery_expression queryExpressionNode = ((SQLquery_expression) this.selectNode.jjtGetChild(0));

        // Columns are gathered locally and appended to columnList only after every entry has been
        // built, so an exception on a later entry leaves columnList untouched.
        final List<Column> colList = new ArrayList<>();
        final SQLselect_list selectList = (SQLselect_list) queryExpressionNode.jjtGetChild(0);
        final SimpleNode node = (SimpleNode) selectList.jjtGetChild(0);
        // Only the first entry decides between star and column list: if it is an asterisk, the
        // remaining entries are not read, and a first entry that is neither asterisk nor sublist
        // is rejected.
        if (!(node instanceof SQLasterisk)) {
            if (node instanceof SQLselect_sublist) {
                for (int i = 0; i < selectList.jjtGetNumChildren(); i++) {
                    final SimpleNode subList = (SimpleNode) selectList.jjtGetChild(i);
                    final SQLderived_column derivedColumnNode = (SQLderived_column) subList.jjtGetChild(0);
                    final Column column = new Column(xmlHelper, derivedColumnNode);
                    // A column holding a new-type variable takes its alias from the variable's
                    // value when the sibling json-path node (second child of the variable's
                    // parent) has no children; otherwise it is named ?column?.
                    final List<SQLnewTypeVar> newTypeVarNodeList = SQLUtils.getList(column.node, SQLnewTypeVar.class);

                    if (!newTypeVarNodeList.isEmpty()) {
                        final SQLnewTypeVar newTypeVarNode = newTypeVarNodeList.get(0);
                        final SQLjsonPath jsonPathNode = (SQLjsonPath) newTypeVarNode.jjtGetParent().jjtGetChild(1);
                        if (jsonPathNode.jjtGetNumChildren() == 0) {
                            column.setAlias(newTypeVarNodeList.get(0).jjtGetValue().toString());
                        } else {
                            column.setAlias(UNNAMED_COLUMN);
                        }
                    }

                    // Runs after the json-based default and before the aggregator defaults below,
                    // which only apply when no alias is set by this point.
                    SQLUtils.initAlias(derivedColumnNode, column);

                    // Raw list reused for both aggregator searches; it is cleared in between so
                    // that a count found by the first search does not count as a string
                    // aggregator.
                    final List l = new ArrayList();
                    if (!column.isAliasSet()) {
                        SQLUtils.getAllChilds(column.node, SQLaggregatorCount.class, l, SQLselect.class);

                        if (!l.isEmpty()) {
                            column.setAlias(COL_AGGREGATION_COUNT_NAME);
                        }
                        l.clear();
                        SQLUtils.getAllChilds(column.node, SQLstringAggregator.class, l, SQLselect.class);
                        if (!l.isEmpty()) {
                            column.setAlias(COL_AGGREGATION_STRING_NAME);
                        }
                    }

                    // The last fallback: a column still without alias and without a column name is
                    // named ?column?.
                    if (!column.isAliasSet() && column.getColumnName() == null) {
                        column.setAlias(UNNAMED_COLUMN);
                    }

                    // For a scalar sub-select the inner select node is first marked with this
                    // statement as its value, which checkColumns reads through getOuterSelect. The
                    // inner statement is built only after that, because its constructor runs the
                    // checks at once. The outer column then takes the alias and type of the inner
                    // statement's first column.
                    if (column.isSubSelect()) {
                        final List<SQLselect> subSelectNodeList = SQLUtils.getList(derivedColumnNode, SQLselect.class);
                        subSelectNodeList.get(0).jjtSetValue(this);
                        final SelectStmt s = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap,
                                subSelectNodeList.get(0), null);
                        column.setAlias(s.getColumns().get(0).getAlias());
                        column.setType(s.getColumns().get(0).getType());
                    }
                    colList.add(column);
                }

            } else {
                throw new SQLFeatureNotSupportedException("Node not supported: " + node);
            }
        }

        // From here on the checks read the parsed columns through columnList and getColumns.
        columnList.addAll(colList);

        // A derived table must carry a correlation name, otherwise ALIAS_MISSING is raised;
        // getDerivedTableName builds the inner statement to learn its from table.
        final SQLderived_table derivedTable = getDerivedTable();

        if (null != derivedTable) {
            final TableName derivedTableName = getDerivedTableName(derivedTable);

            if (!derivedTableName.isAliasSet()) {
                throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.ALIAS_MISSING.getCode());
            }
            // Columns are checked against the inner from table only when the inner statement
            // yields a non-empty fully qualified name.
            if (!derivedTableName.getFullyQualifiedName().isEmpty()) {
                this.metaData.checkAndInitColumns(this, new ObjectName(derivedTableName.getFullyQualifiedName()));
            }
        }

        // getFromWithoutCheck builds the name from the syntax alone, so a from name that is a key
        // in viewMap can be found before any metadata resolution is tried.
        if (this.getFromWithoutCheck() != null) {
            final String fullyQualifiedName = this.getFromWithoutCheck().getFullyQualifiedName();
            final SQLselect view = this.viewMap.get(fullyQualifiedName);
            // For a real table the name is resolved through the metadata and its columns set up;
            // then joins, order by and where are checked, and each column's type is read from the
            // metadata last, so types are only looked up on a statement that passed the checks.
            if (view == null) {
                ObjectName objectName = new ObjectName(fullyQualifiedName);
                objectName = this.metaData.checkAndSetupObjectName(objectName, fullyQualifiedName);
                this.metaData.checkAndInitColumns(this, objectName);

                this.checkConditionalJoin();
                this.checkOrderBy();
                this.checkWhere();

                for (final Column column : columnList) {
                    column.initType(this.metaData);
                }
            } else {
                // For a view, the view's select node is kept for getViewSelect and built as its
                // own statement with text N/A, and this statement's columns copy types from
                // matching view columns. The join, order-by and where checks of the table branch
                // are not run here.
                this.viewSelect = view;
                final SelectStmt viewSelectStmt = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap,
                        view, "N/A");

                this.checkAndInitColumnsForViewTable(viewSelectStmt);
            }
        } else if (isCommandLine()) {
            if (this.columnList.size() != 1) {
                /**
                 * Only a single column is allowed for the command line select.
                 */
                throw new SQLFeatureNotSupportedException();
            }
            this.columnList.get(0).setType(Types.VARCHAR);
        } else if (isHTTP()) {
            for (final Column column : columnList) {
                column.initType(this.metaData);
                if (column.getType() != Types.SQLXML) {
                    column.setType(Types.VARCHAR);
                }
            }
        } else {
            // With no plain from table and neither a command-line nor an HTTP source, an
            // xml_columns clause, if present, sets the types by position; otherwise the types come
            // from the metadata.
            final List<SQLxml_columns> xmlColumnList = SQLUtils.getList(this.getRootNode(), SQLxml_columns.class);
            if (xmlColumnList.isEmpty()) {
                for (final Column column : columnList) {
                    column.initType(this.metaData);
                }
            } else {
                this.init(xmlColumnList.get(0));
            }
        }
    }

    /**
     * Replaces the contents of the existing list, so lists obtained earlier from getColumns see
     * the change. The text is set to N/A because it no longer matches the columns, and equals and
     * toString then work on N/A.
     */
    void setColumns(final List<Column> newColumns) {
        this.columnList.clear();
        this.columnList.addAll(newColumns);
        this.statement = "N/A";
    }

    /**
     * Scans the children from index 1 and cuts the array at the first one equal to u, dropping it
     * and every child after it. Every child from index 1 is cast to SQLunionTable, so only union
     * tables may follow the query expression here.
     */
    void removeUnion(final SQLunionTable u) {
        for (int j = 1; j < this.selectNode.jjtGetNumChildren(); j++) {
            final SQLunionTable n = (SQLunionTable) this.selectNode.jjtGetChild(j);
            if (n.equals(u)) {
                this.selectNode.children = Arrays.copyOfRange(selectNode.children, 0, j);
            }
        }
    }

    /**
     * Types are assigned by position: the i-th xml column's type name, lower-cased, goes to the
     * i-th select column. For example, with columns a and b and xml columns INT, TEXT, DATE, a
     * gets int, b gets text, and DATE is ignored because there is no third column.
     */
    private void init(final SQLxml_columns xmlColumnsNode) throws SQLException {
        for (int i = 0; i < xmlColumnsNode.jjtGetNumChildren(); i++) {
            final SQLxml_column columnNode = (SQLxml_column) xmlColumnsNode.jjtGetChild(i);
            final String type = columnNode.jjtGetValue().toString().toLowerCase();
            if (this.columnList.size() > i) {
                this.columnList.get(i).setType(type);
            }
        }
    }

    /**
     * Returns true as soon as any of the classes occurs under the query expression; with no
     * classes given it returns false.
     */
    boolean contains(final Class... clazzArray) {
        for (final Class clazz : clazzArray) {
            if (this.containsOneOrMoreElement(clazz)) {
                return true;
            }
        }
        return false;
    }

    private <T> boolean containsOneOrMoreElement(final Class<T> clazz) {
        final List<T> l = SQLUtils.getList(this.getRootNode(), clazz);
        return l.size() >= 1;
    }

    /**
     * Each column copies the type of the first view column whose table column name it has as a
     * label; columns without a match keep their type, and star requests are left untouched.
     */
    private void checkAndInitColumnsForViewTable(final SelectStmt baseSelect) throws SQLException {
        if (!isStarRequest()) {
            for (final Column column : this.getColumns()) {
                for (final Column baseColumn : baseSelect.columnList) {
                    if (column.hasLabel(baseColumn.getTableColumnNameAsObject())) {
                        column.setType(baseColumn.getType());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each sort key must match the label of some select column, as hasLabel decides, or
     * ORDER_BY_COLUMN_MISSING is raised. Star requests skip the check. Each sort key is expected
     * to hold a column name node.
     */
    private void checkOrderBy() throws SQLException {
        final SQLorder_by_clause orderByClause = this.getOrderBy();
        if (orderByClause != null) {
            final SQLsort_specification_list sortSpecList = SQLUtils.getDirectChild(orderByClause, SQLsort_specification_list.class);

            if (!isStarRequest()) {
                for (int i = 0; i < sortSpecList.jjtGetNumChildren(); i++) {
                    final SQLsort_specification sortSpec = (SQLsort_specification) sortSpecList.jjtGetChild(i);
                    final SQLsort_key sortKey = SQLUtils.getDirectChild(sortSpec, SQLsort_key.class);
                    final SQLcolumn_name columnName = SQLUtils.getDirectChild(sortKey, SQLcolumn_name.class);
                    final ColumnName colName = SQLUtils.getColumnName(columnName);
                    boolean found = false;
                    for (final Column col : getColumns()) {
                        if (col.hasLabel(colName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new SQLSyntaxErrorException("Unknown column '" + colName + "' in order clause", "", VendorCodeError.Error.ORDER_BY_COLUMN_MISSING.getCode());
                    }
                }
            }
        }
    }

    /**
     * Checks every join returned by getConditionalJoins, which excludes full outer and cross
     * lateral joins, by passing the metadata the joined table's fully qualified name and its on
     * condition; the condition is null for joins that have none.
     */
    private void checkConditionalJoin() throws SQLException {
        for (final SQLjoined_table j : this.getConditionalJoins()) {
            final TableName jName = this.getName(j);
            final SQLsearch_condition onCondition = getOnCondition(j);
            // A join the metadata cannot resolve to a table (a function such as json_each) has no name.
            if (jName == null) {
                throw new SQLSyntaxErrorException("Conditional Join does not name a table, Statement: " + statement, "",
                        VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
            }
            this.metaData.checkConditionalJoin(this, jName.getFullyQualifiedName(), onCondition);
        }
    }

    /**
     * Compares case-sensitively against explicit aliases only; a column name without an alias
     * never matches here.
     */
    private boolean hasColumnAlias(final ColumnName cn) throws SQLException {
        for (final Column c : this.getColumns()) {
            if (c.isAliasSet() && cn.getColumnName().equals(c.getAlias())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each where variable must first resolve exactly once, and then must not match the labels of
     * more than one select column.
     */
    private void checkWhere() throws SQLException {
        final Collection<ColumnName> variables = SQLUtils.getVariables(getWhere());
        this.checkColumns(variables);
        this.checkDuplicateColumns(getColumns(), variables);
        this.checkExpression(getWhere());
    }

    private void checkExpression(final SQLsearch_condition expression) throws SQLException {
    }

    /**
     * Counts the select columns whose labels match each variable; two or more raise
     * AMBIGOUS_COLUMN. Zero matches pass here, because resolution has already been checked by
     * checkColumns, which checkWhere runs first.
     */
    private void checkDuplicateColumns(final Collection<Column> columns, final Collection<ColumnName> variables) throws SQLException {
        for (final ColumnName var : variables) {
            int counter = 0;
            for (final Column c : columns) {
                if (c.hasLabel(var)) {
                    ++counter;
                }
            }
            if (counter > 1) {
                throw new SQLSyntaxErrorException(var.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
        }
    }

    /**
     * Counts the places each column name resolves: the from table, a select alias, and each joined
     * table. Exactly one is required: zero raises COLUMN_CANNOT_BE_RESOLVED, more raise
     * AMBIGOUS_COLUMN. Example: an unqualified id found in the from table and in one join counts 2
     * and fails as ambiguous.
     */
    void checkColumns(final Collection<ColumnName> columns) throws SQLException {
        for (final ColumnName cn : columns) {
            int counter = 0;
            // The conditional expression adds one only when the lookup succeeds, and the result is
            // assigned back, so each source adds at most one.
            counter = this.metaData.hasColumn(this.getFrom(), cn, !cn.isTableNameSet()) ? ++counter : counter;
            counter = this.hasColumnAlias(cn) ? ++counter : counter;

            for (final TableName j : this.getJoins()) {
                counter = this.metaData.hasColumn(j, cn, false) ? ++counter : counter;
            }
            if (counter != 1) {
                // In a statement marked with an outer select, any count other than one is forced
                // to one, so names that resolve nowhere or several times locally are accepted.
                if (this.getOuterSelect() != null) {
                    counter = 1;
                }
            }
            if (counter == 0) {
                throw new SQLSyntaxErrorException(cn.getColumnName() +", Statement: "+statement, "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
            } else if (counter > 1) {
                throw new SQLSyntaxErrorException(cn.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
        }

    }

    /**
     * A non-null value marks this statement as nested: initAndCheck stores the enclosing
     * SelectStmt on a column sub-select's node before building it.
     */
    private Object getOuterSelect() {
        return this.selectNode.jjtGetValue();
    }

    /**
     * Scans every child of the select node, including the first, and keeps the union tables in
     * order.
     */
    List<SQLunionTable> getUnionList() {
        final List<SQLunionTable> l = new ArrayList<>();
        for (int j = 0; j < this.selectNode.jjtGetNumChildren(); j++) {
            final Node n = this.selectNode.jjtGetChild(j);
            if (n instanceof SQLunionTable) {
                final SQLunionTable unionTable = (SQLunionTable) n;
                l.add(unionTable);
            }
        }
        return l;
    }

    /**
     * Builds the derived table's inner select as a new statement and returns its from table,
     * aliased with the derived table's correlation name. An inner select without a from table
     * yields a fresh TableName so the alias still has a carrier; null without a derived table.
     */
    TableName getDerivedTableName() throws SQLException {
        final SQLderived_table derivedTable = this.getDerivedTable();
        if (derivedTable != null) {
            final SelectStmt select = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap,
                    SQLUtils.getDirectChild(derivedTable, SQLselect.class), null);
            TableName name = select.getFrom();
            if (name == null) {
                name = new TableName();
            }

            name.setAlias(stringValue(SQLUtils.getDirectChild(derivedTable, SQLcorrelation_name.class)));

            return name;
        } else {
            return null;
        }
    }

    /**
     * Same result as the no-argument overload, for a node the caller has already found;
     * initAndCheck passes the node it looked up.
     */
    private TableName getDerivedTableName(final SQLderived_table derivedTableNode) throws SQLException {
        if (derivedTableNode != null) {
            final SelectStmt select = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap,
                    SQLUtils.getDirectChild(derivedTableNode, SQLselect.class), null);
            TableName name = select.getFrom();
            if (name == null) {
                name = new TableName();
            }

            name.setAlias(stringValue(SQLUtils.getDirectChild(derivedTableNode, SQLcorrelation_name.class)));

            return name;
        } else {
            return null;
        }
    }

    /**
     * Follows the fixed path table expression, from clause, table reference list, first table
     * reference, table-primary-or-joined node, and returns its derived-table child; null when
     * there is no table expression or no reference list.
     */
    SQLderived_table getDerivedTable() throws SQLException {
        final SQLtable_expression tableExpressionNode = this.getTableExpressionNode();

        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClauseNode = SQLUtils.<SQLfrom_clause>getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            final SQLtable_reference_list tableReferenceListNode = SQLUtils.<SQLtable_reference_list>getDirectChild(fromClauseNode,
                    SQLtable_reference_list.class);
            if (tableReferenceListNode != null) {
                final SQLtable_reference tableReferenceNode = SQLUtils.<SQLtable_reference>getDirectChild(tableReferenceListNode,
                        SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode
                        = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
                final SQLderived_table derivedTableNode = SQLUtils.getDirectChild(tablePrimaryOrJoinedTableNode, SQLderived_table.class);
                return derivedTableNode;
            }
        }
        return null;
    }

    /**
     * Builds a fresh statement on every call, so the inner select's checks run again each time.
     */
    SelectStmt getDerivedTableSelectStmt() throws SQLException {
        final SQLderived_table derivedTable = getDerivedTable();

        return derivedTable != null
                ? new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap, SQLUtils.<SQLselect>getDirectChild(derivedTable, SQLselect.class), null) : null;
    }

    boolean isDerivedTableQuery() throws SQLException {
        return getDerivedTable() != null ? true : false;
    }

    /**
     * The pivot clause sits directly under the from clause.
     */
    private SQLpivot getPivotNode() throws SQLException {
        final SQLtable_expression tableExpressionNode = this.getTableExpressionNode();

        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClause = SQLUtils.<SQLfrom_clause>getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            return SQLUtils.<SQLpivot>getDirectChild(fromClause, SQLpivot.class);
        }
        return null;
    }

    /**
     * The first pivot-table child carries SQL text as its value, which the transformer compiles
     * into a SelectStmt; null without a pivot.
     */
    SelectStmt getPivotSelect() throws SQLException {
        final SQLpivot pivotNode = this.getPivotNode();
        return pivotNode != null
                ? this.sqlTransformer.computeSingleChecked(SQLUtils.<SQLpivotTable>getDirectChild(pivotNode, SQLpivotTable.class).jjtGetValue().toString(),
                        SelectStmt.class)
                : null;
    }

    /**
     * The second child of the pivot node, when present, is taken by position as a pivot table and
     * compiled the same way.
     */
    SelectStmt getPivot2Select() throws SQLException {
        final SQLpivot pivotNode = this.getPivotNode();
        return pivotNode != null && pivotNode.jjtGetNumChildren() > 1
                ? this.sqlTransformer.computeSingleChecked(((SQLpivotTable) pivotNode.jjtGetChild(1)).jjtGetValue().toString(), SelectStmt.class)
                : null;
    }

    boolean isPivotQuery() throws SQLException {
        return this.getPivotNode() != null ? true : false;
    }

    /**
     * Resolves the table name to the correct table name object.
     *
     * @param tableName
     * @return
     */
    ObjectName resolveToTableName(final String tableName) throws SQLException {
        // Lookup order: the pivot select's from table, then this statement's from table, then each
        // join; the first whose names match wins, and null is returned when none does. Each call
        // compiles the pivot text again through getPivotSelect.
        final SelectStmt pivot = getPivotSelect();
        if (pivot != null) {
            final TableName from = pivot.getFrom();
            if (from != null) {
                if (from.hasName(tableName)) {
                    return from.getObjectName();
                }
            }
        }
        final TableName from = getFrom();
        if (from != null) {
            if (from.hasName(tableName)) {
                return from.getObjectName();
            }
        }

        for (final TableName j : getJoins()) {
            if (j.hasName(tableName)) {
                return j.getObjectName();
            }

        }
        return null;
    }

    /**
     * Tests only whether the joined table's first child is an unqualified join node.
     */
    static boolean isNaturalJoin(final SQLjoined_table joinedTableNode) {
        return (joinedTableNode.jjtGetChild(0) instanceof SQLunqualified_join);
    }

    /**
     * True when some unqualified join names a table whose SQL name matches tableName. SQLException
     * from getName is rethrown as RuntimeException because a stream lambda cannot throw checked
     * exceptions.
     */
    public boolean isNaturalJoin(final String tableName) throws SQLException {
        final List<SQLunqualified_join> l = getUnqualifiedJoins();
        return l.stream().filter(t -> {
            try {
                return getName(t).hasSQLName(tableName);
            } catch (final SQLException ex) {
                throw new RuntimeException(ex);
            }
        }).findFirst().isPresent();
    }

    /**
     * Generates list of attributes and their types. If alias is defined, aliases
     * are used as name for the attribute.
     *
     * @param destList List.
     * @param resultMetaData ResultMetaData.
     */
    void getAttributeList(final List<Attribute> destList, final ResultMetaData resultMetaData)
            throws SQLException {

        // Each attribute starts from the column's parsed type and syntax; when the result metadata
        // has a column with the attribute's label, that column's type and syntax override them.
        // Every column is appended in select order, with no duplicate check.
        for (final Column column : this.columnList) {
            final Attribute attr = Attribute.createWithAlias(column.getColumnName(), column.getTableName(), column.getAlias());
            attr.setType(column.getType());
            attr.setSyntax(column.getSyntax());
            if (resultMetaData.hasColumnName(attr.getColumnLabel())) {
                final int colIndex = resultMetaData.getColumnIndex(attr.getColumnLabel());
                attr.setType(resultMetaData.getColumnType(colIndex));
                attr.setSyntax(resultMetaData.getSyntax(colIndex));
            }
            attr.setWritable(column.isWritable());
            attr.setNamespace(column.getSchemaName());
            destList.add(attr);
        }
    }

    /**
     * Adds the attributes of a star request to the destination list.
     * @param destList
     * @param resultMetaData
     * @throws SQLException
     */
    void getAttributeListForStarRequest(final List<Attribute> destList, final ResultMetaData resultMetaData)
            throws SQLException {
        // Only star requests are accepted; any other statement gets a plain SQLException.
        if (!isStarRequest()) {
            throw new SQLException();
        }
        // Sources in priority order: exactly one record-structure definition, whose column values
        // are name and type pairs; otherwise the from table's attributes plus inner-select where
        // attributes and each joined table's attributes; otherwise result metadata columns 1 to
        // count; with none of these the request is unsupported.
        final List<SQLrecord_structure> recordStructureNodeList = SQLUtils.getList(this.selectNode, SQLrecord_structure.class);
        if (recordStructureNodeList.size() == 1) {
            for (int i = 0; i < recordStructureNodeList.get(0).jjtGetNumChildren(); i++) {
                final SQLcolumn columnNode = (SQLcolumn) recordStructureNodeList.get(0).jjtGetChild(i);
                final String[] colInfo = (String[]) columnNode.jjtGetValue();
                final Attribute attr = Attribute.createWithName(colInfo[0]);
                attr.setType(colInfo[1]);
                destList.add(attr);
            }
        } else if (this.getFrom() != null) {
            this.metaData.addAttributes(this.getFrom(), destList);
            this.addAttributesForInnerSelectWhere(destList);

            for (final TableName j : this.getJoins()) {
                this.metaData.addAttributes(j, destList);
            }
        } else if (resultMetaData != null) {
            for (int i = 1; i <= resultMetaData.getColumnCount(); ++i) {
                final Attribute attr = Attribute.createFromAlias(resultMetaData.getColumnLabel(i));
                attr.setType(resultMetaData.getColumnType(i));
                destList.add(attr);
            }
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * Either node kind marks an HTTP source, which initAndCheck types as VARCHAR or SQLXML.
     */
    boolean isHTTP() {
        return !SQLUtils.getList(this.selectNode, SQLhttp.class).isEmpty()
                || !SQLUtils.getList(this.selectNode, SQLhttppost.class).isEmpty();
    }

    /**
     * Only the first from clause under the select node is searched for a command-line node;
     * without a from clause the answer is false.
     */
    boolean isCommandLine() {
        boolean isCommandLine = false;
        final SimpleNode fromNode = (SimpleNode) SQLUtils.getFirstChild(this.selectNode, SQLfrom_clause.class);

        if (fromNode != null) {
            final List<SQLcommandline> l = new ArrayList<>();
            SQLUtils.getAllChilds(fromNode, SQLcommandline.class, l, SQLselect.class);
            isCommandLine = !l.isEmpty();
        }

        return isCommandLine;
    }

    boolean isJsonArrayElementsRequest() {
        return !SQLUtils.getList(this.getRootNode(), SQLjson_array_elements_function.class).isEmpty();
    }

    boolean isJsonArrayElementsTextRequest() {
        return !SQLUtils.getList(this.getRootNode(), SQLjson_array_elements_text_function.class).isEmpty();
    }

    /**
     * Requires exactly one json_to_recordset function; two or more return false, just like none.
     */
    boolean containsJsonToRecordset() {
        return SQLUtils.getList(this.getRootNode(), SQLjson_to_recordset_function.class).size() == 1;
    }

    /**
     * Set only when initAndCheck found the from name in viewMap; each call builds the view select
     * again.
     */
    SelectStmt getViewSelect() throws SQLException {
        return this.viewSelect == null ? null
                :
                new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap, this.viewSelect, null);
    }

    /**
     * Delegates to the from table resolved through the metadata by getFrom.
     */
    public String getMethodName() throws SQLException {
        return this.getFrom().getMethodName();
    }

    /**
     * Key pairing a column name with a column identifier. hashCode hashes the concatenation, so
     * ("ab", "c") and ("a", "bc") share a hash, but equals compares both fields separately and
     * tells them apart.
     */
    static class Key {

        String colName;
        String colIdentifier;

        Key(final String columnName, final String columnIdentifier) {
            this.colName = columnName;
            this.colIdentifier = columnIdentifier;
        }

        @Override
        public int hashCode() {
            return (colName + colIdentifier).hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Key) {
                final Key compare = (Key) obj;
                return compare.colName.equals(this.colName) && compare.colIdentifier.equals(this.colIdentifier);
            }
            return false;
        }
    }

    /**
     * An empty column list means the select list was a bare asterisk; a list containing any
     * all-attributes column also counts as a star request.
     */
    boolean isStarRequest() throws SQLException {
        if (columnList.isEmpty()) {
            return true;
        }

        for (final Column column : columnList) {
            if (column.isAllAttributesRequest()) {
                return true;
            }
        }

        return false;
    }

    public boolean containsFullOuterJoin() throws SQLException {
        return !this.getFullOuterJoin().isEmpty();
    }

    /**
     * Keeps the select attributes that belong to tableName and drops later duplicates by equals;
     * derived tables and full outer joins use it to collect one table's attributes.
     */
    private List<Attribute> getAttributeList(final TableName tableName) throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        for (final Attribute s : this.getAttributeList()) {
            if (s.isPartOfTable(tableName) && !attrList.contains(s)) {
                attrList.add(s);
            }
        }
        return attrList;
    }

    /**
     * Flattens the attributes of each column in order; a column backed by exactly one attribute
     * gives that attribute its own alias, while attributes of multi-attribute columns stay
     * unaliased.
     */
    List<Attribute> getAttributeList() throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        for (final Column col : columnList) {
            final List<Attribute> a = col.getAttributeList();
            if (a.size() == 1) {
                a.get(0).setAlias(col.getAlias());
            }
            attrList.addAll(a);
        }
        return attrList;
    }

    List<Column> getColumns() {
        return columnList;
    }

    /**
     * Keeps non-sub-select columns whose every variable is in the result metadata, named
     * table.name when the variable has a table and just name otherwise. For example, a column
     * reading a and t.b is kept only if both a and t.b exist; a column without variables is always
     * kept.
     */
    List<Column> getColumnsForBaseAndFullJoin(final ResultMetaData metaData) throws SQLException {
        final List<Column> colList = new ArrayList<>();
        for (final Column col : this.columnList) {
            if (col.isSubSelect()) {
                continue;
            }
            boolean include = true;
            for (final Column.Variable var : col.getVariableList()) {
                final String s = var.getTableName() == null ? var.getName() : var.getTableName() + "." + var.getName();
                if (!metaData.hasColumnName(s)) {
                    include = false;
                    break;
                }
            }
            if (include) {
                colList.add(col);
            }
        }
        return colList;
    }

    /**
     * One attribute per column, in order. Syntax, writability and default value come from the
     * underlying attribute only when the column maps to exactly one attribute; the type always
     * comes from the column.
     */
    List<Attribute> getColumnsAsAttributes() throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        for (final Column column : this.columnList) {
            final Attribute attr = Attribute.createWithAlias(column.getColumnName(), column.getTableName(), column.getAlias());
            if (column.getAttributeList().size() == 1) {
                final Attribute attribute = column.getAttributeList().get(0);
                attr.setSyntax(attribute.getSyntax());
                attr.setWritable(attribute.isWritable());
                attr.setDefaultValue(attribute.getDefaultValue());
            }
            attr.setType(column.getType());
            attrList.add(attr);
        }
        return attrList;
    }

    /**
     * Star requests take their attributes from the metadata; other statements use their own
     * columns.
     */
    List<Attribute> getAttributes() throws SQLException {
        return this.isStarRequest() ? this.metaData.getAttributesFromStarRequest(this) : this.getColumnsAsAttributes();
    }

    /**
     * Appends rather than replaces, unlike setColumns, and leaves the statement text unchanged.
     */
    void setColumnList(final Column... column) {
        this.columnList.addAll(Arrays.asList(column));
    }

    /**
     * Unlike the private getAttributeList(TableName), this keeps duplicates.
     */
    List<Attribute> getAttributesForBaseTable() throws SQLException {
        final TableName tableName = this.getFrom();
        final List<Attribute> a = new ArrayList<>();
        for (final Attribute s : this.getAttributeList()) {
            if (s.isPartOfTable(tableName)) {
                a.add(s);
            }
        }
        return a;
    }

    /**
     * @param metaData the result metadata
     * @return the attributes for the left join
     * @throws SQLException
     */
    List<Attribute> getForLeftJoin(final ResultMetaData metaData) throws SQLException {
        // For star requests the list comes from the star attributes alone, with no result
        // metadata, so a star request without a record structure or from table is unsupported.
        // Otherwise the order is where variables, then select columns, then inner-select where
        // variables. Aliased columns become a single attribute only when their alias is in the
        // result metadata.
        final List<Attribute> attributeList = new ArrayList<>();
        if (isStarRequest()) {
            this.getAttributeListForStarRequest(attributeList, null);
        } else {
            this.addAttributesForWhereExpression(attributeList);
            this.addAttributesForColumnsFromMetaData(attributeList, metaData);
            this.addAttributesForInnerSelectWhere(attributeList);
        }
        return attributeList;
    }

    /**
     * @param metaData the result metadata
     * @return the attributes after the left join
     * @throws SQLException
     */
    List<Attribute> getAfterLeftJoin(final ResultMetaData metaData) throws SQLException {
        // Differs from getForLeftJoin only in the column step: aliased columns are always added
        // and take type and syntax from the result metadata by label, while attributes of
        // unaliased columns are typed by column name and added only if absent.
        final List<Attribute> attributeList = new ArrayList<>();
        if (isStarRequest()) {
            this.getAttributeListForStarRequest(attributeList, null);
        } else {
            this.addAttributesForWhereExpression(attributeList);
            this.addAttributesFromColumns(metaData, attributeList);
            this.addAttributesForInnerSelectWhere(attributeList);
        }
        return attributeList;
    }

    /**
     * @param metaData the result metadata
     * @return the attributes after FULL OUTER JOIN and UNION
     * @throws SQLException
     */
    List<Attribute> getAfterFullAndUnion(final ResultMetaData metaData) throws SQLException {
        // Non-star order: where attributes whose identifier the result metadata knows,
        // natural-join attributes supplied by the metadata, on-condition attributes of joins, and
        // finally select columns outside conditional joins, typed by result position.
        final List<Attribute> attributeList = new ArrayList<>();
        if (isStarRequest()) {
            this.getAttributeListForStarRequest(attributeList, null);
        } else {
            final TableName tableName = this.getExtendedTableName();
            this.addAttributesForWhereExpression(metaData, attributeList);
            this.metaData.addAttributesFromNaturalJoin(this, tableName, attributeList);
            this.addAttributesFromLeftJoin(tableName, attributeList);
            this.addAttributesFromColumnsWithoutLeftJoin(metaData, attributeList);
        }
        return attributeList;
    }

    /**
     * Falls back to the derived table's inner from table, aliased with its correlation name, when
     * there is no plain from table; the result can still be null.
     */
    private TableName getExtendedTableName() throws SQLException {
        TableName tableName = this.getFrom();
        if (tableName == null) {
            tableName = this.getDerivedTableName();
        }
        return tableName;
    }

    /**
     * Each column sub-select is built and its where variables are collected relative to this
     * statement's from table, or to the inner one's when this statement has none; duplicates
     * across sub-selects are dropped.
     */
    private List<Attribute> getInnerSelectWhereAttributes() throws SQLException {
        final List<Attribute> a = new ArrayList<>();
        for (final Column col : this.columnList) {
            if (col.isSubSelect()) {
                final List<SQLselect> subSelectNodeList = SQLUtils.getList(col.node, SQLselect.class);
                final SelectStmt s = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap, subSelectNodeList.get(0), null);
                addAllIfAbsent(a, s.getAttributeListForExpression(this.getFrom() == null ? s.getFrom() : this.getFrom(), s.getWhere()));
            }
        }
        return a;
    }

    /**
     * Two independent tests per variable. A variable belonging to tableName is added with that
     * table's namespace. An unqualified variable is also added, with table identifier, namespace
     * and, when a MIB is loaded, syntax and SQL type, provided tableName equals the from table and
     * the name is not a select alias. When both apply, the same object is added twice; every
     * caller passes the list through addAllIfAbsent, which drops the repeat.
     */
    private List<Attribute> getAttributeListForExpression(final TableName tableName, final SQLsearch_condition where) throws SQLException {
        final List<Attribute> a = new ArrayList<>();
        for (final ColumnName var : SQLUtils.getVariables(where)) {
            final Attribute attr = Attribute.createWithName(var);
            if (attr.isPartOfTable(tableName)) {
                attr.setNamespace(tableName.getObjectName().getNamespace());
                a.add(attr);
            }
            if (!attr.isTableNameSet() && tableName.equals(getFrom()) && !this.isAliasColumn(var)) {
                attr.setTableName(tableName.getIdentifier());
                attr.setNamespace(this.findTableNamespace(attr));
                if (this.metaData.getMib() != null) {
                    final Syntax syntax = this.metaData.getMib().getObjectType(attr.getNamespace(), attr.getColumnName()).getSyntax();
                    attr.setType(SQLUtils.getSQLType(syntax));
                    attr.setSyntax(syntax);
                }
                a.add(attr);
            }
        }
        return a;
    }

    /**
     * Alias names are skipped. Every other variable gets a namespace when its table resolves, the
     * from table's name when it is unqualified, and MIB syntax and type when a MIB is loaded.
     * Unlike the table-scoped overload, variables of every table are kept.
     */
    List<Attribute> getAttributeListForExpression(final SQLsearch_condition where) throws SQLException {
        final List<Attribute> a = new ArrayList<>();
        for (final ColumnName var : SQLUtils.getVariables(where)) {
            final Attribute attr = Attribute.createWithName(var);
            if (this.isAliasColumn(var)) {
                continue;
            }
            final String tableNamespace = this.findTableNamespace(attr);
            if (tableNamespace != null) {
                attr.setNamespace(tableNamespace);
            }
            if (!attr.isTableNameSet()) {
                attr.setTableName(getFrom().getName());
            }

            if (this.metaData.getMib() != null) {
                final Syntax syntax = this.metaData.getMib().getObjectType(attr.getNamespace(), attr.getColumnName()).getSyntax();
                attr.setSyntax(syntax);
                attr.setType(SQLUtils.getSQLType(syntax));
            }
            a.add(attr);
        }
        return a;
    }

    /**
     * Assembly order: select columns whose variables all exist exactly as table.name in the result
     * metadata, then where variables, inner-select where variables, join on-condition variables
     * and natural-join attributes from the metadata. The middle three steps go through
     * addAllIfAbsent; the first may add duplicates.
     */
    List<Attribute> getForBaseTable(final ResultMetaDataImpl metaData) throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        final TableName tableName = this.getExtendedTableName();
        this.addAttributesForColumns(tableName, attrList, metaData);
        this.addAttributesForWhereExpression(tableName, attrList);
        this.addAttributesForInnerSelectWhere(attrList);
        this.addAttributesFromLeftJoin(tableName, attrList);
        this.metaData.addAttributesFromNaturalJoin(this, tableName, attrList);
        return attrList;
    }

    void addAttributesForInnerSelectWhere(final List<Attribute> attrList) throws SQLException {
        addAllIfAbsent(attrList, getInnerSelectWhereAttributes());
    }

    /**
     * An aliased column whose alias is in the result metadata becomes one attribute typed from the
     * column; any other column adds its underlying attributes unchanged.
     */
    private void addAttributesForColumnsFromMetaData(final List<Attribute> attributeList, final ResultMetaData metaData) throws SQLException {
        for (final Column col : this.columnList) {
            if (col.isAliasSet() && metaData.hasColumnName(col.getAlias())) {
                final Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
                attribute.setSyntax(col.getSyntax());
                attribute.setType(col.getType());

                attributeList.add(attribute);
            } else {
                attributeList.addAll(col.getAttributeList());
            }
        }

    }

    /**
     * A sub-select becomes an alias-only attribute with the sub-select's type, an aliased column
     * one attribute that keeps table and column name, and any other column adds its underlying
     * attributes.
     */
    private void addAttributesForColumns(final List<Attribute> attrList) throws SQLException {
        for (final Column col : this.columnList) {
            if (col.isSubSelect()) {
                final Attribute attr = Attribute.createFromAlias(col.getAlias());
                attr.setType(col.getType());
                attrList.add(attr);
            } else if (col.isAliasSet()) {
                final Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
                attribute.setType(col.getType());
                attrList.add(attribute);
            } else { // not an alias for the column
                attrList.addAll(col.getAttributeList());
            }
        }
    }

    /**
     * A column whose variables all match result columns exactly is emitted as one attribute in
     * tableName's namespace, named by label when its alias is non-empty and by table and column
     * name otherwise. A column that fails the match contributes only its attributes that belong to
     * tableName. Sub-selects are skipped.
     */
    private void addAttributesForColumns(final TableName tableName, final List<Attribute> attrList, final ResultMetaDataImpl metaData) throws SQLException {
        for (final Column col : this.columnList) {
            if (col.isSubSelect()) {
                continue;
            }
            final List<Column.Variable> varList = col.getVariableList();
            boolean included = true;
            for (final Column.Variable var : varList) {
                if (!metaData.hasExactColumnName(var.getTableName() + "." + var.getName())) {
                    included = false;
                    break;
                }
            }
            if (included) {
                final Attribute attr
                        = col.getAlias().isEmpty()
                        ? Attribute.createWithTableName(col.getColumnName(), col.getTableName())
                        : Attribute.createFromAlias(col.getColumnLabel());
                attr.setNamespace(tableName.getObjectName().getNamespace());
                attr.setType(col.getType());
                attr.setSyntax(col.getSyntax());
                attrList.add(attr);
            } else {
                final List<Attribute> a = col.getAttributeList();
                for (final Attribute at : a) {
                    if (at.isPartOfTable(tableName)) {
                        attrList.add(at);
                    }
                }
            }
        }
    }

    /**
     * Unaliased attributes take their type from the result column found by their column name and
     * are added only if not already present; aliased columns are always added.
     */
    private void addAttributesFromColumns(final ResultMetaData metaData, final List<Attribute> attributeList) throws SQLException {
        for (final Column col : this.columnList) {
            if (col.isAliasSet()) {
                final Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
                attribute.setSyntax(col.getSyntax());
                if (metaData.hasColumnName(attribute.getColumnLabel())) {
                    final int index = metaData.getColumnIndex(attribute.getColumnLabel());
                    attribute.setType(metaData.getColumnType(index));
                    attribute.setSyntax(metaData.getSyntax(index));
                }
                attributeList.add(attribute);
            } else if (!col.getAttributeList().isEmpty()) {
                for (final Attribute newObject : col.getAttributeList()) {
                    if (metaData.hasColumnName(newObject.getColumnName())) {
                        newObject.setType(metaData.getColumnType(metaData.getColumnIndex(newObject.getColumnName())));
                    }
                    if (!attributeList.contains(newObject)) {
                        attributeList.add(newObject);
                    }
                }
            }
        }
    }

    /**
     * colIndex tracks result positions from 1 and advances only for columns that are not skipped,
     * so the n-th kept column is typed from result column n. Example: with columns a, j.b and c,
     * where j is a conditional join, c reads result column 2. Aliased columns beyond the result's
     * column count get no type here.
     */
    private void addAttributesFromColumnsWithoutLeftJoin(final ResultMetaData metaData, final List<Attribute> attributeList) throws SQLException {
        int colIndex = 1;
        for (final Column col : this.columnList) {
            if (this.containedInConditionalJoin(col)) {
                continue;
            }
            if (col.isAliasSet()) {
                final Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
                attribute.setSyntax(col.getSyntax());
                if (metaData.getColumnCount() >= colIndex) {
                    attribute.setType(metaData.getColumnType(colIndex));
                    attribute.setSyntax(metaData.getSyntax(colIndex));
                }
                attributeList.add(attribute);
            } else if (!col.getAttributeList().isEmpty()) {
                addAllIfAbsent(metaData, attributeList, col.getAttributeList());
            }
            ++colIndex;
        }
    }

    /**
     * Keeps only where attributes whose identifier the result metadata knows, with no duplicate
     * check.
     */
    private void addAttributesForWhereExpression(
            final ResultMetaData metaData, final List<Attribute> attributeList) throws SQLException {
        for (final Attribute attr : this.getAttributeListForExpression(this.getWhere())) {
            if (metaData.hasColumnName(attr.getIdentifier())) {
                attributeList.add(attr);
            }
        }
    }

    private void addAttributesForWhereExpression(
            final TableName tableName, final List<Attribute> attrList) throws SQLException {
        addAllIfAbsent(attrList, this.getAttributeListForExpression(tableName, this.getWhere()));
    }

    /**
     * Uses the overload that keeps variables of every table and skips alias names.
     */
    private void addAttributesForWhereExpression(final List<Attribute> attributeList) throws SQLException {
        addAllIfAbsent(attributeList, this.getAttributeListForExpression(this.getWhere()));
    }

    /**
     * The conditions cover every joined table after the first child, so full outer and lateral
     * joins contribute null conditions here.
     */
    private void addAttributesFromLeftJoin(final TableName tableName, final List<Attribute> attrList) throws SQLException {
        for (final SQLsearch_condition j : this.getConditionalJoinCondition()) {
            addAllIfAbsent(attrList, getAttributeListForExpression(tableName, j));
        }
    }

    /**
     * Same order as getForBaseTable, except that the first step takes every select attribute
     * belonging to the table without consulting result metadata and drops duplicates.
     */
    List<Attribute> getForDerivedTable() throws SQLException {
        final List<Attribute> attributeList = new ArrayList<>();
        final TableName tableName = this.getExtendedTableName();
        this.addAttributesForTable(tableName, attributeList);
        this.addAttributesForWhereExpression(tableName, attributeList);
        this.addAttributesForInnerSelectWhere(attributeList);
        this.addAttributesFromLeftJoin(tableName, attributeList);
        this.metaData.addAttributesFromNaturalJoin(this, tableName, attributeList);
        return attributeList;
    }

    private void addAttributesForTable(final TableName tableName, final List<Attribute> a) throws SQLException {
        addAllIfAbsent(a, getAttributeList(tableName));
    }

    /**
     * Starts from the attributes of columns outside conditional joins, then adds each full outer
     * joined table's column attributes and the where variables, dropping duplicates.
     */
    List<Attribute> getAttributesWithoutConditionalJoins() throws SQLException {
        final List<Attribute> attrList = new ArrayList<>(this.getNonConditionalJoinAttributeList());

        this.addAttributesForFullOuterJoin(attrList);
        this.addAttributesForWhereExpression(attrList);
        return attrList;
    }

    private void addAttributesForFullOuterJoin(final List<Attribute> attrList) throws SQLException {
        for (final TableName foj : this.getFullOuterJoinNameList()) {
            addAttributesForTable(foj, attrList);
        }
    }

    /**
     * Like getColumnsForBaseAndFullJoin, but every variable must match exactly as table.name
     * through hasExactColumnName.
     */
    List<Column> getAllColumnsExceptSubSelects(final ResultMetaDataImpl metaData) throws SQLException {
        final List<Column> colList = new ArrayList<>();
        for (final Column col : this.columnList) {
            final List<Column.Variable> varList = col.getVariableList();
            boolean skip = false;
            for (final Column.Variable var : varList) {
                if (!metaData.hasExactColumnName(var.getTableName() + "." + var.getName())) {
                    skip = true;
                    break;
                }
            }
            if (!col.isSubSelect() && !skip) {
                colList.add(col);
            }
        }
        return colList;
    }

    /**
     * A column counts as inside a conditional join when it belongs to any conditional join's table
     * name.
     */
    private boolean containedInConditionalJoin(final Column col) throws SQLException {
        for (final TableName j : this.getConditionalJoinNames()) {
            if (SelectStmt.contains(j, col)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(final TableName name, final Column col) {
        return col.isPartOfTable(name);
    }

    /**
     * Columns outside conditional joins; a column with exactly one attribute gives it its alias,
     * and duplicates are dropped.
     */
    private List<Attribute> getNonConditionalJoinAttributeList() throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        for (final Column col : this.columnList) {
            if (!this.containedInConditionalJoin(col)) {
                final List<Attribute> l = col.getAttributeList();
                if (l.size() == 1) {
                    l.get(0).setAlias(col.getAlias());
                }
                addAllIfAbsent(attrList, l);
            }
        }
        return attrList;
    }

    /**
     * Compares case-sensitively with explicit aliases only.
     */
    boolean isAliasColumn(final ColumnName name) throws SQLException {
        for (final Column c : this.getColumns()) {
            if (c.isAliasSet() && c.getAlias().equals(name.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the table's select attributes with the variables of each given condition that
     * belong to it; with no conditions only the select attributes are returned.
     */
    List<Attribute> getAttributeList(
            final TableName tableName, final SQLsearch_condition... expressions) throws SQLException {
        final List<Attribute> attrList = new ArrayList<>();
        this.addAttributesForTable(tableName, attrList);
        for (final SQLsearch_condition expression : expressions) {
            addAllIfAbsent(attrList, this.getAttributeListForExpression(tableName, expression));
        }
        return attrList;
    }

    /**
     * The node must exist and carry a value.
     */
    private static String stringValue(final SimpleNode node) {
        return node.jjtGetValue().toString();
    }

    /**
     * Null when the query expression has no table expression.
     */
    private SQLtable_expression getTableExpressionNode() {
        return SQLUtils.getDirectChild(
                SQLUtils.getDirectChild(this.selectNode, SQLquery_expression.class), SQLtable_expression.class);
    }

    private List<SQLsearch_condition> getConditionalJoinCondition() throws SQLException {
        final List<SQLsearch_condition> l = new ArrayList<>();
        final SQLtable_expression tableExpressionNode = getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            final SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
            if (tableReferenceList != null) {
                final SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
                // Child 0 of the table-primary-or-joined node is the first table and children from
                // 1 on are joined tables, which is why every join scan in this class starts at
                // index 1.
                for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
                    l.add(this.getOnCondition(tablePrimaryOrJoinedTable, i));
                }
            }
        }
        return l;
    }

    private List<TableName> getFullOuterJoinNameList() throws SQLException {
        final List<TableName> l = new ArrayList<>();
        final SQLtable_expression tableExpressionNode = getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            final SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
            if (tableReferenceList != null) {
                final SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
                for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
                    final TableName n = this.getFullOuterJoinName(tablePrimaryOrJoinedTable, i);
                    if (n != null) {
                        l.add(n);
                    }
                }
            }

        }

        return l;
    }

    /**
     * May contain null entries for joins the metadata cannot resolve, unlike getJoins, which skips
     * them.
     */
    List<TableName> getConditionalJoinNames()
            throws SQLException {
        final List<TableName> l = new ArrayList<>();
        for (final SQLjoined_table joinedTableNode : this.getConditionalJoins()) {
            l.add(this.getName(joinedTableNode));
        }
        return l;
    }

    /**
     * Returns only the first cross join lateral among the joins, or null when there is none.
     */
    SQLcross_join_lateral getCrossJoinLateral() {
        final List<SQLcross_join_lateral> l = new ArrayList<>();
        final SQLtable_expression tableExpressionNode = getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLtable_reference_list tableReferenceListNode
                    = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
            if (tableReferenceListNode != null) {
                final SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
                for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
                    final SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
                    final SQLcross_join_lateral crossJoinLateralNode = SQLUtils.getDirectChild(joinedTableNode, SQLcross_join_lateral.class);
                    if (crossJoinLateralNode != null) {
                        l.add(crossJoinLateralNode);
                    }
                }
            }
        }
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Every joined table with neither a full outer nor a cross lateral child counts, whatever its
     * join type.
     */
    List<SQLjoined_table> getConditionalJoins() throws SQLException {
        final List<SQLjoined_table> l = new ArrayList<>();
        final SQLtable_expression tableExpressionNode = getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLtable_reference_list tableReferenceListNode
                    = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
            if (tableReferenceListNode != null) {
                final SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
                for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
                    final SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
                    final SQLfullOuterJoin fullOuterJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
                    final SQLcross_join_lateral crossJoinLateralNode = SQLUtils.getDirectChild(joinedTableNode, SQLcross_join_lateral.class);
                    if (fullOuterJoinNode == null && crossJoinLateralNode == null) {
                        l.add(joinedTableNode);
                    }
                }
            }
        }
        return l;
    }

    /**
     * Every joined child is cast to SQLjoined_table; only those with an unqualified join child are
     * returned.
     */
    List<SQLunqualified_join> getUnqualifiedJoins() throws SQLException {
        final List<SQLunqualified_join> l = new ArrayList<>();
        final SQLtable_expression tableExpressionNode = this.getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            final SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
            if (tableReferenceList != null) {
                final SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);

                for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
                    final SQLunqualified_join j = this.getUnqualifiedJoin(tablePrimaryOrJoinedTable, i);
                    if (j != null) {
                        l.add(j);
                    }
                }
            }

        }

        return l;
    }

    /**
     * Same path as the other join scans, but reached through getRootNode and with an explicit null
     * check on the from clause.
     */
    List<SQLfullOuterJoin> getFullOuterJoin() throws SQLException {
        final List<SQLfullOuterJoin> l = new ArrayList<>();
        final SQLquery_expression queryExpressionNode = this.getRootNode();
        final SQLtable_expression tableExpressionNode = SQLUtils.<SQLtable_expression>getDirectChild(queryExpressionNode, SQLtable_expression.class);
        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClauseNode = SQLUtils.<SQLfrom_clause>getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            if (fromClauseNode != null) {
                final SQLtable_reference_list tableReferenceListNode = SQLUtils.<SQLtable_reference_list>getDirectChild(fromClauseNode, SQLtable_reference_list.class);
                if (tableReferenceListNode != null) {
                    final SQLtable_reference tableReferenceNode = SQLUtils.<SQLtable_reference>getDirectChild(tableReferenceListNode, SQLtable_reference.class);
                    final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.<SQLtable_primary_or_joined_table>getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
                    for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
                        final SQLfullOuterJoin qj = this.getFullOuterJoinTables(tablePrimaryOrJoinedTableNode, i);
                        if (qj != null) {
                            l.add(qj);
                        }
                    }
                }

            }

        }
        return l;
    }

    /**
     * Keeps a column unless its first underlying attribute, identified by column name and
     * namespace, is reported removed for the capability map and evaluator; columns without
     * attributes are always kept. Ends in setColumns, so the text becomes N/A.
     */
    void removeColumns(final Map<String, ObjectName[]> capabilityMap, final RPNEvaluator evaluator) throws SQLException {
        final List<Column> newColumns = new ArrayList<>();
        for (final Column column : this.getColumns()) {
            if (!column.getAttributeList().isEmpty()) {
                if (!SQLUtils.isRemoved(capabilityMap, new ObjectName(column.getAttributeList().get(0).getColumnName(), column.getAttributeList().get(0).getNamespace()), evaluator)) {
                    newColumns.add(column);
                }
            } else {
                newColumns.add(column);
            }
        }
        this.setColumns(newColumns);
    }

    /**
     * For each conditional join whose name equals the given one, the join is cut out of its
     * parent's children by identity, and later joins shift one place left. Example: children [t,
     * j1, j2] with j1 matched become [t, j2].
     */
    void removeJoin(final TableName name) throws SQLException {
        for (final SQLjoined_table qj : this.getConditionalJoins()) {
            if (this.getName(qj).equals(name)) { //found join to remove
                final SQLtable_expression tableExpressionNode = getTableExpressionNode();
                if (tableExpressionNode != null) {
                    final SQLtable_reference_list tableReferenceListNode
                            = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
                    if (tableReferenceListNode != null) {
                        final SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
                        final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
                        for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
                            final SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
                            if (qj == joinedTableNode) {
                                // The new array is one shorter: children before i are copied as
                                // they are, and children after i move down by one.
                                final Node[] n = new Node[tablePrimaryOrJoinedTableNode.children.length - 1];
                                for (int j = 0; j < i; j++) {
                                    n[j] = tablePrimaryOrJoinedTableNode.children[j];
                                }
                                for (int j = i; j < tablePrimaryOrJoinedTableNode.children.length - 1; j++) {
                                    n[j] = tablePrimaryOrJoinedTableNode.children[j + 1];
                                }
                                tablePrimaryOrJoinedTableNode.children = n;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Conditional joins come first, with unresolved names skipped, then full outer joins, each
     * group in tree order.
     */
    List<TableName> getJoins()
            throws SQLException {
        final List<TableName> l = new ArrayList<>();
        for (final SQLjoined_table qj : this.getConditionalJoins()) {
            final TableName name = this.getName(qj);
            if (name != null) {
                l.add(name);
            }
        }
        l.addAll(this.getFullOuterJoinNameList());
        return l;
    }

    private SQLunqualified_join getUnqualifiedJoin(final SQLtable_primary_or_joined_table root, final int i)
            throws SQLException {

        final SQLjoined_table joinedTable = (SQLjoined_table) root.jjtGetChild(i);
        return SQLUtils.getDirectChild(joinedTable, SQLunqualified_join.class);
    }

    private TableName getFullOuterJoinName(final SQLtable_primary_or_joined_table root, final int i)
            throws SQLException {
        final SQLjoined_table joinedTable = (SQLjoined_table) root.jjtGetChild(i);

        final SQLfullOuterJoin fullOuterJoinName = SQLUtils.getDirectChild(joinedTable, SQLfullOuterJoin.class);
        if (fullOuterJoinName != null) {
            return this.getName(fullOuterJoinName);
        }
        return null;
    }

    private SQLfullOuterJoin getFullOuterJoinTables(final SQLtable_primary_or_joined_table root, final int i) throws SQLException {
        final SQLjoined_table joinedTableNode = (SQLjoined_table) root.jjtGetChild(i);
        return SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
    }

    /**
     * Delegates to the static overload, so only left and inner joins yield a condition.
     */
    private SQLsearch_condition getOnCondition(final SQLtable_primary_or_joined_table root, final int i) throws SQLException {
        final SQLjoined_table joinedTableNode = (SQLjoined_table) root.jjtGetChild(i);
        return joinedTableNode != null ? getOnCondition(joinedTableNode) : null;
    }

    /**
     * Compares the join type's value with lower-case inner, case-sensitively; a joined table
     * without a qualified join is not inner.
     */
    static boolean isInnerJoin(final SQLjoined_table joinedTableNode) {
        final SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
        return qualifiedJoinNode == null
                ? false
                : stringValue(SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_type.class))
                .equals("inner");
    }

    /**
     * Expects a join type child and compares its value with lower-case full.
     */
    static boolean isFullOuterJoin(final SQLqualified_join qualifiedJoin) {
        final SQLjoin_type joinType = SQLUtils.getDirectChild(qualifiedJoin, SQLjoin_type.class);
        return stringValue(joinType).equals("full");
    }

    /**
     * Only left and inner qualified joins with a join specification give a condition, read from
     * specification to join condition to search condition. Every other join type, and joins
     * without a specification, give null.
     */
    static SQLsearch_condition getOnCondition(final SQLjoined_table joinedTableNode) throws SQLException {
        SQLsearch_condition searchConditionNode = null;
        final SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
        if (qualifiedJoinNode != null) {
            final SQLjoin_type joinType = SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_type.class);
            final SQLjoin_specification joinSpecification = SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_specification.class);
            switch (stringValue(joinType)) {
                case "left":
                case "inner":
                    if (joinSpecification != null) {
                        final SQLjoin_condition joinCondition = SQLUtils.getDirectChild(joinSpecification, SQLjoin_condition.class);
                        return SQLUtils.getDirectChild(joinCondition, SQLsearch_condition.class);
                    }
                    break;
                default:
                    //Full_outer
                    break;
            }
        }

        return searchConditionNode;
    }

    /**
     * Assumes the table primary is the first child.
     */
    TableName getName(final SQLqualified_join qualifiedJoinNode) throws SQLException {
        return this.getName((SQLtable_primary) qualifiedJoinNode.jjtGetChild(0));
    }

    TableName getName(final SQLfullOuterJoin fullOuterJoinNode) throws SQLException {
        return this.getName((SQLtable_primary) fullOuterJoinNode.jjtGetChild(0));
    }

    /**
     * Builds the union branch with text N/A and no view map, and returns its from name built from
     * the syntax alone.
     */
    TableName getName(final SQLunionTable unionTableNode) throws SQLException {
        return new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, (SQLselect) unionTableNode.jjtGetChild(0), "N/A")
                .getFromWithoutCheck();
    }

    TableName getName(final SQLunqualified_join unqualifiedJoin) throws SQLException {
        if (unqualifiedJoin.jjtGetNumChildren() > 0) {
            return this.getName((SQLtable_primary) unqualifiedJoin.children[0]);
        }
        return null;
    }

    /**
     * A table primary holds the name node, optionally followed by a correlation name as second
     * child; resolution goes through the metadata, so an unknown table gives null.
     */
    TableName getName(final SQLtable_primary tablePrimaryNode)
            throws SQLException {
        SQLcorrelation_name correlationNameNode = null;
        if (tablePrimaryNode.jjtGetNumChildren() > 1) {
            correlationNameNode = (SQLcorrelation_name) tablePrimaryNode.jjtGetChild(1);
        }
        final SQLtable_or_query_name tableOrQueryNameNode = (SQLtable_or_query_name) tablePrimaryNode.jjtGetChild(0);
        return this.resolveTableNameWithAlias(tableOrQueryNameNode, correlationNameNode);
    }

    /**
     * Takes the table primary from whichever join child exists, checking unqualified, then
     * qualified, then full outer; a joined table with none of them is unsupported.
     */
    TableName getName(final SQLjoined_table joinedTableNode)
            throws SQLException {
        final SQLunqualified_join unqualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLunqualified_join.class);
        final SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
        final SQLfullOuterJoin fullOuterJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
        SQLtable_primary tablePrimaryNode;
        if (unqualifiedJoinNode != null) {
            tablePrimaryNode = SQLUtils.<SQLtable_primary>getDirectChild(unqualifiedJoinNode, SQLtable_primary.class);
        } else if (qualifiedJoinNode != null) {
            tablePrimaryNode = SQLUtils.<SQLtable_primary>getDirectChild(qualifiedJoinNode, SQLtable_primary.class);
        } else if (fullOuterJoinNode != null) {
            tablePrimaryNode = SQLUtils.<SQLtable_primary>getDirectChild(fullOuterJoinNode, SQLtable_primary.class);
        } else {
            throw new SQLFeatureNotSupportedException();
        }

        return this.getName(tablePrimaryNode);
    }

    /**
     * Returns null when the metadata cannot resolve the name; the alias is applied only to a
     * resolved name.
     */
    private TableName resolveTableNameWithAlias(final SQLtable_or_query_name tableOrQueryName, final SQLcorrelation_name correlation_name) throws SQLException {
        final ObjectName objectName = this.metaData.resolveTableName(tableOrQueryName);
        TableName tn = null;
        if (objectName != null) {
            tn = new TableName(objectName);
            if (correlation_name != null) {
                tn.setAlias(stringValue(correlation_name));
            }
        }
        return tn;
    }

    /**
     * Builds the name from the syntax without the metadata; only a plain table name yields a
     * result, any other query name gives null.
     */
    private TableName getTableNameWithAlias(final SQLtable_or_query_name tableOrQueryName, final SQLcorrelation_name correlation_name) throws SQLException {
        TableName tn = null;
        final SQLtable_name tableNameNode = SQLUtils.<SQLtable_name>getDirectChild(tableOrQueryName, SQLtable_name.class);
        /**
         * Only table names are allowed.
         */
        if (tableNameNode != null) {

            tn = new TableName(SQLUtils.getNIdentifier(tableNameNode));
            if (correlation_name != null) {
                tn.setAlias(stringValue(correlation_name));
            }
        }
        return tn;
    }

    /**
     * Returns the where-node.
     *
     * @return
     */
    SQLsearch_condition getWhere() {
        // Returns the search condition of the where clause under the table expression, whether or
        // not the from clause has a table reference list; null without a table expression or
        // without a where clause.
        final SQLtable_expression tableExpressionNode = this.getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLwhere_clause whereNode = SQLUtils.<SQLwhere_clause>getDirectChild(tableExpressionNode, SQLwhere_clause.class);
            final SQLtable_reference_list tableReferenceListNode
                    = SQLUtils.<SQLtable_reference_list>getDirectChild(SQLUtils.<SQLfrom_clause>getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
            if (tableReferenceListNode != null) {
                final SQLwhere_clause whereClauseNode = SQLUtils.<SQLwhere_clause>getDirectChild(tableExpressionNode, SQLwhere_clause.class);
                if (whereClauseNode != null) {
                    return SQLUtils.<SQLsearch_condition>getDirectChild(whereClauseNode, SQLsearch_condition.class);
                }
            } else if (whereNode != null) {
                return SQLUtils.<SQLsearch_condition>getDirectChild(whereNode, SQLsearch_condition.class);
            }

        }
        return null;
    }

    /**
     * The order-by clause hangs directly under the select node, not under the query expression.
     */
    SQLorder_by_clause getOrderBy() {
        return SQLUtils.getDirectChild(selectNode, SQLorder_by_clause.class);
    }

    public List<TableName> getTables(final Format format)
            throws SQLException {
        // Requests all four table kinds.
        return this.getTables(format, FROM_TABLE | JOINED_TABLE | UNION_TABLE | COLUMN_SELECT_TABLE);
    }

    /**
     * Returns list of tables.
     *
     * @param format the format.
     * @param tableBitField bit field selecting the table kinds to return.
     * @return
     */
    public List<TableName> getTables(final Format format, final int tableBitField)
            throws SQLException {
        // Order: from table, joins, the tables of each union branch (always all kinds), then the
        // tables of each column sub-select with all kinds. Every nested statement is built anew,
        // so its checks run again. Example: bit field 3 (FROM_TABLE | JOINED_TABLE) returns the
        // from table followed by the joins.
        final List<TableName> tableNames = new ArrayList<>();

        if ((tableBitField & FROM_TABLE) > 0) {
            final TableName fromName = this.getFrom();
            if (fromName != null) {
                tableNames.add(fromName);
            }
        }

        if ((tableBitField & JOINED_TABLE) > 0) {
            for (final TableName j : this.getJoins()) {
                tableNames.add(j);
            }
        }
        if ((tableBitField & UNION_TABLE) > 0) {
            for (final SQLunionTable union : this.getUnionList()) {
                final SelectStmt selectStmt = new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, this.viewMap,
                        (SQLselect) union.jjtGetChild(0), null);
                tableNames.addAll(selectStmt.getTables(Format.SQL));

            }
        }
        if ((tableBitField & COLUMN_SELECT_TABLE) > 0) {
            for (final Column col : columnList) {
                if (col.isSubSelect()) {
                    final List<SQLselect> subSelectNodeList = SQLUtils.getList(col.node, SQLselect.class);
                    final SelectStmt s = new SelectStmt(this.metaData, xmlHelper, this.sqlTransformer, viewMap,
                            subSelectNodeList.get(0), "n/a");
                    tableNames.addAll(s.getTables(format));
                }
            }
        }
        return tableNames;
    }

    @Override
    public String toString() {
        return this.statement;
    }

    private SQLtable_primary getTablePrimary() {
        final SQLtable_expression tableExpressionNode = this.getTableExpressionNode();
        if (tableExpressionNode != null) {
            final SQLfrom_clause fromClause = SQLUtils.<SQLfrom_clause>getDirectChild(tableExpressionNode, SQLfrom_clause.class);
            final SQLtable_reference_list tableReferenceList = SQLUtils.<SQLtable_reference_list>getDirectChild(fromClause, SQLtable_reference_list.class);
            if (tableReferenceList != null) {
                final SQLtable_reference tableReference = SQLUtils.<SQLtable_reference>getDirectChild(tableReferenceList, SQLtable_reference.class);
                final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable
                        = SQLUtils.<SQLtable_primary_or_joined_table>getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
                return SQLUtils.getDirectChild(tablePrimaryOrJoinedTable, SQLtable_primary.class);
            }
        }
        return null;
    }

    /**
     * Returns the from name.
     *
     * @return
     */
    public TableName getFrom() throws SQLException {
        // Resolves through the metadata, unlike getFromWithoutCheck, which builds the name from
        // syntax; null when there is no table primary or the metadata cannot resolve it.
        final SQLtable_primary tablePrimary = this.getTablePrimary();
        if (tablePrimary != null) {
            final SQLtable_or_query_name tableOrQueryName = SQLUtils.<SQLtable_or_query_name>getDirectChild(tablePrimary, SQLtable_or_query_name.class);
            final SQLcorrelation_name correlationName = SQLUtils.<SQLcorrelation_name>getDirectChild(tablePrimary, SQLcorrelation_name.class);
            return this.resolveTableNameWithAlias(tableOrQueryName, correlationName);
        }
        return null;
    }

    TableName getFromWithoutCheck() throws SQLException {
        final SQLtable_primary tablePrimary = this.getTablePrimary();
        if (tablePrimary != null) {
            final SQLtable_or_query_name tableOrQueryName = SQLUtils.<SQLtable_or_query_name>getDirectChild(tablePrimary, SQLtable_or_query_name.class);
            final SQLcorrelation_name correlationName = SQLUtils.<SQLcorrelation_name>getDirectChild(tablePrimary, SQLcorrelation_name.class);
            return this.getTableNameWithAlias(tableOrQueryName, correlationName);
        }
        return null;
    }

    /**
     * Lookup order: the from table by exact name, then joins by hasName, then the from table again
     * when the attribute has no table name or the from table matches by hasName; null otherwise.
     */
    private String findTableNamespace(final Attribute columnName) throws SQLException {
        final String tableName = columnName.getTableName();
        final TableName fromName = this.getFrom();
        if (fromName != null && fromName.getName().equals(tableName)) {
            return new ObjectName(fromName.getFullyQualifiedName()).getNamespace();
        }
        for (final TableName lf : this.getJoins()) {
            if (lf.hasName(tableName)) {
                return new ObjectName(lf.getFullyQualifiedName()).getNamespace();
            }
        }

        return !this.getFrom().hasName(tableName) && tableName != null
                ? null
                : new ObjectName(this.getFrom().getFullyQualifiedName()).getNamespace();
    }

    boolean isAggregatorQuery() throws SQLException {
        return this.getAggregator() != null;
    }

    /**
     * Name of the first variable of the matching column; null when no column matches.
     */
    public String getVariableName(final String aliasOrColumnName) throws SQLException {
        final Optional<Column> var = this.getColumn(aliasOrColumnName);
        return var.isPresent() ? var.get().getVariableList().get(0).getName() : null;
    }

    public String getTableName(final String aliasOrColumnName) throws SQLException {
        final Optional<Column> var = this.getColumn(aliasOrColumnName);
        return var.isPresent() ? var.get().getVariableList().get(0).getTableName() : null;
    }

    /**
     * Matches a set alias or the column name; findFirst on the parallel stream still returns the
     * first match in list order.
     */
    private Optional<Column> getColumn(final String aliasOrColumnName) {
        return this.columnList.parallelStream().filter(t -> {
            try {
                return t.isAliasSet() && t.getAlias().equals(aliasOrColumnName)
                        || aliasOrColumnName.equals(t.getColumnName());
            } catch (final SQLException ex) {
                throw new RuntimeException(ex);
            }
        }).findFirst();
    }

    /**
     * Returns the first column containing a count or string aggregator, the same tests that choose
     * the default aliases in initAndCheck.
     */
    Column getAggregator() throws SQLException {
        for (final Column column : this.columnList) {
            List l = new ArrayList();
            SQLUtils.getAllChilds(column.node, SQLaggregatorCount.class, l, SQLselect.class);
            if (!l.isEmpty()) {
                return column;
            }
            SQLUtils.getAllChilds(column.node, SQLstringAggregator.class, l, SQLselect.class);
            if (!l.isEmpty()) {
                return column;
            }
        }

        return null;
    }

    /**
     * True when any select column contains a select node.
     */
    boolean containsColumnSelect() {
        return !this.getColumnSelectWrapperList().isEmpty();
    }

    /**
     * These call the single-class contains overload, which Java prefers over the varargs one, so
     * only the select columns are searched, not the whole query.
     */
    boolean containsCoalesceColumns() {
        return this.contains(SQLcoalesce_function.class);
    }

    boolean containsIsBitSetColumns() {
        return this.contains(SQLis_bit_set_function.class);
    }

    boolean containsContainsColumns() {
        return this.contains(SQLcontains_function.class);
    }

    /**
     * Collects matches from every column's subtree into one list and reports whether any was
     * found.
     */
    private <T> boolean contains(final Class<T> clazz) {
        final List<T> l = new ArrayList<>();
        for (final Column col : columnList) {
            SQLUtils.getAllChilds(col.node, clazz, l, null);
        }
        return !l.isEmpty();
    }

    List<SQLselect> getColumnSelectWrapperList() {
        final List<SQLselect> l = new ArrayList<>();
        for (final Column col : columnList) {
            SQLUtils.getAllChilds(col.node, SQLselect.class, l, null);
        }
        return l;
    }

    /**
     * Construct the expression bases on the column and where conditions.
     */
    List<Attribute> getAttributeAndInnerSelectColumns() throws SQLException {
        // Select columns as addAttributesForColumns builds them, then where variables not already
        // present, skipping alias names.
        final List<Attribute> attrList = new ArrayList<>();
        this.addAttributesForColumns(attrList);
        this.addAttributesForWhereExpression(attrList);
        return attrList;
    }

    /**
     * Maps an underlying attribute name to the label visible in the result: the alias when set,
     * otherwise the column name; null when no column uses it.
     */
    String getColumnName(final String attributeName) throws SQLException {
        for (final Column col : this.getColumns()) {
            for (final Attribute attribute : col.getAttributeList()) {
                if (attributeName.equals(attribute.getColumnName())) {
                    return col.isAliasSet() ? col.getAlias() : col.getColumnName();
                }
            }
        }
        return null;
    }

    /**
     * The query expression is taken to be the select node's first child.
     */
    SQLquery_expression getRootNode() {
        return (SQLquery_expression) this.selectNode.jjtGetChild(0);
    }

    /**
     * Builds the union branch's select with this statement's view map; its text is rebuilt from
     * the tree.
     */
    SelectStmt getSelect(final SQLunionTable unionNode) throws SQLException {
        return new SelectStmt(this.metaData, this.xmlHelper, this.sqlTransformer, viewMap,
                SQLUtils.getDirectChild(unionNode, SQLselect.class), null);
    }

    /**
     * On conditions of the conditional joins in order, with the where condition last; entries are
     * null for joins without an on clause or when there is no where clause.
     */
    List<SQLsearch_condition> getExpressionList() throws SQLException {
        final List<SQLsearch_condition> onExpressionList = new ArrayList<>();
        for (final SQLjoined_table cj : this.getConditionalJoins()) {
            onExpressionList.add(getOnCondition(cj));
        }
        onExpressionList.add(this.getWhere());
        return onExpressionList;
    }

}
