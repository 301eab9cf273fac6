/*
 * Abstract base for SQL data providers that runs select statements in two phases around a shared
 * Map<Key, RequestData>. First createSingleQueryRequest walks a parsed statement and records,
 * under typed keys, which attributes or requests each source needs; the statement may contain
 * views, pivots, derived tables, joins, unions, sub-selects and HTTP or command-line sources. Each
 * source's answer is then stored in RequestData.resultSet. After that, evaluateSingleQueryResponse
 * rebuilds the statement bottom-up into an in-memory NavigableResultSetImpl by merging unions and
 * joins, computing expression and sub-select columns, aggregating, pivoting and filtering by
 * WHERE. The metaData and processor fields must be set through setMetaData and setTransformer
 * before either phase, since request building, natural joins and error mapping read them.
 * castException and sendAndReceive turn transport and protocol failures into SQLException
 * subclasses for both the blocking and the callback paths.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;
import hmi.network.table.snmp.ErrorPduException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * executeQuery, execute, commit, close() and setQueryTimeout have empty bodies here, so a provider
 * that does not override them does nothing for those calls.
 */
public abstract class SQLDataProviderAdapter  implements SQLDataProvider {

    /**
     * Transformer handed to the result sets built here through setProcessor; it stays null until
     * setTransformer is called, and result sets created before that carry null.
     */
    SQLTransformer processor;

    /**
     * Schema knowledge used to collect attributes per table, expand star selects and natural
     * joins, build natural-join filters and create extended errors; it is passed into every
     * SelectStmt built here, so it must be set before requests are created or evaluated.
     */
    MetaData metaData;

    final XmlDocHelper xmlHelper;

    /**
     * Connection properties given at construction; only isLogWriteOnCommitEnabled reads this
     * field, while the HTTP helpers take their own propInfo argument.
     */
    final Map<String, Object> propInfo;

    private static final Logger LOGGER = Logger.getLogger("SQL.base");

    /**
     * Prefix that DefaultNamespaceContext resolves to the default namespace of the context node,
     * so an XPath such as def:item can select elements that carry a default namespace but no
     * prefix.
     */
    private static final String DEFAULT_NAMESPACE_FOR_XPATH = "def";

    /**
     * Property key read by isLogWriteOnCommitEnabled.
     */
    static final String WRITE_DATA_ON_COMMIT = "writeDataOnCommit";

    static final String DATA_ON_COMMIT_FILENAME = "dataOnCommitFilename";

    /**
     * Marker type for the keys of the request map; each implementation defines its own equals and
     * hashCode, so a key rebuilt during evaluation finds the entry created while requests were
     * built.
     */
    interface Key {
    }

    /**
     * Request key compared only by its TableName; compareTo against any other key type returns -1.
     */
    static class JsonRpcKey implements Comparable, Key {
        final TableName methodName;

        JsonRpcKey(TableName tableName) {
            this.methodName = tableName;
        }

        @Override
        public int hashCode() {
            return methodName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof JsonRpcKey) {
                return methodName.equals(((JsonRpcKey) obj).methodName);
            } else {
                return false;
            }
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof JsonRpcKey) {
                JsonRpcKey other = (JsonRpcKey) o;
                return methodName.compareTo(other.methodName);
            } else {
                return -1;
            }
        }

    }

    /**
     * Request key for a named table or object; equality, hash and order delegate to the
     * ObjectName, so getMopsResultSet can find a table's fetched result by constructing a new
     * NamedKey from the resolved name.
     */
    static class NamedKey implements Comparable, Key {
        final ObjectName name;

        NamedKey(ObjectName name) {
            this.name = name;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof NamedKey) {
                NamedKey other = (NamedKey) o;
                return name.compareTo(other.name);
            } else {
                return -1;
            }
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NamedKey) {
                return name.equals(((NamedKey) obj).name);
            } else {
                return false;
            }
        }

        String getNamespace() {
            return name.getNamespace();
        }

        String getName() {
            return name.getName();
        }

        ObjectName getObjectName() {
            return name;
        }

        /**
         * Joins namespace and name with a dot, or gives the bare name when there is no namespace:
         * namespace n and name t give n.t, a null namespace gives t.
         */
        String getSQLName() {
            return name.getNamespace() != null ? name.getNamespace() + "." + name.getName() : name.getName();
        }

        @Override
        public String toString() {
            return getSQLName();
        }

    }

    /**
     * Request key for an HTTP call. Equality, hash and order use only the url, so GET and POST
     * keys for the same url are equal and a later put replaces the earlier entry; getNode,
     * postNode and content only tell getTunnelMessage how to build the message.
     */
    static class HTTPRequestKey implements Comparable, Key {
        final String url;
        final SQLhttp getNode;
        final SQLhttppost postNode;
        final String content;

        /**
         * Lookup form with no node or content, as processHTTP builds it to find the stored
         * response by url alone.
         */
        HTTPRequestKey(String url) {
            this.url = url;
            this.getNode = null;
            this.postNode = null;
            this.content = null;
        }

        private HTTPRequestKey(String url, SQLhttp getNode) {
            this.url = url;
            this.getNode = getNode;
            this.postNode = null;
            this.content = null;
        }

        /**
         * Takes the body text from the char string node's value at construction, so the key holds
         * a plain String and not the node.
         */
        private HTTPRequestKey(String url, SQLhttppost httppostNode, SQLCharString content) {
            this.url = url;
            this.postNode = httppostNode;
            this.content = content.jjtGetValue().toString();
            this.getNode = null;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof HTTPRequestKey) {
                HTTPRequestKey other = (HTTPRequestKey) o;
                return url.compareTo(other.url);
            } else {
                return -1;
            }
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HTTPRequestKey) {
                return url.equals(((HTTPRequestKey) obj).url);
            } else {
                return false;
            }
        }

    }

    /**
     * Request key for a command line. Only the command strings decide equality and hash; the back
     * list is carried along but ignored, which lets processCommandline find the entry with a key
     * built from an empty back list.
     */
    static class CommandLineRequestKey implements Comparable, Key {
        final List<String> commandList = new ArrayList<>();
        final List<String> backList = new ArrayList<>();

        /**
         * Copies the value text of each char string node in order, so two keys built from the same
         * commands compare equal.
         */
        private CommandLineRequestKey(List<SQLCharString> cmdList, List<SQLCharString> backList) {
            for (SQLCharString cs : cmdList) {
                commandList.add(cs.value.toString());
            }
            for (SQLCharString cs : backList) {
                this.backList.add(cs.value.toString());
            }
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof CommandLineRequestKey) {
                CommandLineRequestKey other = (CommandLineRequestKey) o;
                // Gives 0 for equal command lists and 1 otherwise, so it expresses equality but no
                // ordering between different commands.
                return commandList.equals(other.commandList) ? 0 : 1;
            } else {
                return -1;
            }
        }

        @Override
        public int hashCode() {
            return commandList.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CommandLineRequestKey) {
                return commandList.equals(((CommandLineRequestKey) obj).commandList);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return Arrays.deepToString(commandList.toArray());
        }

    };

    /**
     * Per-source state in the request map: attributeList gathers the attribute names to fetch
     * while requests are built, and resultSet holds the source's answer once it has arrived,
     * staying null until then.
     */
    static class RequestData {
        Set<ObjectName> attributeList = new HashSet<>();
        NavigableResultSetImpl resultSet;

        @Override
        public String toString() {
            // Prints the attribute set, then the result, or NULL when no answer has been stored
            // yet.
            StringBuilder sb = new StringBuilder(attributeList.toString());
            sb.append("\n");
            sb.append(resultSet == null ? "NULL" : resultSet.toString());
            return sb.toString();
        }

    }

    /**
     * Pairs a union node with its evaluated select so mergeUnionResult can ask the node whether
     * duplicates are kept.
     */
    private static class UnionResult {
        NavigableResultSet result;
        SQLunionTable union;

        private UnionResult(SQLunionTable union, NavigableResultSet result) {
            this.union = union;
            this.result = result;
        }

    }

    /**
     * Keeps the helper and properties only; metaData and processor are not set here and must be
     * supplied through setMetaData and setTransformer.
     */
    public SQLDataProviderAdapter(XmlDocHelper xmlHelper, Map<String, Object> propInfo) {
        this.xmlHelper = xmlHelper;
        this.propInfo = propInfo;
    }

    private MetaData getMetaData() {
        return metaData;
    }

    @Override
    public void setQueryTimeout(int seconds) {
    }

    /**
     * Final, so subclasses cannot change how the transformer is stored; result sets built
     * afterwards receive it through setProcessor.
     */
    @Override
    public final void setTransformer(SQLTransformer sqlTransformer) {
        processor = sqlTransformer;
    }

    @Override
    public XmlDocHelper getXmlDocHelper() {
        return xmlHelper;
    }

    /**
     * Evaluates every select, in list order, at level 0 with no outer row against a request map
     * whose results are already filled, giving one result set per select. When FINE logging is on,
     * every RequestData in the map must already hold a result set, since each one is printed.
     */
    List<NavigableResultSet> buildResultList(Map<Key, RequestData> requestMap, List<SelectStmt> selectList) throws SQLException {
        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("Response");
            sb.append("\n");
            for (Map.Entry<Key, RequestData> entry : requestMap.entrySet()) {
                sb.append("Key: ").append(entry.getKey().toString());
                sb.append("\n");
                sb.append("Value: ").append(entry.getValue().resultSet.toString());
            }
            LOGGER.fine(sb.toString());
        }
        final List<NavigableResultSet> l = new ArrayList<>();
        for (SelectStmt selectStmt : selectList) {
            l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
        }
        return l;
    }

    /**
     * Builds a result set over the MIB table without copying values: each entry is wrapped in a
     * proxy that converts on read, and the declared columns come from columnList, not from the
     * table.
     */
    NavigableResultSetImpl getResultSet(MibTable table, List<Attribute> columnList) throws SQLException {
        NavigableResultSetImpl rs = new NavigableResultSetImpl(columnList);
        rs.setProcessor(processor);
        for (MibTableEntry entry : table.getEntryList()) {
            rs.data.add(new MibTableEntryProxy(entry));
        }
        return rs;
    }

    /**
     * Row view over a MibTableEntry: values are fetched from the entry and converted on each
     * getObject call; nothing is cached in the proxy.
     */
    private static class MibTableEntryProxy extends NavigableResultSet.AbstractEntry {

        private final MibTableEntry source;

        private MibTableEntryProxy(MibTableEntry source) throws SQLException {
            this.source = source;
        }

        @Override
        public <T> T getObject(String columnName, Class<T> type) throws SQLException {
            // The column's Syntax comes from the owning table's attribute definition and decides
            // how SQLUtils.convert2SQLType converts the raw value; the cast to T is unchecked, so
            // a mismatched type surfaces only where the caller uses the value.
            Syntax syntax = source.getMibTable().getAttribute(columnName).getSyntax();
            return (T) SQLUtils.convert2SQLType(source.getValue(columnName), syntax);
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            for (ObjectType name : source.getMibTable().getAttributes()) {
                buf.append(source.getValue(name.getName()));
                buf.append("\n");
            }
            return buf.toString();
        }

        /**
         * Counts the table's attributes, which may differ from the number of columns the enclosing
         * result set declares.
         */
        @Override
        public int size() {
            return source.getMibTable().getAttributes().length;
        }

    }

    /**
     * Fills the FROM table's attribute set with what evaluation will read: selected columns that
     * belong to that table, every child attribute for a star select, and WHERE variables that are
     * unqualified or qualified with the FROM identifier. Sub-selects in WHERE and each union part
     * then get their own request entries through recursion.
     */
    void createSingleBaseTableRequest(SelectStmt selectStmt, TableName name, final Map<Key, RequestData> requestMap) throws SQLException {
        // The set comes from metaData for this table and map, and the additions below go into that
        // set.
        Set<ObjectName> attributeList = metaData.getAttributeList(name, requestMap);
        for (Attribute s : selectStmt.getAttributeList()) {
            if (s.isPartOfTable(selectStmt.getFrom())) {
                attributeList.add(new ObjectName(s.getColumnName(), s.getNamespace()));
            }
        }

        if (selectStmt.isStarRequest()) {
            attributeList.addAll(metaData.getAllChilds(name.getObjectName()));

        }
        // Copying into a HashSet drops repeated variables. Each kept variable is rebuilt with the
        // FROM table's object name, so the unqualified a in WHERE a > 3 becomes a column of that
        // table before add2AttributeListIfChild checks it against the table.
        for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere()))) {
            if (!on.isTableNameSet() || (on.isTableNameSet() && on.getTableName().equals(selectStmt.getFrom().getIdentifier()))) {
                on = new ColumnName(on.getColumnName(), selectStmt.getFrom().getObjectName().getName());
                metaData.add2AttributeListIfChild(selectStmt.getFrom(), on, attributeList);

            }
        }

        createExpressionRequest(selectStmt.getWhere(), requestMap);

        for (SQLunionTable union : selectStmt.getUnionList()) {
            createSingleQueryRequest(selectStmt.getSelect(union), requestMap);
        }
    }

    /**
     * For each FULL OUTER JOIN table, adds to that table's attribute set the selected attributes
     * belonging to it and the WHERE variables explicitly qualified with its name, all in the
     * joined table's namespace; unqualified WHERE variables are not added here.
     */
    private void createSingleFullOuterJoinRequest(SelectStmt selectStmt, Map<Key, RequestData> requestMap) throws SQLException {
        for (SQLfullOuterJoin fo : selectStmt.getFullOuterJoin()) {
            TableName foName = selectStmt.getName(fo);
            Set<ObjectName> attributeList = metaData.getAttributeList(foName, requestMap);
            for (Attribute s : selectStmt.getAttributeList()) {
                if (s.isPartOfTable(foName)) {
                    attributeList.add(new ObjectName(s.getColumnName(), foName.getObjectName().getNamespace()));
                }
            }
            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere()))) {
                if (on.isTableNameSet() && foName.hasName(on.getTableName())) {
                    attributeList.add(new ObjectName(on.getColumnName(), foName.getObjectName().getNamespace()));
                }
            }
        }
    }

    /**
     * For each conditional join, fills the attribute sets needed to evaluate it. Selected
     * attributes of the joined table go to its own set. ON-clause variables go to the joined table
     * when qualified with its name, to the base table when unqualified or qualified with the base
     * name, and otherwise to the first other joined table with that name. Star selects add all of
     * the joined table's attributes, natural joins add the shared ones, and WHERE variables
     * qualified with the joined table are added too.
     */
    private void createSingleLeftJoinRequest(SelectStmt selectStmt, TableName baseName, final Map<Key, RequestData> requestMap) throws SQLException {
        // Shared across all joins of the statement, so a base-table column named in several ON
        // clauses is added to the base set only once.
        HashSet<ColumnName> refTableQueryAttributes = new HashSet<>();
        for (SQLjoined_table cj : selectStmt.getConditionalJoins()) {
            TableName n = selectStmt.getName(cj);
            SQLsearch_condition onCondition = SelectStmt.getOnCondition(cj);
            Set<ObjectName> attributeList = metaData.getAttributeList(n, requestMap);
            for (Attribute s : selectStmt.getAttributeList()) {
                if (s.isPartOfTable(n)) {
                    attributeList.add(s.getFullyQualifiedName());
                }
            }
            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(onCondition))) {
                if (on.isTableNameSet() && n.hasName(on.getTableName())) {
                    attributeList.add(new ObjectName(on.getColumnName(), n.getObjectName().getNamespace()));
                } else if ((on.getTableName() == null) || baseName.hasName(on.getTableName())) { //root
                    on = new ColumnName(on.getColumnName(), baseName.getName());
                    // The base set receives the column in the FROM table's namespace, at most once
                    // per column across all joins, and not at all for a column isAliasColumn
                    // reports as an alias.
                    if (!refTableQueryAttributes.contains(on) && !selectStmt.isAliasColumn(on)) {
                        metaData.getAttributeList(baseName, requestMap).add(new ObjectName(on.getColumnName(), selectStmt.getFrom().getObjectName().getNamespace()));
                        refTableQueryAttributes.add(on);
                    }
                } else {
                    // Qualified with a name that is neither this join nor the base: the column
                    // goes to the first conditional join with exactly that name; if none matches,
                    // it is not recorded anywhere.
                    for (SQLjoined_table cj1 : selectStmt.getConditionalJoins()) {
                        TableName cj1Name = selectStmt.getName(cj1);
                        if (cj1Name.getName().equals(on.getTableName())) {
                            metaData.getAttributeList(cj1Name, requestMap).add(new ObjectName(on.getColumnName(), cj1Name.getObjectName().getNamespace()));
                            break;
                        }
                    }
                }
            }

            if (selectStmt.isStarRequest()) {
                metaData.addAttributes2Map(n, requestMap);
            }

            if (SelectStmt.isNaturalJoin(cj)) {
                TableName cjName = selectStmt.getName(cj);
                metaData.addNaturalJoinAttributes2Map(cjName, baseName, requestMap);
            }

            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere()))) {
                if (on.isTableNameSet() && n.hasName(on.getTableName())) {
                    attributeList.add(new ObjectName(on.getColumnName(), n.getObjectName().getNamespace()));
                }
            }

            // Sub-selects inside the ON condition get request entries of their own.
            createExpressionRequest(onCondition, requestMap);

        }
    }

    /**
     * Builds and requests each sub-select found under the condition, giving each SelectStmt the
     * alias internal and no transformer; a null condition adds nothing.
     */
    private void createExpressionRequest(SQLsearch_condition expression, final Map<Key, RequestData> requestMap) throws SQLException {
        if (expression != null) {
            List<SQLselect> subqueryList = new ArrayList<>();
            SQLUtils.getAllChilds(expression, SQLselect.class, subqueryList, SQLselect.class);
            for (SQLselect selectNode : subqueryList) {
                final SelectStmt select = new SelectStmt(getMetaData(), xmlHelper, null, selectNode, "internal");
                createSingleQueryRequest(select, requestMap);
            }
        }
    }

    /**
     * Records in requestMap everything needed to evaluate selectStmt later. The first matching
     * shape wins: a view recurses into its select; a pivot into its pivot select and any second
     * pivot select; a derived table into its inner select, then adds full outer and conditional
     * joins against the inner FROM; a plain FROM adds base, full outer and conditional join
     * attributes plus column sub-selects; anything else is treated as a union. HTTP and
     * command-line sources under the statement root are added afterwards in every case.
     */
    void createSingleQueryRequest(SelectStmt selectStmt, final Map<Key, RequestData> requestMap) throws SQLException {
        final SelectStmt viewSelect = selectStmt.getViewSelect();
        final SelectStmt pivotQuery = selectStmt.getPivotSelect();
        final SelectStmt derivedTableQuery = selectStmt.getDerivedTableSelectStmt();
        // Used here only to decide whether the statement has a FROM table; that branch then reads
        // it again through getFrom.
        TableName baseTableName = selectStmt.getFromWithoutCheck();
        if (viewSelect != null) {
            createSingleQueryRequest(viewSelect, requestMap);
        } else if (pivotQuery != null) {
            createSingleQueryRequest(pivotQuery, requestMap);
            SelectStmt pivot2Select = selectStmt.getPivot2Select();
            if (pivot2Select != null) {
                createSingleQueryRequest(pivot2Select, requestMap);
            }
        } else if (derivedTableQuery != null) {
            createSingleQueryRequest(derivedTableQuery, requestMap);
            createSingleFullOuterJoinRequest(selectStmt, requestMap);
            createSingleLeftJoinRequest(selectStmt, derivedTableQuery.getFrom(), requestMap);
        } else if (baseTableName != null) {
            baseTableName = selectStmt.getFrom();
            createSingleBaseTableRequest(selectStmt, baseTableName, requestMap);
            createSingleFullOuterJoinRequest(selectStmt, requestMap);
            createSingleLeftJoinRequest(selectStmt, baseTableName, requestMap);
            // Each sub-select used as a column gets its own statement, built without alias or
            // transformer, and its own requests.
            if (selectStmt.containsColumnSelect()) {
                for (SQLselect sWrapper : selectStmt.getColumnSelectWrapperList()) {
                    createSingleQueryRequest(new SelectStmt(getMetaData(), xmlHelper, null, sWrapper, null), requestMap);
                }
            }
        } else {  //Union
            for (SQLunionTable union : selectStmt.getUnionList()) {
                createSingleQueryRequest(selectStmt.getSelect(union), requestMap);
            }
            if (selectStmt.containsColumnSelect()) {
                for (SQLselect sWrapper : selectStmt.getColumnSelectWrapperList()) {
                    createSingleQueryRequest(new SelectStmt(getMetaData(), xmlHelper, null, sWrapper, null), requestMap);
                }
            }

        }
        // An HTTP key is added only when exactly one http or httppost node exists under the root;
        // with zero or several, none is added. Child 0 of the node is the url and, for httppost,
        // child 1 holds the body. The new RequestData has an empty attribute set, so isMopsRequest
        // does not count it.
        final List<SQLhttp> httpNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttp.class);
        final List<SQLhttppost> httppostNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttppost.class);
        if (httpNodeList.size() == 1) {
            SQLhttp httpNode = httpNodeList.get(0);
            final SQLurl urlNode = (SQLurl) httpNode.jjtGetChild(0);
            addToMap(requestMap, new HTTPRequestKey(urlNode.jjtGetValue().toString(), httpNode), new RequestData());
        }
        if (httppostNodeList.size() == 1) {
            SQLhttppost httppostNode = httppostNodeList.get(0);
            final SQLurl urlNode = (SQLurl) httppostNode.jjtGetChild(0);
            final SQLCharString content = (SQLCharString) httppostNode.jjtGetChild(1);
            addToMap(requestMap, new HTTPRequestKey(urlNode.jjtGetValue().toString(), httppostNode, content), new RequestData());
        }
        // Command strings are gathered with SQLbackList passed as the last argument to
        // getAllChilds, the same call processCommandline makes, so both sides produce equal
        // command lists and therefore equal keys. The back list holds the char strings of the
        // first back-list node, or is empty when there is none.
        final List<SQLcommandline> commandLineList = SQLUtils.getList(selectStmt.getRootNode(), SQLcommandline.class);
        if (commandLineList.size() == 1) {
            final SQLcommandline commandLine = commandLineList.get(0);
            final List<SQLCharString> charStringList = new ArrayList<>();
            SQLUtils.getAllChilds(commandLine, SQLCharString.class, charStringList, SQLbackList.class);
            final List<SQLbackList> backList = SQLUtils.getList(commandLine, SQLbackList.class);
            final List<SQLCharString> backStringList = backList.isEmpty() ? Collections.emptyList() : SQLUtils.getList(backList.get(0), SQLCharString.class);
            addToMap(requestMap, new CommandLineRequestKey(charStringList, backStringList), new RequestData());
        }
    }

    /**
     * Uses Map.put, so a second request with an equal key replaces the earlier RequestData
     * together with any attributes it had collected.
     */
    static <T> void addToMap(Map<Key, RequestData> l, Key key, RequestData data) {
        l.put(key, data);
    }

    /**
     * True as soon as one entry has at least one attribute to fetch; HTTP and command-line entries
     * start with empty sets, so a map holding only those, or an empty map, gives false.
     */
    final boolean isMopsRequest(Map<Key, RequestData> requestMap) {
        for (RequestData data : requestMap.values()) {
            if (!data.attributeList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void executeQuery(List<SelectStmt> selectStmt, MibStatement.SelectCB cb) throws SQLException {
    }

    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException {
    }

    void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    @GwtIncompatible
    public void close() throws Exception {
    }

    /**
     * Nothing is released here; success is reported with a null result through a deferred task on
     * the scheduler rather than called directly.
     */
    @Override
    public void close(AsyncCallback<Void> cb) {
        Scheduler.get().scheduleDeferred(new OkRunnable(cb));
    }

    private static class OkRunnable implements Runnable {

        private final AsyncCallback<Void> cb;

        public OkRunnable(AsyncCallback<Void> cb) {
            this.cb = cb;
        }

        @Override
        public void run() {
            cb.onSuccess(null);
        }

    };

    /**
     * Returns false for a null list and otherwise true when any element equals a by String.equals;
     * a must not be null when the list is non-empty.
     */
    private static boolean isChild(String a, List<String> children) {
        if (children == null) {
            return false;
        }
        for (String s : children) {
            if (a.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the outer select of a view to the view's evaluated rows. A star select takes its
     * columns, labels and types, from the view's metadata; otherwise the select's own columns are
     * used. Aggregating selects are computed over all view rows; other selects keep the rows that
     * pass WHERE and copy values by name for a star select, or compute each column by position for
     * an explicit list.
     */
    private NavigableResultSetImpl computeFilteredViewSelect(SelectStmt select, final NavigableResultSetImpl resultSet) throws SQLException {
        List<Attribute> attributeList = new ArrayList<>();
        if (select.isStarRequest()) {
            final ResultMetaData md = resultSet.getMetaData();
            for (int colIndex = 1; colIndex <= md.getColumnCount(); ++colIndex) {
                final Attribute attr = Attribute.createWithName(md.getColumnLabel(colIndex));
                attr.setType(md.getColumnType(colIndex));
                attributeList.add(attr);
            }
        } else {
            attributeList = select.getColumnsAsAttributes();
        }
        LOGGER.finest("Base\n" + resultSet.toDebugString());
        NavigableResultSetImpl constraintResultSet;

        if (select.isAggregatorQuery()) {
            constraintResultSet = select.getAggregator().computeAggregationResult(resultSet, select, null);
        } else {
            constraintResultSet = new NavigableResultSetImpl(attributeList);
            constraintResultSet.setProcessor(processor);
            // WHERE is applied to the view rows with a null outer row.
            for (NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(), null)) {
                NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();
                if (select.isStarRequest()) {
                    for (Attribute a : attributeList) {
                        Object value = entry.get(a.getColumnName());
                        newEntry.setValue(a.getColumnName(), value);
                    }
                } else {
                    int colIndex = 1;
                    for (Column col : select.getColumns()) {
                        newEntry.setValue(colIndex++, col.getValue(entry));
                    }
                }
            }
        }

        LOGGER.finest("Result\n" + constraintResultSet.toDebugString());

        return constraintResultSet;

    }

    /**
     * Callback form of the local evaluation: only the first select is evaluated, so onOk receives
     * a list of exactly one element; an empty select list throws IndexOutOfBoundsException before
     * the callback is reached.
     */
    final void processLocalRequest(Map<Key, RequestData> requestMap, final List<SelectStmt> selectList, MibStatement.SelectCB callback) throws SQLException {

        final List<NavigableResultSet> l = new ArrayList<>();
        l.add(processLocalRequest(requestMap, selectList));
        callback.onOk(l);
    }

    /**
     * Evaluates the first select at level 0 with no outer row; later selects in the list are not
     * evaluated.
     */
    final NavigableResultSet processLocalRequest(Map<Key, RequestData> requestMap, final List<SelectStmt> selectList) throws SQLException {

        return evaluateSingleQueryResponse(0, selectList.get(0), null, requestMap);
    }

    /**
     * Sends one tunnel request per key and collects answers asynchronously. Every key must be an
     * HTTPRequestKey, or the cast throws ClassCastException. Each reply stores its result set, and
     * the reply that leaves no RequestData without a result evaluates all selects and calls onOk
     * once. A SQLException during evaluation goes to onFailure; a transport error goes through
     * callOnFailure, once per failing request.
     */
    final void processHTTPRequest(Map<Key, RequestData> requestMap, final List<SelectStmt> selectList, final MibStatement.SelectCB callback, ClientChannel channel, Map<String, Object> propInfo) throws SQLException {
        for (Object o : requestMap.keySet()) {
            final HTTPRequestKey key = (HTTPRequestKey) o;
            final HttpTunnelMessage msg = getTunnelMessage(key, propInfo);

            channel.sendRequest(msg, new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    try {
                        final HTTPResultSet resultSet = new HTTPResultSet((HttpTunnelMessage) response.getMibMessage());
                        LOGGER.fine("Result\n" + resultSet.toDebugString());
                        // The result is stored before the completeness check, so the last reply to
                        // arrive sees every entry filled.
                        requestMap.get(key).resultSet = resultSet;
                        boolean allReceived = true;
                        for (RequestData v : requestMap.values()) {
                            if (v.resultSet == null) {
                                allReceived = false;
                            }
                        }

                        if (allReceived) {
                            final List<NavigableResultSet> l = new ArrayList<>();
                            for (SelectStmt select : selectList) {
                                l.add(evaluateSingleQueryResponse(0, select, null, requestMap));
                            }
                            callback.onOk(l);
                        }
                    } catch (SQLException ex) {
                        callback.onFailure(ex);
                    }
                }

                @Override
                public void onError(Request request, Exception exception) {
                    callOnFailure(exception, callback);
                }

            });
        }
    }

    /**
     * Blocking counterpart: sends each request in turn and waits for its answer, so the first
     * failure is thrown and the remaining requests are not sent; the selects are evaluated only
     * after every key has a result.
     */
    @GwtIncompatible
    final List<NavigableResultSet> processHttpRequest(Map<Key, RequestData> requestMap, final List<SelectStmt> selectList, ClientChannel channel, Map<String, Object> propInfo) throws SQLException {

        List<NavigableResultSet> l = new ArrayList<>();
        // Every request is answered first; then each select is evaluated once.
        for (Object o : requestMap.keySet()) {
            HTTPRequestKey key = (HTTPRequestKey) o;
            final HttpTunnelMessage sendMsg = getTunnelMessage(key, propInfo);
            final MibMessage rcvMsg = sendAndReceive(channel, sendMsg);
            final HTTPResultSet resultSet = createHttpResultSet(rcvMsg);
            LOGGER.log(Level.FINE, "Result\n{0}", resultSet.toString());
            requestMap.get(key).resultSet = resultSet;
        }
        for (SelectStmt select : selectList) {
            l.add(evaluateSingleQueryResponse(0, select, null, requestMap));
        }
        return l;
    }

    /**
     * Parses the received message's raw data as a tunnel message and wraps it as a result set; an
     * IOException from parsing becomes a SQLException with the cause kept.
     */
    private static HTTPResultSet createHttpResultSet(MibMessage rcvMsg) throws SQLException {
        try {
            return new HTTPResultSet(new HttpTunnelMessage(rcvMsg.getData()));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Sends and waits, mapping TransferException to SQL errors. Without a type it is wrapped as a
     * plain SQLException. For HTTP errors, 429 and 503 give SQLTransientConnectionException with
     * STATE_28M01 and STATE_28M02, 401 gives SQLInvalidAuthorizationSpecException with
     * STATE_28000, and other statuses are wrapped. NOT_CONNECTED gives
     * SQLNonTransientConnectionException with STATE_08M13 and vendor code 0. A 503 reply is thus
     * thrown as a transient connection error with an empty message.
     */
    @GwtIncompatible
    static MibMessage sendAndReceive(ClientChannel connection, HttpTunnelMessage msg) throws SQLException {
        try {
            LOGGER.fine("Send: " + msg);
            return connection.sendAndReceive(msg);
        } catch (TransferException e) {
            if (null == e.type) {
                throw new SQLException(e);
            } else {
                switch (e.type) {
                    case HTTP_ERROR:
                        switch (e.httpStatusCode) {
                            case 429:
                                throw new SQLTransientConnectionException("", MibConnection.STATE_28M01);
                            case 503:
                                throw new SQLTransientConnectionException("", MibConnection.STATE_28M02);
                            case 401:
                                throw new SQLInvalidAuthorizationSpecException("", MibConnection.STATE_28000);
                            default:
                                throw new SQLException(e);
                        }
                    case NOT_CONNECTED:
                        throw new SQLNonTransientConnectionException("Connection is closed", MibConnection.STATE_08M13, 0);
                    default:
                        throw new SQLException(e);
                }
            }
        }
    }

    /**
     * String form: wraps the data with SQLMopsDataProvider.createMopMessage and sends it through
     * the same error mapping.
     */
    @GwtIncompatible
    static MibMessage sendAndReceive(ClientChannel connection, String data) throws SQLException {
        return sendAndReceive(connection, SQLMopsDataProvider.createMopMessage(data));
    }

    /**
     * Recursively evaluates one select against the filled request map. level rises by one per
     * nesting step and only appears in log lines. outerEntry is the enclosing row for correlated
     * sub-selects and is passed to pivots, union parts and aggregation. A view is evaluated and
     * then filtered by the outer select; a pivot is built from its inner selects; otherwise base
     * rows come from a derived table, an HTTP or command-line answer, a fetched table or a
     * FROM-less local evaluation, and are then joined, aggregated or filtered.
     */
    NavigableResultSetImpl evaluateSingleQueryResponse(final int level, final SelectStmt select, final NavigableResultSet.Entry outerEntry, final Map<Key, RequestData> requestMap) throws SQLException {

        LOGGER.finer(() -> "ENTRY: Level " + level + "\n" + select.toString());

        NavigableResultSetImpl resultSet;

        final SelectStmt viewSelect = select.getViewSelect();
        if (viewSelect != null) {
            resultSet = evaluateSingleQueryResponse(level + 1, viewSelect, null, requestMap);
            final NavigableResultSetImpl fResutSet = resultSet; //LOGGING
            // The throwaway exception only supplies a line number for the log text; because the
            // message is a supplier, it is built only when FINEST is enabled.
            LOGGER.finest(() -> "Base result (Line:" + new RuntimeException().getStackTrace()[0].getLineNumber() + "): " + fResutSet.toDebugString());
            resultSet = computeFilteredViewSelect(select, resultSet);
        } else {
            if (select.isPivotQuery()) {
                resultSet = computePivotTable(level + 1, select, outerEntry, requestMap);
            } else { //relational algebra
                TableName baseTableName = select.getFrom();
                final SelectStmt derivedSelect = select.getDerivedTableSelectStmt();
                if (derivedSelect != null) {
                    resultSet = computeDerivedTable(level + 1, select, requestMap);
                } else if (select.isHTTP()) {
                    resultSet = processHTTP(requestMap, select);
                } else if (select.isCommandLine()) {
                    resultSet = processCommandline(requestMap, select);
                } else if (baseTableName != null) {
                    resultSet = generateSingleTableResultSet(select, requestMap);
                    // For selects that are neither star nor aggregating, the fetched columns are
                    // replaced by the base-table column layout, with expression columns computed
                    // from each fetched row.
                    if (canContainExpressionColumns(select)) {
                        NavigableResultSetImpl newResult = new NavigableResultSetImpl(select.getForBaseTable((ResultMetaDataImpl) resultSet.getMetaData()));
                        List<Column> destColumnList = select.getAllColumnsExceptSubSelects((ResultMetaDataImpl) resultSet.getMetaData());
                        computeColumnExpressions(newResult, destColumnList, resultSet);
                        resultSet = newResult;
                    }
                } else {
                    resultSet = generateLocalResultSet(select);
                }

                // Rows from json_each, json_typeof, json_object_keys and xmldata are returned as
                // built, with no lateral join, merging, aggregation or WHERE filtering.
                if (!select.contains(SQLjson_each.class, SQLjson_typeof.class, SQLjson_object_keys.class, SQLxmldata.class)) {
                    final SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();

                    if (crossJoinLateralNode != null && !select.isHTTP() && !select.isCommandLine()) { // http and commandline did it in processHTTP/processCommandline
                        resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
                    }

                    // json_array_elements selects skip union and join merging and go straight to
                    // aggregation or filtering.
                    if (!select.contains(SQLjson_array_elements_function.class)) {
                        resultSet = mergeReferencedTables(level + 1, select, outerEntry, requestMap, resultSet);
                    }

                    if (select.isAggregatorQuery()) {
                        resultSet = select.getAggregator().computeAggregationResult(resultSet, select, outerEntry);
                    } else {
                        // Column sub-selects are filled first, per row and correlated with that
                        // row. WHERE sub-selects are then evaluated uncorrelated and their single
                        // values stored in the select nodes, which has to happen before
                        // computeFilteredResultSet reads WHERE.
                        if (select.containsColumnSelect()) {
                            resultSet = computeColumnSelect(level + 1, select, resultSet, requestMap);
                        }
                        final SQLsearch_condition searchCondition = select.getWhere();
                        if (searchCondition != null) {
                            evaluateExpressionResponse(level + 1, searchCondition, requestMap);
                        }
                        resultSet = computeFilteredResultSet(select, resultSet);
                    }
                }
            }
        }

        final NavigableResultSetImpl fresultSet = resultSet;
        LOGGER.finer(() -> "RETURN: Level " + level + "\n" + fresultSet.toDebugString());
        return resultSet;

    }

    private NavigableResultSetImpl processHTTP(Map<Key, RequestData> requestMap, SelectStmt select) throws SQLException {
        // The response for this select is the one to the url of its own http node; each select of
        // a union has its own.
        final HTTPRequestKey name = new HTTPRequestKey(SQLUtils.getList(select.getRootNode(), SQLurl.class).get(0).jjtGetValue().toString());
        NavigableResultSetImpl resultSet;
        // The stored answer is first narrowed to the inner select's columns; then a lateral join,
        // or one table function tried in the order json_to_recordset, json_typeof, xmldata,
        // replaces the rows with ones built from the first row. With none of them the narrowed
        // rows are returned.
        resultSet = getInnerResultSet(requestMap.get(name).resultSet, select);
        final SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();

        if (crossJoinLateralNode != null) {
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        } else if (crossJoinLateralNode != null) {
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        } else {
            JsonStructure jsonData;
            List<SQLjson_to_recordset_function> json2RecordsetList = SQLUtils.getList(select.getRootNode(), SQLjson_to_recordset_function.class);
            List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(), SQLjson_typeof.class);
            final List<SQLxmldata> xmlDataList = SQLUtils.getList(select.getRootNode(), SQLxmldata.class);
            if (json2RecordsetList.size() == 1) {
                SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(json2RecordsetList.get(0), SQLvalue_expression.class);
                // The expression must yield a JsonArray of objects; each object becomes a row
                // whose columns come from createMetaData(select), read by column label.
                jsonData = (JsonStructure) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
                resultSet = new NavigableResultSetImpl(createMetaData(select));
                initDataFromJsonArray(resultSet, (JsonArray) jsonData);
            } else if (jsonTypeofList.size() == 1) {
                SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(jsonTypeofList.get(0), SQLvalue_expression.class);
                // json_typeof yields one row holding the lower-cased value type, such as object,
                // of the evaluated JsonObject.
                JsonObject jsonData2 = (JsonObject) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
                resultSet = new NavigableResultSetImpl(createMetaData(select));
                initDataForJsonTypeof(resultSet, jsonData2);
            } else if (xmlDataList.size() == 1) {
                resultSet = processXmlData(select, resultSet, xmlDataList);
            }
        }
        return resultSet;
    }

    private NavigableResultSetImpl processCommandline(Map<Key, RequestData> requestMap, SelectStmt select) throws SQLException {
        // Like the HTTP case, the output for this select is the one of its own commands.
        final List<SQLCharString> charStringList = new ArrayList<>();
        SQLUtils.getAllChilds(SQLUtils.getList(select.getRootNode(), SQLcommandline.class).get(0), SQLCharString.class, charStringList, SQLbackList.class);
        final CommandLineRequestKey name = new CommandLineRequestKey(charStringList, Collections.<SQLCharString>emptyList());
        NavigableResultSetImpl resultSet;
        // A key built with an empty back list still matches the stored one, because
        // CommandLineRequestKey compares only commands. After narrowing to the inner select, a
        // lateral join, textarea_to_recordset or xmldata rebuilds the rows from the first row.
        resultSet = getInnerResultSet(requestMap.get(name).resultSet, select);
        final SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();

        if (crossJoinLateralNode != null) {
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        } else if (crossJoinLateralNode != null) {
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        } else {
            JsonStructure jsonData;
            List<SQLtextarea_to_recordset_function> textAreaToRecordset = SQLUtils.getList(select.getRootNode(), SQLtextarea_to_recordset_function.class);
            final List<SQLxmldata> xmlDataList = SQLUtils.getList(select.getRootNode(), SQLxmldata.class);
            if (textAreaToRecordset.size() == 1) {
                SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(textAreaToRecordset.get(0), SQLvalue_expression.class);
                // The value must be a JsonArray of objects; each object becomes a row through
                // initDataFromJsonArray.
                jsonData = (JsonStructure) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
                resultSet = new NavigableResultSetImpl(createMetaData(select));
                initDataFromJsonArray(resultSet, (JsonArray) jsonData);
            } else if (xmlDataList.size() == 1) {
                resultSet = processXmlData(select, resultSet, xmlDataList);
            }
        }

        return resultSet;
    }

    /**
     * Evaluates the first derived column of the select list against the first row; the value must
     * be a DOM node, which the xmldata node's XPath then queries to produce one row per matching
     * node.
     */
    private NavigableResultSetImpl processXmlData(SelectStmt select, NavigableResultSetImpl resultSet, final List<SQLxmldata> xmlDataList) throws SQLException {
        final SQLquery_expression queryExpressionNode = select.getRootNode();
        final SQLselect_list selectListNode = SQLUtils.getDirectChild(queryExpressionNode, SQLselect_list.class);
        final SQLselect_sublist selectSubListNode = SQLUtils.getDirectChild(selectListNode, SQLselect_sublist.class);
        final SQLderived_column derivedColumnNode = SQLUtils.getDirectChild(selectSubListNode, SQLderived_column.class);
        Object value = new Expression(resultSet.getFirstEntry()).evaluateDerivedColumn(derivedColumnNode);
        org.w3c.dom.Node data = (org.w3c.dom.Node) value;
        resultSet = new NavigableResultSetImpl(createMetaData(select));
        initDataForXMLdata(xmlDataList.get(0), resultSet, data);
        return resultSet;
    }

    /**
     * Reads the first row of a stored HTTP or command-line answer. For a non-star inner select it
     * builds a single row whose columns are the inner select's, computed on that first row; for a
     * star select the stored result set itself is returned, not a copy.
     */
    private NavigableResultSetImpl getInnerResultSet(NavigableResultSetImpl resultSet, SelectStmt select) throws SQLException {
        final NavigableResultSetImpl.EntryImpl entry = (NavigableResultSetImpl.EntryImpl) resultSet.getFirstEntry();
        select = getInnerSelect(select);
        final NavigableResultSetImpl innerResultSet;
        if (!select.isStarRequest()) {
            innerResultSet = new NavigableResultSetImpl(select.getAttributes());
            final NavigableResultSetImpl.EntryImpl newEntry = innerResultSet.createAndAddEntry();
            int index = 1;
            for (Column col : select.getColumns()) {
                final Object value = col.getValue(entry);
                newEntry.setValue(index++, value);
            }
        } else {
            innerResultSet = resultSet;
        }

        return innerResultSet;
    }

    /**
     * Replaces the statement with the select that directly contains its http or command-line
     * source, when exactly one such node exists; otherwise the statement is returned unchanged.
     */
    private SelectStmt getInnerSelect(SelectStmt selectStmt) throws SQLException {
        List<SQLhttp> httpNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttp.class);
        final List<SQLcommandline> commandNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLcommandline.class);
        if (httpNodeList.size() == 1) {
            selectStmt = getInnerSelect(httpNodeList.get(0).parent, selectStmt);
        } else if (commandNodeList.size() == 1) {
            selectStmt = getInnerSelect(commandNodeList.get(0).parent, selectStmt);
        }
        return selectStmt;
    }

    /**
     * Climbs a fixed parent chain from the source's table_or_query_name through table primary,
     * table reference, FROM clause and query expression to the enclosing select, casting at each
     * step, so any other tree shape throws ClassCastException. When that select is the body of a
     * derived table with two children, child 1 is its correlation name and becomes the alias. A
     * parent of another type leaves the statement unchanged.
     */
    private SelectStmt getInnerSelect(Node parent, SelectStmt selectStmt) throws SQLException {
        String tableAlias = null;
        if (parent instanceof SQLtable_or_query_name) {
            SQLtable_or_query_name tableOrQueryNameNode = (SQLtable_or_query_name) parent;
            SQLtable_primary tablePrimaryNode = (SQLtable_primary) tableOrQueryNameNode.parent;
            SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = (SQLtable_primary_or_joined_table) tablePrimaryNode.parent;
            SQLtable_reference tableReferenceNode = (SQLtable_reference) tablePrimaryOrJoinedTableNode.parent;
            SQLtable_reference_list tableReferenceListNode = (SQLtable_reference_list) tableReferenceNode.parent;
            SQLfrom_clause fromClauseNode = (SQLfrom_clause) tableReferenceListNode.parent;
            SQLtable_expression tableExpressionNode = (SQLtable_expression) fromClauseNode.parent;
            SQLquery_expression queryExpressionNode = (SQLquery_expression) tableExpressionNode.parent;
            SQLselect selectNode = (SQLselect) queryExpressionNode.parent;

            if (selectNode.parent instanceof SQLderived_table) {
                final SQLderived_table derivedTableNode = (SQLderived_table) selectNode.parent;
                if (derivedTableNode.jjtGetNumChildren() == 2) {
                    SQLcorrelation_name correlationNameNode = (SQLcorrelation_name) derivedTableNode.jjtGetChild(1);
                    tableAlias = correlationNameNode.jjtGetValue().toString();
                }
            }
            selectStmt = new SelectStmt(getMetaData(), xmlHelper, processor, selectNode, tableAlias);
        }
        return selectStmt;
    }

    /**
     * Single-column metadata named json_object_keys, matching the one value per row that
     * initDataForJsonObjectKeys writes.
     */
    private static ResultMetaDataImpl createJsonObjectKeyMetaData() throws SQLException {

        return new ResultMetaDataImpl(Attribute.createFromAlias("json_object_keys"));
    }

    /**
     * Single-column metadata named json_typeof, matching the one row initDataForJsonTypeof writes.
     */
    private static ResultMetaDataImpl createJsonTypeofMetaData() throws SQLException {

        return new ResultMetaDataImpl(Attribute.createFromAlias("json_typeof"));
    }

    /**
     * Two columns, key then value, matching the positions initDataForJsonEach writes.
     */
    private static ResultMetaDataImpl createJsonEachMetaData() throws SQLException {

        return new ResultMetaDataImpl(Attribute.createFromAlias("key"), Attribute.createFromAlias("value"));
    }

    /**
     * Each child is a column node whose value is a String array of name and type; the record
     * node's own value is the table name. A column id of type INTEGER in record r gives attribute
     * r.id with type integer, because the type is lower-cased.
     */
    static ResultMetaDataImpl createRecordStructureMetaData(SQLrecord_structure recordStructureNode) throws SQLException {
        final List<ResultMetaDataImpl.ColInfo> colList = new ArrayList<>();
        final String tableName = recordStructureNode.jjtGetValue().toString();
        for (int i = 0; i < recordStructureNode.jjtGetNumChildren(); i++) {
            final SQLcolumn column = (SQLcolumn) recordStructureNode.jjtGetChild(i);
            final String[] colInfo = (String[]) column.jjtGetValue();
            final Attribute attr = Attribute.createWithTableName(colInfo[0], tableName);
            attr.setType(colInfo[1].toLowerCase());
            colList.add(new ResultMetaDataImpl.ColInfo(attr));
        }

        return new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));
    }

    /**
     * Column names come from the name node's value or, when that is null, from its first child
     * char string; the type comes from the column node's value, lower-cased, and no table name is
     * attached.
     */
    private static ResultMetaDataImpl createXmlMetaData(SQLxml_columns recordStructureNode) throws SQLException {
        final List<ResultMetaDataImpl.ColInfo> colList = new ArrayList<>();
        for (int i = 0; i < recordStructureNode.jjtGetNumChildren(); i++) {
            final SQLxml_column columnNode = (SQLxml_column) recordStructureNode.jjtGetChild(i);
            final SQLxml_column_name colNameNode = (SQLxml_column_name) columnNode.jjtGetChild(0);
            String colName = colNameNode.jjtGetValue() == null
                    ? ((SQLCharString) colNameNode.jjtGetChild(0)).jjtGetValue().toString()
                    : colNameNode.jjtGetValue().toString();
            final Attribute attr = Attribute.createWithName(colName);
            final String type = columnNode.jjtGetValue().toString().toLowerCase();
            attr.setType(type);
            colList.add(new ResultMetaDataImpl.ColInfo(attr));
        }

        return new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));
    }

    /**
     * Chooses columns for rows built in memory. The first kind found exactly once under the root
     * wins: XML columns, record structure, json_each, json_typeof, json_object_keys; otherwise a
     * plain select list yields one column per select column with its alias and type. Any other
     * first child of the select list throws SQLFeatureNotSupportedException.
     */
    private static ResultMetaData createMetaData(SelectStmt select) throws SQLException {
        final List<ResultMetaDataImpl.ColInfo> colList = new ArrayList<>();
        // TODO strict node type check 
        final SQLselect_list selectList = (SQLselect_list) select.getRootNode().jjtGetChild(0);
        final SimpleNode node = (SimpleNode) selectList.jjtGetChild(0);
        final List<SQLxml_columns> xmlColumnList = SQLUtils.getList(select.getRootNode(), SQLxml_columns.class);
        final List<SQLrecord_structure> recordStructureNodeList = SQLUtils.getList(select.getRootNode(), SQLrecord_structure.class);
        final List<SQLjson_each> jsonEachNodeList = SQLUtils.getList(select.getRootNode(), SQLjson_each.class);
        final List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(), SQLjson_typeof.class);
        final List<SQLjson_object_keys> jsonObjectKeyList = SQLUtils.getList(select.getRootNode(), SQLjson_object_keys.class);
        final ResultMetaDataImpl metaData;

        if (xmlColumnList.size() == 1) {
            metaData = createXmlMetaData(xmlColumnList.get(0));
        } else if (recordStructureNodeList.size() == 1) {
            metaData = createRecordStructureMetaData(recordStructureNodeList.get(0));
        } else if (jsonEachNodeList.size() == 1) {
            metaData = createJsonEachMetaData();
        } else if (jsonTypeofList.size() == 1) {
            metaData = createJsonTypeofMetaData();
        } else if (jsonObjectKeyList.size() == 1) {
            metaData = createJsonObjectKeyMetaData();
        } else if (node instanceof SQLselect_sublist) {
            for (Column column : select.getColumns()) {
                Attribute attr = Attribute.createWithName(column.getAlias());
                attr.setType(column.getType());
                colList.add(new ResultMetaDataImpl.ColInfo(attr));
            }

            metaData = new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));

        } else {
            throw new SQLFeatureNotSupportedException("Node not supported: " + node);
        }

        return metaData;
    }

    /**
     * Dispatches on the lateral function: textarea_to_recordset goes to processTextarea2Recordset,
     * any other node is treated as json_to_recordset.
     */
    private NavigableResultSetImpl computeCrossJoinLateral(final SQLcross_join_lateral crossJoinLateralNode, final SelectStmt select, NavigableResultSetImpl resultSet) throws SQLException {
        final Node node = crossJoinLateralNode.jjtGetChild(0);
        return node instanceof SQLtextarea_to_recordset_function
                ? processTextarea2Recordset(node, crossJoinLateralNode, resultSet)
                : processJson2Recordset(crossJoinLateralNode, resultSet);
    }

    /**
     * The function's first child is the JSON expression, evaluated on the first base row, and the
     * lateral node's second child is the record structure giving columns and types. The base rows
     * are replaced: the result holds only rows built from the JSON array, and a non-array value is
     * rejected as not supported.
     */
    private NavigableResultSetImpl processJson2Recordset(final SQLcross_join_lateral crossJoinLateralNode, NavigableResultSetImpl resultSet) throws SQLException {
        final SQLjson_to_recordset_function jsonToRecordSsetFunctionNode = (SQLjson_to_recordset_function) crossJoinLateralNode.jjtGetChild(0);
        final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonToRecordSsetFunctionNode.jjtGetChild(0);
        final SQLrecord_structure recordStructureNode = (SQLrecord_structure) crossJoinLateralNode.jjtGetChild(1);
        LOGGER.fine("Base Result\n" + resultSet.toString());
        final JsonStructure jsonData = (JsonStructure) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
        resultSet = new NavigableResultSetImpl(createRecordStructureMetaData(recordStructureNode));

        if (jsonData instanceof JsonArray) {
            initDataFromJsonArray(resultSet, (JsonArray) jsonData);
        } else {
            throw new SQLFeatureNotSupportedException();
        }
        final NavigableResultSetImpl fResultSet = resultSet;
        LOGGER.finest(() -> "RecordResultSet\n" + fResultSet.toDebugString());
        return resultSet;
    }

    /**
     * Always rejects here; as a package-private, non-final method it can be overridden by a
     * subclass in this package.
     */
    NavigableResultSetImpl processTextarea2Recordset(final Node node, final SQLcross_join_lateral crossJoinLateralNode, NavigableResultSetImpl resultSet) throws SQLException {
        throw new SQLFeatureNotSupportedException();

    }

    /**
     * Projects and filters the merged rows into the select's output columns. Table-function
     * selects are returned unchanged. Star selects take their columns from the result's metadata;
     * json_array_elements selects expand list values into rows; all others keep rows passing
     * WHERE.
     */
    private NavigableResultSetImpl computeFilteredResultSet(SelectStmt select, final NavigableResultSetImpl resultSet) throws SQLException {
        if (select.contains(SQLjson_each.class, SQLjson_typeof.class, SQLjson_object_keys.class, SQLxmldata.class)) {
            return resultSet;
        }
        final List<Attribute> destAttributeList = new ArrayList<>();
        if (select.isStarRequest()) {
            select.getAttributeListForStarRequest(destAttributeList, resultSet.getMetaData());
        } else {
            select.getAttributeList(destAttributeList, resultSet.getMetaData());
        }
        final NavigableResultSetImpl filteredResultSet = new NavigableResultSetImpl(destAttributeList);
        // True when the metadata did not change; it only decides whether the result is logged.
        final boolean unchanged = filteredResultSet.getMetaData().equals(resultSet.getMetaData());
        filteredResultSet.setProcessor(processor);
        if (select.isJsonArrayElementsRequest() || select.isJsonArrayElementsTextRequest()) {
            evaluateResultSetForJsonArray(resultSet, filteredResultSet, select);
        } else {
            evaluateFilteredResultSet(resultSet, select, filteredResultSet, destAttributeList);
        }

        if (unchanged) {
            LOGGER.finest(() -> "RETURN\n" + filteredResultSet.toDebugString());
        }
        return filteredResultSet;
    }

    /**
     * Copies each row that passes WHERE into the output: by label for star selects, by position
     * for explicit columns. rowCount numbers the emitted rows, and a cell holding a plain List,
     * not a JsonArray, is indexed by it: the second passing row with value [a, b, c] stores b.
     * Such a list needs at least as many elements as there are passing rows, or get throws
     * IndexOutOfBoundsException.
     */
    private void evaluateFilteredResultSet(final NavigableResultSetImpl resultSet, SelectStmt select, final NavigableResultSetImpl constraintResultSet, final List<Attribute> l) throws SQLException {
        int rowCount = 0;

        for (NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(), null)) {

            final NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();
            if (select.isStarRequest()) {
                for (Attribute a : l) {
                    Object value = entry.get(a.getColumnLabel());
                    newEntry.setValue(a.getColumnLabel(), value);
                }
            } else {
                int colIndex = 1;
                for (Column col : select.getColumns()) {
                    final String name = col.getColumnLabel();
                    Object result = entry.get(name);

                    if (result instanceof List && !(result instanceof JsonArray)) {
                        result = ((List) result).get(rowCount);
                    }

                    newEntry.setValue(colIndex++, result);
                }
            }
            ++rowCount;
        }
    }

    /**
     * Expands list values of the first row into several rows. The row count is the size of the
     * largest ArrayList among its columns, at least 1 when there is a first row; an empty result
     * gives no rows. With columns [x, y, z] and 5 the output has three rows, x 5, y 5 and z 5,
     * because a non-list value repeats in every row.
     */
    private void evaluateResultSetForJsonArray(final NavigableResultSetImpl resultSet, final NavigableResultSetImpl constraintResultSet, SelectStmt select) throws SQLException {
        int rowCount = 0;
        // next() moves the cursor onto the first row so getObject reads it; the values below are
        // read through getFirstEntry.
        boolean hasNext = resultSet.next();

        if (hasNext) {
            for (int colIndex = 1; colIndex <= resultSet.getMetaData().getColumnCount(); ++colIndex) {
                Object value = resultSet.getObject(colIndex, Object.class);

                if (value instanceof ArrayList) {
                    rowCount = Math.max(rowCount, ((ArrayList) value).size());
                } else {
                    rowCount = Math.max(rowCount, 1);
                }
            }
        }

        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            final NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();
            for (int colIndex = 1; colIndex <= select.getColumns().size(); ++colIndex) {
                Object result = resultSet.getFirstEntry().getObject(colIndex);
                if (result instanceof List) {
                    // Every list column is indexed by the same row; a list shorter than the
                    // longest one gives null once its elements run out.
                    result = rowIndex < ((List) result).size() ? ((List) result).get(rowIndex) : null;
                }
                newEntry.setValue(colIndex, result);
            }

        }

    }

    /**
     * Evaluates the derived table's select with no outer row and stamps its metadata with the
     * derived table's alias, so its columns carry the name the outer select uses.
     */
    private NavigableResultSetImpl computeDerivedTable(final int level, SelectStmt select, Map<Key, RequestData> requestMap) throws SQLException {
        final NavigableResultSetImpl derivedResultSet = evaluateSingleQueryResponse(level + 1, select.getDerivedTableSelectStmt(), null, requestMap);
        ((ResultMetaDataImpl) derivedResultSet.getMetaData()).setTableAlias(select.getDerivedTableName().getAlias());
        return derivedResultSet;
    }

    /**
     * Evaluates the pivot select with the outer row, transposes it, and, when a second pivot
     * select exists, appends that select's columns to every transposed row.
     */
    private NavigableResultSetImpl computePivotTable(final int level, SelectStmt select, final NavigableResultSet.Entry outerEntry, final Map<Key, RequestData> requestMap) throws SQLException {
        // Here we may have attributes from a previous entry when simulated recursion is needed in case of correlated subqueries
        final NavigableResultSetImpl baseResultSet = evaluateSingleQueryResponse(level + 1, select.getPivotSelect(), outerEntry, requestMap);
        NavigableResultSetImpl pivotTable = transferToPivotTable(baseResultSet);
        final SelectStmt pivot2Select = select.getPivot2Select();
        if (pivot2Select != null) {
            final NavigableResultSetImpl additionalResultSet = evaluateSingleQueryResponse(level + 1, pivot2Select, outerEntry, requestMap);
            pivotTable = mergePivotResult(select, pivotTable, additionalResultSet);
        }

        return pivotTable;

    }

    /**
     * Output columns are the pivot table's labels followed by the simple names of the additional
     * result's columns. Every pivot row passing WHERE is copied, and each additional column gets
     * the value from the additional result's first row, read by simple name and stored under its
     * label, so the same values repeat in every row.
     */
    private static NavigableResultSetImpl mergePivotResult(SelectStmt select, NavigableResultSetImpl resultSet, NavigableResultSetImpl additionalColResultSet) throws SQLException {
        final List<Attribute> l = new ArrayList<>();
        LOGGER.fine("Base ResultSet: \n" + resultSet.toString());
        LOGGER.fine("Additional ResultSet: \n" + additionalColResultSet.toString());
        for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
            l.add(new PivotColumn(((ResultMetaDataImpl) resultSet.getMetaData()).getColumnLabel(c), null));
        }
        for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++) {
            final String colName = ((ResultMetaDataImpl) additionalColResultSet.getMetaData()).getColumnSimpleName(c);
            l.add(new PivotColumn(colName, null));
        }

        final NavigableResultSetImpl mergedSet = new NavigableResultSetImpl(l);

        for (NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(), null)) {
            final NavigableResultSetImpl.EntryImpl newEntry = mergedSet.createAndAddEntry(entry);
            for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++) {
                String sourceColName = ((ResultMetaDataImpl) additionalColResultSet.getMetaData()).getColumnSimpleName(c);
                String destColName = ((ResultMetaDataImpl) additionalColResultSet.getMetaData()).getColumnLabel(c);
                newEntry.setValue(destColName, additionalColResultSet.getFirstEntry().getObject(sourceColName));
            }
        }

        LOGGER.fine("Final Result: \n" + mergedSet.toString());
        return mergedSet;
    }

    /**
     * For each source row, fills each select column in order: a sub-select column with no value
     * yet, or still holding a SelectStmt, is evaluated with that row as its outer row; other
     * columns are copied by label. colIndex then continues past the select columns, so the
     * remaining output columns are also copied from the row by label.
     */
    private NavigableResultSetImpl computeColumnSelect(final int level, final SelectStmt select, final NavigableResultSet sourceResultSet, final Map<Key, RequestData> requestMap) throws SQLException {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(select.getAttributeAndInnerSelectColumns());

        for (NavigableResultSet.Entry entry : sourceResultSet.getEntryList(null)) {
            final NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry();
            int colIndex = 1;
            for (Column col : select.getColumns()) {

                Object value;
                // A label the row lacks counts as no value, so a sub-select column is evaluated
                // even when the row never had it.
                boolean hasName = entry.hasName(col.getColumnLabel());
                value = hasName ? entry.getObject(col.getColumnLabel()) : null;
                if (col.isSubSelect() && (value == null || value instanceof SelectStmt)) {
                    final List<SQLselect> selectNodeList = SQLUtils.getList(col.node, SQLselect.class);
                    SQLselect sWrapper = selectNodeList.get(0);
                    final NavigableResultSet innerResult = evaluateSingleQueryResponse(level + 1, new SelectStmt(getMetaData(), xmlHelper, null, sWrapper, null), entry, requestMap);
                    // The sub-select's value is the first column of its first row, null when it
                    // returns no rows.
                    final NavigableResultSet.Entry first = innerResult.getFirstEntry();
                    value = first == null ? null : first.getObject(((NavigableResultSetImpl.EntryImpl) first).getOuter().getMetaData().getColumnLabel(1));
                } else {
                    value = entry.getObject(col.getColumnLabel());
                }
                newEntry.setValue(col.getColumnLabel(), value);
                ++colIndex;
            }
            for (; colIndex <= rs.getMetaData().getColumnCount(); ++colIndex) {
                final String colName = rs.getMetaData().getColumnLabel(colIndex);
                newEntry.setValue(colIndex, entry.getObject(colName));
            }

        }
        return rs;
    }

    /**
     * Transposes a result: the first column is the index; each row becomes a column named
     * index_value carrying that value, and each other column becomes a row. Rows k=1, v=10, w=20
     * and k=2, v=11, w=21 give columns k_1 and k_2 and the rows 10, 11 and 20, 21.
     */
    private NavigableResultSetImpl transferToPivotTable(final NavigableResultSetImpl resultSet) throws SQLException {
        final List<Attribute> l = new ArrayList<>();
        final String indexCol = ((ResultMetaDataImpl) resultSet.getMetaData()).getColumnSimpleName(1);

        for (NavigableResultSet.Entry entry : resultSet.data) {
            l.add(new PivotColumn(indexCol + "_" + entry.getObject(indexCol), entry.getObject(indexCol)));
        }

        final NavigableResultSetImpl pivotResultSet = new NavigableResultSetImpl(l);

        for (int col = 2; col <= resultSet.getMetaData().getColumnCount(); ++col) {
            final NavigableResultSetImpl.EntryImpl newPivotEntry = pivotResultSet.createAndAddEntry();
            for (Attribute c : l) {
                Object indexValue = ((PivotColumn) c).value;
                // Rows are located by a filter text such as k = 1; a String index value is wrapped
                // in double quotes, so a gives k = "a".
                if (indexValue instanceof String) {
                    indexValue = "\"" + indexValue + "\"";
                }
                final NavigableResultSet.Entry baseEntry = resultSet.getFirstEntry(indexCol + " = " + indexValue);
                final String colName = resultSet.getMetaData().getColumnLabel(col);
                final Object newValue = baseEntry.getObject(colName);
                newPivotEntry.setValue(c.getAlias(), newValue);
            }
        }

        return pivotResultSet;

    }

    /**
     * Merges everything referenced beside the base rows in a fixed order: union parts are
     * appended, full outer join rows added, expression columns computed, conditional joins
     * applied, then expression columns computed again over the joined columns. modified only
     * decides whether the result is logged.
     */
    private NavigableResultSetImpl mergeReferencedTables(final int level, final SelectStmt select, final NavigableResultSet.Entry outerEntry, final Map<Key, RequestData> requestMap, NavigableResultSetImpl resultSet) throws SQLException {
        NavigableResultSetImpl mergedSet = resultSet;
        boolean modified = false;
        if (select.getUnionList().size() > 0) {
            final List<UnionResult> unionResultList = new ArrayList<>();
            for (SQLunionTable union : select.getUnionList()) {
                // Each union part is evaluated with the same outer row as the enclosing select.
                unionResultList.add(new UnionResult(union, evaluateSingleQueryResponse(level + 1, select.getSelect(union), outerEntry, requestMap)));
            }
            mergedSet = mergeUnionResult(mergedSet, unionResultList);
            modified = true;
        }

        if (!select.getFullOuterJoin().isEmpty()) {
            final List<NavigableResultSet> fullOuterJoinResultSet = new ArrayList<>();
            for (SQLfullOuterJoin fo : select.getFullOuterJoin()) {
                TableName foName = select.getName(fo);
                // Each full outer join's fetched result is projected to the attributes the select
                // and WHERE need from that table.
                fullOuterJoinResultSet.add(getJoinedTable(select.getAttributeList(foName, select.getWhere()), getMopsResultSet(select, foName, requestMap)));
            }
            mergedSet = mergeFullOuterJoinResult(mergedSet, select.getFullOuterJoin(), fullOuterJoinResultSet, select);
            modified = true;
        }

        if (canContainExpressionColumns(select)) {
            NavigableResultSetImpl newResultSet = new NavigableResultSetImpl(select.getAfterFullAndUnion(mergedSet.getMetaData()));
            List<Column> destColumnList = select.getColumnsForBaseAndFullJoin(mergedSet.getMetaData());
            final boolean changed = computeColumnExpressions(newResultSet, destColumnList, mergedSet);
            mergedSet = newResultSet;
            if (changed) {
                modified = true;
            }
        }

        final List<SQLjoined_table> joinedTableNodeList = select.getConditionalJoins();
        if (!joinedTableNodeList.isEmpty()) {
            final List<NavigableResultSetImpl> conditionalJoinResultList = new ArrayList<>();
            final List<SQLsearch_condition> onExpressionList = select.getExpressionList();
            for (SQLjoined_table joinedTableNode : joinedTableNodeList) {
                final SQLsearch_condition searchCondition = SelectStmt.getOnCondition(joinedTableNode);
                // ON-clause sub-selects are evaluated first so their values are stored in the
                // condition before rows are matched.
                if (searchCondition != null) {
                    evaluateExpressionResponse(level + 1, searchCondition, requestMap);
                }

                TableName cjName = select.getName(joinedTableNode);
                TableName tableName = select.getName(joinedTableNode);
                // Attributes for the joined table are collected against every ON condition of the
                // statement, not only this join's.
                List<Attribute> al = select.getAttributeList(cjName, onExpressionList.toArray(new SQLsearch_condition[onExpressionList.size()]));
                // A star select adds every attribute of the joined table and a natural join adds
                // the augmented ones, both into the same list.
                if (select.isStarRequest()) {
                    metaData.addAttributes(cjName, al);
                }
                if (SelectStmt.isNaturalJoin(joinedTableNode)) {
                    metaData.addAugmentedAttributes(cjName, al);
                }

                conditionalJoinResultList.add(getJoinedTable(al, select, cjName, requestMap, tableName));

            }
            mergedSet = mergeConditionalJoinResult(mergedSet, joinedTableNodeList, conditionalJoinResultList, select, requestMap);
            modified = true;
        }

        if (canContainExpressionColumns(select)) {
            NavigableResultSetImpl newResultSet = new NavigableResultSetImpl(select.getAfterLeftJoin(mergedSet.getMetaData()));
            List<Column> destColumnList = select.getColumnsForBaseAndFullJoin(mergedSet.getMetaData());
            final boolean changed = computeColumnExpressions(newResultSet, destColumnList, mergedSet);
            mergedSet = newResultSet;
            if (changed) {
                modified = true;
            }
        }

        if (modified) {
            final NavigableResultSetImpl fResultSet3 = mergedSet;
            LOGGER.finest(() -> "RETURN\n" + fResultSet3.toDebugString());
        }
        return mergedSet;
    }

    private List<Attribute> getColumns(SelectStmt selectStmt, final NavigableResultSet flatResult) throws SQLException {
        return selectStmt.getForLeftJoin(flatResult.getMetaData());
    }

    /**
     * Projects the fetched result of the joined table, found through cjName, to the given
     * attributes.
     */
    NavigableResultSetImpl getJoinedTable(List<Attribute> al, SelectStmt select, TableName cjName, Map<Key, RequestData> requestMap, TableName tableName) throws SQLException {
        return getJoinedTable(al, getMopsResultSet(select, cjName, requestMap));
    }

    /**
     * Star and aggregating selects have no expression columns to compute.
     */
    private boolean canContainExpressionColumns(SelectStmt select) throws SQLException {
        return !(select.isStarRequest() || select.isAggregatorQuery());

    }

    //TODO rename
    private void evaluateExpressionResponse(final int level, final SQLsearch_condition searchCondition, Map<Key, RequestData> requestMap) throws SQLException {
        final List<SQLselect> selectNodeList = SQLUtils.getList(searchCondition, SQLselect.class);
        for (SQLselect selectNode : selectNodeList) {
            final SelectStmt selectStmt = new SelectStmt(getMetaData(), xmlHelper, null, selectNode, null);
            final NavigableResultSet rs = evaluateSingleQueryResponse(level, selectStmt, null, requestMap);

            selectNode.jjtSetValue(rs.getEntryList().isEmpty() ? null : rs.getFirstEntry().getObject(1));
        }
    }

    /**
     * Builds a result set with one column per attribute and copies every source row, reading each
     * column by the attribute's column name. createMetaData clears the attributes' aliases in
     * place.
     */
    NavigableResultSetImpl getJoinedTable(List<Attribute> attributes, NavigableResultSetImpl internalResultSet) throws SQLException {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(createMetaData(attributes));

        for (NavigableResultSet.Entry entry : internalResultSet.getEntryList()) {
            final NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry();
            for (int columnIndex = 1; columnIndex <= attributes.size(); ++columnIndex) {
                newEntry.setValue(columnIndex, entry.getObject(attributes.get(columnIndex - 1).getColumnName()));
            }

        }
        LOGGER.finest(() -> "ResultSet: \n" + rs.toDebugString());
        return rs;
    }

    /**
     * Applies the conditional joins to each flat row. For join i the partner is the natural-join
     * match, or the first row satisfying the ON condition given a SourceChain of the flat row and
     * the rows already chosen for earlier joins. Output columns are taken from the flat row when
     * it has the name, otherwise from the first join result that has it.
     */
    private NavigableResultSetImpl mergeConditionalJoinResult(final NavigableResultSet flatResult, final List<SQLjoined_table> conditionalJoin, final List<NavigableResultSetImpl> leftJoinResultList, SelectStmt selectStmt, Map<Key, RequestData> requestMap) throws SQLException {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(new ArrayList<>(getColumns(selectStmt, flatResult)));
        for (NavigableResultSet.Entry flatEntry : flatResult.getEntryList()) {
            boolean skip = false;
            final NavigableResultSetImpl.EntryImpl resultEntry = rs.buildEntry();
            final NavigableResultSet.Entry[] leftJoinEntries = new NavigableResultSet.Entry[conditionalJoin.size()];
            final SourceChain sc = new SourceChain(flatEntry);

            for (int i = 0; i < conditionalJoin.size(); i++) {
                final NavigableResultSetImpl lf = leftJoinResultList.get(i);
                if (SelectStmt.isNaturalJoin(conditionalJoin.get(i))) {

                    mergeNaturalJoin(selectStmt, conditionalJoin, i, lf, leftJoinEntries, sc);
                } else {
                    leftJoinEntries[i] = lf.getFirstEntry(SelectStmt.getOnCondition(conditionalJoin.get(i)), sc);
                }
                // An unmatched join still adds an empty row to the chain, so later ON conditions
                // see nulls for it and the chain keeps one row per join.
                if (leftJoinEntries[i] == null) {
                    sc.add(lf.buildEntry());
                } else {
                    sc.add(leftJoinEntries[i]);
                }
            }

            int colIndex = 1;
            for (Attribute name : new ArrayList<>(getColumns(selectStmt, flatResult))) {
                if (flatResult.getMetaData().hasColumnName(name.getIdentifier())) {
                    final Object value = flatEntry.get(name.getIdentifier());
                    resultEntry.setValue(colIndex, value);
                } else {

                    for (int i = 0; i < conditionalJoin.size(); i++) {
                        final NavigableResultSetImpl lf = leftJoinResultList.get(i);
                        if (lf.getMetaData().hasColumnName(name.getIdentifier())) {
                            // With a partner the value is copied; without one an inner join marks
                            // the whole row to be dropped, while a left join leaves the column
                            // unset. A flat row with no partner in an INNER JOIN is therefore not
                            // added to rs.
                            if (leftJoinEntries[i] != null) {
                                final Object value = leftJoinEntries[i].get(name.getIdentifier());
                                resultEntry.setValue(colIndex, value);
                                break;
                            } else if (SelectStmt.isInnerJoin(conditionalJoin.get(i))) {
                                skip = true;
                            }
                        }
                    }
                }
                colIndex++;
            }
            if (!skip) {
                rs.add(resultEntry);
            }
        }

        LOGGER.finest(() -> rs.toDebugString());
        return rs;
    }

    /**
     * Asks metaData for a filter text over the joined table's shared columns; an empty text means
     * no condition, so the join's first row is used, otherwise the first row matching that text
     * with the chain as context.
     */
    void mergeNaturalJoin(SelectStmt selectStmt, final List<SQLjoined_table> conditionalJoin, final int i, final NavigableResultSetImpl lf, final NavigableResultSet.Entry[] leftJoinEntries, final SourceChain sc) throws SQLException {
        final TableName cjName = selectStmt.getName(conditionalJoin.get(i));
        final StringBuilder augment = new StringBuilder();
        metaData.createExpressionStatement(cjName, augment, selectStmt);
        lf.setProcessor(processor);
        leftJoinEntries[i] = augment.toString().isEmpty() ? lf.getFirstEntry()
                : lf.getFirstEntry(augment.toString(), sc);
    }

// returns true if the destResult has been computed with someValues
    private static boolean computeColumnExpressions(final NavigableResultSetImpl destResult, List<Column> destColumnList, final NavigableResultSet sourceResult) throws SQLException {
        // Starts as true when the two metadata are equal. Per source row, each destination column
        // is copied when the source has its label, or else computed from the column expression,
        // which sets the flag. A second pass copies, by extended name, any destination column
        // still null that the source has, which also sets the flag.
        boolean changed = destResult.getMetaData().equals( sourceResult.getMetaData());
        for (NavigableResultSet.Entry sourceEntry : sourceResult.getEntryList()) {
            final NavigableResultSetImpl.EntryImpl destEntry = destResult.createAndAddEntry();

            for (Column column : destColumnList) {
                final String columnLabel = column.getColumnLabel();
                boolean sourceHasName = ((NavigableResultSetImpl.EntryImpl) sourceEntry).getOuter().getMetaData().hasColumnName(columnLabel);
                Object newValue;
                if (sourceHasName) {
                    newValue = sourceEntry.getObject(columnLabel);
                } else {
                    newValue = column.getValue(sourceEntry);
                    changed = true;
                }
                destEntry.setValue(columnLabel, newValue);
            }
            final ResultMetaData destResultMetaData = destResult.getMetaData();
            for (int colIndex = 1; colIndex <= destResultMetaData.getColumnCount(); colIndex++) {
                final String label = ((ResultMetaDataImpl) destResultMetaData).getExtendedName(colIndex);

                boolean sourceHasName = ((NavigableResultSetImpl.EntryImpl) sourceEntry).getOuter().getMetaData().hasColumnName(label);
                if (destEntry.getObject(label) == null && sourceHasName) {
                    destEntry.setValue(label, sourceEntry.getObject(label));
                    changed = true;
                }

            }

        }
        if (changed) {
            LOGGER.finest("RETURN\n" + destResult.toDebugString());
        }
        return changed;
        
    }

    /**
     * Builds rows for the statement without its conditional joins. Each flat row is copied by
     * identifier; names the flat metadata lacks are still tried and skipped when the entry throws
     * IllegalArgumentException. Each full outer join row is then appended as a new row, filling
     * only columns whose table.column name its metadata has. Rows are not matched, so 2 base rows
     * and 3 join rows give 5 rows.
     */
    private static NavigableResultSetImpl mergeFullOuterJoinResult(final NavigableResultSet flatResult, final List<SQLfullOuterJoin> fullOuterJoinList, final List<NavigableResultSet> fullOuterJoinResultSet, SelectStmt selectStmt) throws SQLException {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(selectStmt.getAttributesWithoutConditionalJoins());
        for (NavigableResultSet.Entry entry : flatResult.getEntryList()) {
            final NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();
            for (Attribute name : selectStmt.getAttributesWithoutConditionalJoins()) {
                if (flatResult.getMetaData().hasColumnName(name.getIdentifier())) {
                    final Object value = entry.get(name.getIdentifier());
                    resultEntry.setValue(name.getIdentifier(), value);
                } else {
                    try {
                        final Object value = entry.get(name.getIdentifier());
                        resultEntry.setValue(name.getIdentifier(), value);
                    } catch (IllegalArgumentException e) {
                        // columns unknown to the entry are left unset
                    }
                }
            }
        }
        LOGGER.finest("Base table merged into resultSet: \n" + rs.toString());
        for (int i = 0; i < fullOuterJoinList.size(); i++) {
            final NavigableResultSet lf = fullOuterJoinResultSet.get(i);
            LOGGER.finest("Full outer join resultSet: \n" + lf.toString());

            for (NavigableResultSet.Entry entry : lf.getEntryList()) {
                final NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();
                int colIndex = 1;
                for (Attribute attrName : selectStmt.getAttributesWithoutConditionalJoins()) {
                    String name = attrName.getTableName() + "." + attrName.getColumnName();
                    if (lf.getMetaData().hasColumnName(name)) {
                        final Object value = entry.get(name);
                        resultEntry.setValue(colIndex, value);
                    }
                    colIndex++;
                }
            }
        }
        LOGGER.finest("Result: \n" + rs.toDebugString());
        return rs;
    }

    /**
     * Appends union rows to flatResult in place and returns it. Each row is copied by position
     * over flatResult's columns. UNION ALL keeps every row; otherwise a row is added only when no
     * equal entry is present. Base 1, 2 with union 2, 3 gives 1, 2, 3; with ALL it gives 1, 2, 2,
     * 3. Duplicates already among the base rows stay.
     */
    private static NavigableResultSetImpl mergeUnionResult(final NavigableResultSetImpl flatResult, final List<UnionResult> unionResultList) throws SQLException {
        for (UnionResult unionResult : unionResultList) {
            for (NavigableResultSet.Entry unionEntry : unionResult.result.getEntryList()) {
                final NavigableResultSetImpl.EntryImpl newEntry = flatResult.buildEntry(); //TODO optimize add/check for presence
                for (int columnIndex = 1; columnIndex <= flatResult.getMetaData().getColumnCount(); ++columnIndex) {
                    newEntry.setValue(columnIndex, unionEntry.getObject(columnIndex));
                }
                if (SQLUtils.isAll(unionResult.union) || !flatResult.data.contains(newEntry)) {
                    flatResult.add(newEntry);
                }
            }
        }

        LOGGER.finest("Result: \n" + flatResult.toDebugString());
        return flatResult;

    }

    /**
     * Resolves the name or alias to its table name and returns the result stored under the
     * matching NamedKey; with no such entry the get returns null and reading resultSet throws
     * NullPointerException.
     */
    NavigableResultSetImpl getMopsResultSet(final SelectStmt select, TableName tableNameOrAlias, final Map<Key, RequestData> requestMap) throws SQLException {
        return requestMap.get(new NamedKey(select.resolveToTableName(tableNameOrAlias.getObjectName().getName()))).resultSet;
    }

    /**
     * Projects the fetched base table into the select's attributes: all attributes of the FROM
     * table for a star select, otherwise getForDerivedTable. Attributes of other tables are set to
     * null in every row. With no fetched result the set has its columns but no rows.
     */
    private NavigableResultSetImpl generateSingleTableResultSet(final SelectStmt select, final Map<Key, RequestData> requestMap) throws SQLException {
        NavigableResultSetImpl baseTable = getMopsResultSet(select, select.getFrom(), requestMap);

        List<Attribute> attrList = new ArrayList<>();

        if (select.isStarRequest()) {
            metaData.addAttributes(select.getFrom(), attrList);
        } else {
            attrList = select.getForDerivedTable();
        }
        final NavigableResultSetImpl resultSet = new NavigableResultSetImpl(createMetaData(attrList));
        resultSet.setProcessor(processor);

        if (baseTable != null) {
            for (NavigableResultSet.Entry entry : baseTable.getEntryList()) {
                final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
                int colIndex = 1;
                for (Attribute attribute : attrList) {
                    Object value = select.getFrom().hasName(attribute.getTableName()) ? entry.getObject(attribute.getColumnName()) : null;
                    newEntry.setValue(colIndex++, value);
                }
            }
        }

        LOGGER.finest("RETURN: \n" + resultSet.toDebugString());
        return resultSet;
    }

    static ResultMetaDataImpl createMetaData(final List<Attribute> attributeList) throws SQLException {
// When we map a (nested) attribute name to a flat name we assume that we setAlias (prettyfied) names
// This assumption is obviously wrong for projections     
        for (Attribute s : attributeList) {
            // The aliases are cleared on the caller's own Attribute objects, so every list sharing
            // them sees the empty alias afterwards.
            s.setAlias("");
        }
        //TODO get Attribute list instead to keep attributes distince from columns (Type unknwon)
        return new ResultMetaDataImpl(attributeList.toArray(new Attribute[attributeList.size()]));
    }

    /**
     * Reads one JSON value and closes the reader; malformed text throws the library's unchecked
     * parsing exception rather than a SQLException.
     */
    private static JsonStructure parseJson(String jsonData) throws SQLException {
        try (JsonReader jsonReader = Json.createReader(new StringReader(jsonData))) {
            return jsonReader.read();
        }
    }

    /**
     * A JSON number converted to VARCHAR returns its text; INTEGER values that do not parse become
     * null.
     */
    static Object cast(int sqlType, Object result) throws SQLException {
        if (result == null) {
            return null;
        }
        // Types.OTHER returns the value unchanged; any other type code, or a VARCHAR value that is
        // none of the four handled classes, throws SQLFeatureNotSupportedException. INTEGER parses
        // the value's text: JsonNumber 42 gives 42, 4.5 gives null, and a JsonString holding 7
        // gives null because its JSON text includes the quotes.
        switch (sqlType) {
            case Types.VARCHAR:
                if (result instanceof JsonString) {
                    return ((JsonString) result).getString();
                } else if (result instanceof JsonArray) {
                    return ((JsonArray) result).toString();
                } else if (result instanceof JsonNumber) {
                    return ((JsonNumber) result).toString();
                } else if (result instanceof String) {
                    return (String) result;
                }
                throw new SQLFeatureNotSupportedException(result.getClass().getName());
            case Types.INTEGER:
                try {
                    return Integer.parseInt(result.toString());
                } catch (NumberFormatException e) {
                    return null;
                }

            case Types.OTHER:
                return result;
            default:
                throw new SQLFeatureNotSupportedException("SQL-Type: " + sqlType);

        }

    }

    /**
     * Adds one row; each column reads the object member named by its label and casts it to the
     * column type, so a missing member gives null. For {"a": 1} and an INTEGER column a the row
     * holds 1.
     */
    private static void initDataFromJsonObject(NavigableResultSetImpl resultSet, JsonObject jsonObject) throws SQLException {
        final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
        for (int colIndex = 1; colIndex <= resultSet.getMetaData().getColumnCount(); ++colIndex) {
            final String name = resultSet.getMetaData().getColumnLabel(colIndex);
            //select * from ...  the entry contains the KEY and not the returned NAME from Result
            newEntry.setValue(colIndex, cast(resultSet.getMetaData().getColumnType(colIndex), jsonObject.get(name)));
        }
    }

    /**
     * Every array element must be an object, or getJsonObject throws ClassCastException; an empty
     * array adds no rows.
     */
    private static void initDataFromJsonArray(NavigableResultSetImpl resultSet, JsonArray jsonArray) throws SQLException {
        for (int index = 0; index < jsonArray.size(); ++index) {
            initDataFromJsonObject(resultSet, jsonArray.getJsonObject(index));
        }
    }

    /**
     * Child 0 holds the root XPath as a char string and child 2 the column definitions. The root
     * XPath is evaluated as a node set against the data with DefaultNamespaceContext, and each
     * matching node becomes one row; an XPath error becomes a SQLException.
     */
    private void initDataForXMLdata(SQLxmldata xmldataNode, final NavigableResultSetImpl resultSet, final org.w3c.dom.Node xmlData) throws SQLException {
        try {
            final SQLxpathRoot xpathRoot = (SQLxpathRoot) xmldataNode.jjtGetChild(0);
            final SQLxml_columns columnsNode = (SQLxml_columns) xmldataNode.jjtGetChild(2);
            final String xpath = ((SQLCharString) xpathRoot.jjtGetChild(0)).jjtGetValue().toString();
            NodeList resultNodeList = (NodeList) xmlHelper.evaluate(new DefaultNamespaceContext(xmlData), xpath, xmlData, XPathConstants.NODESET);
            for (int nodeIndex = 0; nodeIndex < resultNodeList.getLength(); ++nodeIndex) {
                processDomNode(resultSet, columnsNode, resultNodeList.item(nodeIndex));
            }
        } catch (XPathExpressionException ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Fills one row from a DOM node. Column i uses the column node at position i - 1; its optional
     * second child gives an XPath, otherwise the column label is the path, evaluated relative to
     * the node, so a column id with no path reads id below it. A path with no match throws
     * SQLException; VARCHAR stores the text, INTEGER parses it and throws NumberFormatException on
     * non-numeric text, and other types are rejected.
     */
    private void processDomNode(final NavigableResultSetImpl resultSet, final SQLxml_columns columnsNode, final org.w3c.dom.Node domNode) throws SQLException {
        final NavigableResultSetImpl.EntryImpl entry = resultSet.createAndAddEntry();
        for (int sqlColumnIndex = 1; sqlColumnIndex <= resultSet.getMetaData().getColumnCount(); ++sqlColumnIndex) {
            final SQLxml_column columnNode = (SQLxml_column) columnsNode.jjtGetChild(sqlColumnIndex - 1);
            SQLxml_column_path pathNode = null;
            final String colLabel = resultSet.getMetaData().getColumnLabel(sqlColumnIndex);
            if (columnNode.jjtGetNumChildren() == 2) {
                pathNode = (SQLxml_column_path) columnNode.jjtGetChild(1);
            }
            final String xpathString
                    = pathNode == null ? colLabel
                    : ((SQLCharString) pathNode.jjtGetChild(0)).jjtGetValue().toString();

            try {
                org.w3c.dom.Node dataNode = (org.w3c.dom.Node) xmlHelper.evaluate(new DefaultNamespaceContext(domNode), xpathString, domNode, XPathConstants.NODE);
                if (dataNode == null) {
                    throw new SQLException("Cannot find a node for xpath: " + xpathString);
                }
                final String dataNodeContent = dataNode.getTextContent();
                final int sqlType = resultSet.getMetaData().getColumnType(sqlColumnIndex);
                switch (sqlType) {
                    case Types.VARCHAR:
                        entry.setValue(colLabel, dataNodeContent);
                        break;
                    case Types.INTEGER:
                        entry.setValue(colLabel, Integer.parseInt(dataNodeContent));
                        break;
                    default:
                        throw new SQLFeatureNotSupportedException("SQL-Type: " + sqlType);

                }
            } catch (XPathExpressionException e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Evaluates a select without FROM. For json_to_recordset, json_to_record, json_each,
     * json_typeof or json_object_keys, checked in that order and each only when it occurs exactly
     * once, the expression is evaluated, its text parsed as JSON and turned into rows. Otherwise
     * the select list is evaluated directly.
     */
    NavigableResultSetImpl generateLocalResultSet(SelectStmt select) throws SQLException {
        final NavigableResultSetImpl resultSet = new NavigableResultSetImpl(createMetaData(select));
        //derived column sollte nur einmal ausgewertet werden
        // TODO strict node type check 
        final SQLselect_list selectListNode = (SQLselect_list) select.getRootNode().jjtGetChild(0);
        final List<SQLjson_to_recordset_function> json2RecordsetList = SQLUtils.getList(select.getRootNode(), SQLjson_to_recordset_function.class);
        final List<SQLjson_to_record_function> json2RecordList = SQLUtils.getList(select.getRootNode(), SQLjson_to_record_function.class);
        final List<SQLjson_each> jsonEachList = SQLUtils.getList(select.getRootNode(), SQLjson_each.class);
        final List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(), SQLjson_typeof.class);
        final List<SQLjson_object_keys> jsonObjectKeyList = SQLUtils.getList(select.getRootNode(), SQLjson_object_keys.class);
        if (json2RecordsetList.size() == 1) {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) json2RecordsetList.get(0).jjtGetChild(0);
            final JsonStructure json = parseJson(new Expression(xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataFromJsonArray(resultSet, (JsonArray) json);
        } else if (json2RecordList.size() == 1) {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) json2RecordList.get(0).jjtGetChild(0);
            final JsonStructure json = parseJson(new Expression(xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataFromJsonObject(resultSet, (JsonObject) json);
        } else if (jsonEachList.size() == 1) {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonEachList.get(0).jjtGetChild(0);
            final JsonObject jsonObject = (JsonObject) parseJson(new Expression(xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonEach(resultSet, jsonObject);
        } else if (jsonTypeofList.size() == 1) {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonTypeofList.get(0).jjtGetChild(0);
            final JsonObject jsonObject = (JsonObject) parseJson(new Expression(xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonTypeof(resultSet, jsonObject);
        } else if (jsonObjectKeyList.size() == 1) {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonObjectKeyList.get(0).jjtGetChild(0);
            JsonObject jsonObject = (JsonObject) parseJson(new Expression().evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonObjectKeys(resultSet, jsonObject);
        } else {
            // evaluateRowCount decides how many rows the select list yields; each row re-evaluates
            // every derived column in order and stores it by position, and the row is added before
            // its values are set.
            final Expression utils = new Expression();
            final int rowCount = utils.evaluateRowCount(selectListNode);
            for (int i = 0; i < rowCount; i++) {
                final NavigableResultSetImpl.EntryImpl newEntry = resultSet.buildEntry();
                resultSet.add(newEntry);
                for (int j = 0; j < selectListNode.jjtGetNumChildren(); ++j) {
                    final SQLselect_sublist selectSubList = (SQLselect_sublist) selectListNode.jjtGetChild(j);
                    final Object result = utils.evaluateDerivedColumn((SQLderived_column) selectSubList.jjtGetChild(0));
                    newEntry.setValue(j + 1, result);
                }
            }
        }

        return resultSet;
    }

    /**
     * One row per member key, in the object's iteration order; an empty object gives no rows.
     */
    private static void initDataForJsonObjectKeys(NavigableResultSetImpl resultSet, JsonObject jsonObject) throws SQLException {
        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
            newEntry.setValue(1, entry.getKey());
        }
    }

    private static void initDataForJsonTypeof(NavigableResultSetImpl resultSet, JsonObject jsonObject) throws SQLException {
        resultSet.createAndAddEntry().setValue(1, jsonObject.getValueType().toString().toLowerCase(Locale.ENGLISH)); //object,array,number,string,true,false,null
    }

    /**
     * One row per member: the key as a String and the value as the raw JsonValue, not converted
     * through cast.
     */
    private static void initDataForJsonEach(NavigableResultSetImpl resultSet, JsonObject jsonObject) throws SQLException {
        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
            newEntry.setValue(1, entry.getKey());
            newEntry.setValue(2, entry.getValue());
        }
    }

    /**
     * Maps the exception through castException before handing it to the callback.
     */
    void callOnFailure(final Exception exception, MibStatement.GenericCB cb) {
        cb.onFailure(castException(exception));
    }

    /**
     * The callback form of a provider that answers on the caller's thread: runs the synchronous call later on the
     * scheduler and hands its result to onOk, a failure to cb.
     */
    @GwtIncompatible
    <T> void runDeferred(final Callable<T> syncCall, final Consumer<T> onOk, final MibStatement.GenericCB cb) {
        // onOk runs inside the same try, so an exception it throws is reported to cb as well.
        Scheduler.get().scheduleDeferred(() -> {
            try {
                onOk.accept(syncCall.call());
            } catch (Exception e) {
                callOnFailure(e, cb);
            }
        });
    }

    /**
     * Namespace context for XPath queries on DOM data: the def prefix maps to the node's default
     * namespace and other prefixes to the namespaces in scope at that node. XPath 1.0 treats an
     * unprefixed name as having no namespace, so elements in a default namespace are selected
     * through such a prefix.
     */
    private static class DefaultNamespaceContext implements NamespaceContext {

        private final org.w3c.dom.Node domNode;

        private DefaultNamespaceContext(org.w3c.dom.Node domNode) {
            this.domNode = domNode;
        }

        @Override
        public String getNamespaceURI(String prefix) {
            if (prefix.equals(DEFAULT_NAMESPACE_FOR_XPATH)) {
                return domNode.lookupNamespaceURI(null);
            } else {
                return domNode.lookupNamespaceURI(prefix);
            }
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return domNode.lookupPrefix(namespaceURI);
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * True only when the key is present and its value's text parses as true, ignoring case:
     * Boolean.TRUE or TRUE give true, yes gives false.
     */
    boolean isLogWriteOnCommitEnabled() {
        return propInfo.containsKey(WRITE_DATA_ON_COMMIT) && Boolean.parseBoolean(propInfo.get(WRITE_DATA_ON_COMMIT).toString());
    }

    @Override
    public void commit() throws SQLException {
    }

    HttpTunnelMessage getTunnelMessage(final HTTPRequestKey key, final Map<String, Object> propInfo) {
        final HttpTunnelMessage msg;
        if (key.getNode != null) {
            msg = new HttpTunnelMessage(HttpMessage.Method.GET, key.url);
        } else {
            //TODO charstores
            msg = new HttpTunnelMessage(HttpMessage.Method.POST, key.url);
            msg.setContent(key.content.getBytes());
        }

        final Object contentType = propInfo.get("HTTP.content-type");
        if (contentType != null) {
            msg.setRequestProperty("Content-type", contentType.toString());
        }

        final Object accept = propInfo.getOrDefault("HTTP.accept", "*/*");
        msg.setRequestProperty("Accept", accept.toString());
        msg.setRequestProperty("accept-encoding", "gzip, deflate");
        msg.setRequestProperty("cache-control", "no-cache");
        msg.setRequestProperty("Connection", "keep-alive");
        return msg;

    }

    /**
     * Turns request-layer failures into SQLExceptions: MIB and SNMP errors with an extended
     * variable name become extended errors, timeouts become SQLTimeoutException, a refused login
     * 28000, and HTTP statuses map to the same states as in sendAndReceive, plus 400 to 28M03.
     */
    SQLException castException(Exception exception) {
        SQLException throwable;
        // The checks run in order, so a LoginException of another type falls through to the later
        // tests, SQLJsonRequestException and other SQLExceptions are returned unchanged, and
        // anything else is wrapped with its cause.
        if (exception instanceof MibTableEntry.InvalidValueException) {
            final MibTableEntry.InvalidValueException inEx = (MibTableEntry.InvalidValueException) exception;
            if (inEx.extendErrorName == null) {
                throwable = new SQLException(inEx.errorTag.getName());
            } else {
                throwable = SQLExtendedErrorException.create(metaData, inEx.getVariableName(), inEx.extendErrorName, inEx.errorTag.getName(), inEx.parameter);
            }
        } else if (exception instanceof ErrorPduException) {
            final ErrorPduException inEx = (ErrorPduException) exception;
            // The SNMP error code is looked up as a table tag, and its name becomes the message or
            // the base text of the extended error.
            String errorCodeText = MibTable.SnmpErrorTag.getById(inEx.getErrorCode()).getName();
            if (inEx.getExtendedErrorMibVariableName() == null) {
                throwable = new SQLException(errorCodeText);
            } else {
                throwable = SQLExtendedErrorException.create(metaData, inEx.getErrorVariableName(), inEx.getExtendedErrorMibVariableName(), errorCodeText, inEx.getParameterList().toArray(new String[0]));
            }
        } else if (exception instanceof RequestTimeoutException) {
            throwable = new SQLTimeoutException("", exception);
        } else if (exception instanceof LoginException && ((LoginException) exception).getType() == LoginException.Type.AUTHORIZATION_FAILED) {
            throwable = new SQLInvalidAuthorizationSpecException("", MibConnection.STATE_28000);
        } else if (exception instanceof RequestException) {
            final RequestException re = (RequestException) exception;
            if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED.intValue()) {
                throwable = new SQLInvalidAuthorizationSpecException("", MibConnection.STATE_28000);
            } else if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS.intValue()) {
                throwable = new SQLTransientConnectionException("", MibConnection.STATE_28M01);
            } else if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_BAD_REQUEST.intValue()) {
                throwable = new SQLTransientConnectionException("", MibConnection.STATE_28M03);
            } else if (re.getHttpStatusCode() == HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE.intValue()) {
                throwable = new SQLTransientConnectionException("", MibConnection.STATE_28M02);
            } else {
                throwable = new SQLException(re);
            }
        } else if (exception instanceof SQLJsonRequestException) {
            throwable = (SQLJsonRequestException) exception;
        } else if (exception instanceof SQLException) {

            throwable = (SQLException) exception;
        } else {
            throwable = new SQLException(exception);
        }
        return throwable;
    }

    /**
     * Output column of a pivot whose alias is the column name and whose value is the index value
     * it stands for, null for columns added by mergePivotResult; it reports itself as not
     * writable.
     */
    private static class PivotColumn extends Attribute {

        Object value;

        private PivotColumn(String alias, Object value) throws SQLException {
            super(alias);
            this.value = value;
        }

        @Override
        public boolean isWritable() {
            return false;
        }

    }

}
