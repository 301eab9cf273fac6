/*
 * Runs parsed SQL statements against a pluggable data provider in the manner of a JDBC statement,
 * and is exposed to JavaScript as sql.Statement. The transformer parses SQL strings into statement
 * lists, and the first statement's type selects a query, DML or view path. Queries and DML use the
 * provider's synchronous calls when it supports them. Otherwise they use its callback API, and
 * blocking callers are held on a SyncSelectCB or SyncDmlCB monitor for up to timeoutSec. Completed
 * queries pass through postQuery, which sorts for ORDER BY in memory, logs, stores the results and
 * resets the cursor, while postDML stores update counts; getResultSet, getMoreResults and
 * getUpdateCount then read that shared state.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

@JsType(namespace = "sql", name = "Statement")
public class MibStatement {

    /**
     * Public, static and non-final, so it is shared by every statement; postQuery hands it each
     * successful query's statements and results, and assigning another instance changes result
     * logging for all statements at once.
     */
    public static ResultSetLogger RESULTSET_LOGGER = new ResultSetLogger();
    private final SQLDataProvider provider;
    final MibConnection connection;
    private final SQLTransformer processor;
    private static final Logger LOGGER = Logger.getLogger("SQL.base");
    /**
     * Result sets of the most recent completed query, set only in postQuery; it stays null until a
     * query has completed.
     */
    private List<NavigableResultSet> mibResult;
    /**
     * Update counts of the most recent completed DML, set only in postDML and read at the
     * resultIterator position.
     */
    private List<Integer> updateCount;
    /**
     * Cursor shared by mibResult and updateCount; postQuery and postDML reset it to 0 and
     * getMoreResults advances it.
     */
    private int resultIterator;
    /**
     * Seconds a blocking wrapper waits on an asynchronous provider; each SyncSelectCB or SyncDmlCB
     * copies the value when it is created, so a later setQueryTimeout does not affect a wait that
     * is already running.
     */
    private int timeoutSec = 7;

    /**
     * When the transformer holds JsonSpecMetaData, the provider is cast to SQLJsonRpcDataProvider
     * to reach its metadata, so that pairing must hold or a ClassCastException follows; otherwise
     * the table is described from the transformer's MIB.
     */
    @JsIgnore
    public TableMetaData analyze(String tableName) {
        // no mib file required
        return processor.getMetaData() instanceof JsonSpecMetaData
                ? new JsonRpcMetaData(((JsonSpecMetaData) ((SQLJsonRpcDataProvider) provider).metaData), tableName)
                : new TableMetaDataMib(processor.getMib(), tableName);

    }

    /**
     * For each key of the table, scans the select columns and keeps the first column whose lookup
     * resolves. Three spellings are tried in order: the table name without namespace plus "." plus
     * the key, then the augmented table plus the key, then the FROM alias plus the key when FROM
     * names this table with an alias. For key ifIndex on table T with alias x, it tries
     * "T.ifIndex", then "<augment>.ifIndex", then "x.ifIndex".
     */
    List<SelectStmt.Key> getKeys(ResultMetaData selectMetaData, SelectStmt selectStmt, String tableName) throws SQLException {
        TableMetaData tableMetaData = analyze(tableName);

        ArrayList<SelectStmt.Key> keylist = new ArrayList<>();

        if (!selectStmt.isStarRequest()) {
            for (String key : tableMetaData.getKeys()) {

                for (Column col : selectStmt.getColumns()) {
                    // get The (augmented) key column from the resultset metadata
                    String s = SQLUtils.getTableNameWithoutNamespace(tableName) + "." + key;
                    String columnIdentifier = col.lookup(s);
                    // Not found? Maybe an augmented table?
                    if (columnIdentifier == null) {
                        String augment = tableMetaData.getAugment();
                        if (augment != null) {
                            columnIdentifier = col.lookup(tableMetaData.getAugment() + "." + key);
                        }
                    }
                    if (columnIdentifier == null
                            && selectStmt.getFrom().getFullyQualifiedName().equals(tableName)
                            && selectStmt.getFrom().isAliasSet()) {
                        s = SQLUtils.getTableNameWithoutNamespace(selectStmt.getFrom().getAlias()) + "." + key;
                        columnIdentifier = col.lookup(s);
                    }

                    if (columnIdentifier != null) {
                        keylist.add(new SelectStmt.Key(key, columnIdentifier));
                        // Stopping at the first match adds at most one entry per key, so the size
                        // check below holds exactly when every key was found.
                        break;
                    }
                }
            }
        } else {
            // A star select returns every column under its own name, so each key maps to itself.
            tableMetaData.getKeys().forEach((t) -> {
                keylist.add(new SelectStmt.Key(t, t));
            });
        }

        // Any key not found in the select aborts with a SQLSyntaxErrorException that lists all
        // keys and the select metadata.
        if (tableMetaData.getKeys().size() != keylist.size()) {
            throw new SQLSyntaxErrorException("Key(s) <" + Arrays.deepToString(tableMetaData.getKeys().toArray()) + "> for table <"
                    + tableName + "> not part of the select statement\n"
                    + "Adjust the select statement: " + selectMetaData.toString());
        }
        return keylist;
    }

    /**
     * Passes the timeout to the provider and keeps it for the blocking callbacks created
     * afterwards.
     */
    public void setQueryTimeout(int seconds) {
        provider.setQueryTimeout(seconds);
        timeoutSec = seconds;
    }

    public NavigableResultSet getResultSet() throws SQLException {
        // Index is the cursor; once getMoreResults has moved past the last result set, this get
        // throws IndexOutOfBoundsException.
        return mibResult.get(resultIterator);
    }

    public boolean getMoreResults() throws SQLException {
        // Increments before testing, so with two result sets the first call moves 0 to 1 and
        // returns true, and the second moves to 2 and returns false.
        resultIterator++;
        return mibResult == null ? false : resultIterator < mibResult.size();
    }

    public int getUpdateCount() throws SQLException {
        // Returns -1, as JDBC does for no update count, when no DML has completed or the cursor is
        // past the stored counts.
        return updateCount == null || resultIterator >= updateCount.size() ? -1 : updateCount.get(resultIterator);
    }

    @GwtIncompatible
    boolean isValid() throws SQLException {
        // These three provider types report valid without any probe.
        if (provider instanceof SQLHTTPDataProvider
                || provider instanceof SQLNetconfDataProviderSSH
                || provider instanceof SQLSyncJsonRpcDataProvider) {
            // no connectivity check for these providers
            return true;
        } else {
            // Only a timeout counts as lost connectivity; any other SQLException from the probe
            // query propagates to the caller.
            try {
                // try a very basic query
                executeQuery("select sysName from SNMPv2_MIB.system");
                // done, it works
                return true;
            } catch (java.sql.SQLTimeoutException ex) {
                // no connectivity to device
                return false;
            }
        }
    }

    /**
     * The connection is kept because execute(String, Properties) stores view definitions in its
     * viewMap.
     */
    protected MibStatement(MibConnection c, SQLDataProvider providerParam, SQLTransformer sqlProcessor) {
        this.connection = c;
        provider = providerParam;
        processor = sqlProcessor;
    }

    @JsIgnore
    public ResultMetaData getMetaData(SelectStmt selectStmt) throws SQLException {
        // Built from the parsed select's attributes alone, without a call to the provider.
        return new ResultMetaDataImpl(selectStmt.getAttributes().toArray(new Attribute[selectStmt.getAttributes().size()]));
    }

    public ResultMetaData getMetaData(String selectStmt) throws SQLException {
        // get the SelectStmt object from the parser
        return getMetaData(processor.computeSingleChecked(selectStmt, SelectStmt.class));
    }

    /**
     * Rethrows the checked SQLException wrapped in a RuntimeException, so callers need not declare
     * it.
     */
    public ResultMetaData getUCMetaData(String selectStmt) {
        try {
            return getMetaData(selectStmt);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @JsIgnore
    @GwtIncompatible
    public NavigableResultSet executeQuery(SelectStmt selectStmt) throws SQLException {
        // A one-element array produces a one-element result list, so index 0 is this statement's
        // result.
        return executeQuery(new SelectStmt[]{selectStmt}).get(0);
    }

    @JsIgnore
    @GwtIncompatible
    public List<NavigableResultSet> executeQuery(SelectStmt[] selectStmt) throws SQLException {
        return executeQuery(Arrays.<SelectStmt>asList(selectStmt));
    }

    /**
     * Callback form: parse errors and non-query input are reported through cb.onFailure and never
     * thrown.
     */
    public void executeQuery(String sql, SelectCB cb) {
        try {
            // let the parser parse the sql string
            List<Statement> statement = processor.computeChecked(sql);

            // Only the first parsed statement is type-checked, and the whole list is then passed
            // on through a raw cast.
            if (!isQueryStatement(statement)) {
                cb.onFailure(new SQLException("Expected query statement"));
            } else {
                executeQuery((List) statement, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    /**
     * Blocking form that needs exactly one result set; a string holding several queries ends in a
     * SQLException with no message.
     */
    @JsIgnore
    @GwtIncompatible
    public NavigableResultSet executeQuery(String sql) throws SQLException {
        // let the parser parse the sql string
        List<Statement> statement = processor.computeChecked(sql);

        if (!isQueryStatement(statement)) {
            throw new SQLException("Expected select/execute statement");
        }

        List<NavigableResultSet> l = executeQuery((List<SelectStmt>) (List) statement);

        if (l.size() != 1) {
            throw new SQLException();
        }

        // return the single result set
        return l.get(0);
    }

    public boolean isQueryStatement(String sql) throws SQLException {
        List<Statement> statementList = processor.computeChecked(sql);
        // Unlike the static overload, this one rejects strings that parse to zero or several
        // statements.
        if (statementList.size() != 1) {
            throw new SQLException("The given sql-string must contain exactly one statement");
        }
        return statementList.get(0) instanceof SelectStmt;
    }

    /**
     * Looks only at element 0, so the list must be non-empty; later elements are assumed to be of
     * the same kind.
     */
    static boolean isQueryStatement(List<Statement> statements) {
        return statements.get(0) instanceof SelectStmt;
    }

    public void execute(String sql, DmlCB cb) {
        execute(sql, new Properties(), cb);
    }

    @JsIgnore
    public void execute(String sql, Properties properties, DmlCB cb) {
        try {
            // let the parser parse the sql string
            List<Statement> statement = processor.computeChecked(sql);

            // As with queries, only the first statement decides the path.
            if (!(statement.get(0) instanceof DMLStmt)) {
                cb.onFailure(new SQLException("Expected DML statement"));
            } else {
                execute((List) statement, properties, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    @JsIgnore
    @GwtIncompatible
    public Object execute(String sql) throws SQLException {
        return execute(sql, new Properties());
    }

    @JsIgnore
    @GwtIncompatible
    public Object execute(String sql, Properties properties) throws SQLException {
        // let the parser parse the sql string
        List<Statement> statement = processor.computeChecked(sql);

        if (isQueryStatement(statement)) {
            return executeQuery((List<SelectStmt>) (List) statement);
        }

        if (statement.get(0) instanceof ViewStmt) {
            ViewStmt viewStmt = (ViewStmt) statement.get(0);

            // The view name is the root node's value and its first child is the stored select;
            // nothing is sent to the provider.
            String name = viewStmt.getRoot().jjtGetValue().toString();
            connection.viewMap.put(name, (SQLselect) viewStmt.getRoot().jjtGetChild(0));
            return null;
        } else {
            return execute((List) statement, properties);
        }
    }

    /**
     * Unlike executeQuery(List), it never falls back to the callback API and fails with
     * "unsupported" instead.
     */
    public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectStmtList) throws SQLException {
        List<NavigableResultSet> resultList;
        if (!provider.supportsSyncAccess()) {
            throw new SQLException("unsupported");
        }

        preQuery(selectStmtList);
        resultList = provider.executeQuerySync(selectStmtList);
        postQuery(selectStmtList, this, resultList);
        return resultList;
    }

    @JsIgnore
    @GwtIncompatible
    public List<NavigableResultSet> executeQuery(List<SelectStmt> selectStmtList) throws SQLException {
        List<NavigableResultSet> resultList;
        if (provider.supportsSyncAccess()) {
            preQuery(selectStmtList);
            resultList = provider.executeQuerySync(selectStmtList);
            postQuery(selectStmtList, this, resultList);
        } else {
            // The callback exists before the call, so a provider that answers on this same thread
            // sets the response first, and run then returns without waiting.
            final SyncSelectCB cb = new SyncSelectCB(timeoutSec);
            executeQuery(selectStmtList, cb);
            resultList = cb.run();
        }
        return resultList;
    }

    @JsIgnore
    @GwtIncompatible
    public void execute(DMLStmt dmlStmt) throws SQLException {
        execute(new DMLStmt[]{dmlStmt});
    }

    @JsIgnore
    @GwtIncompatible
    public void execute(DMLStmt[] dmlStmt) throws SQLException {
        execute(Arrays.asList(dmlStmt), new Properties());
    }

    @JsIgnore
    @GwtIncompatible
    public Integer execute(List<DMLStmt> dmlStmt) throws SQLException {
        return execute(dmlStmt, new Properties());
    }

    @JsIgnore
    @GwtIncompatible
    public Integer execute(List<DMLStmt> dmlStmt, Properties properties) throws SQLException {
        if (provider.supportsSyncAccess()) {
            preDML(dmlStmt);
            List<Integer> l = provider.executeSync(dmlStmt);
            // postDML stores every count and resets the cursor, but only the first count is
            // returned.
            postDML(l.toArray(new Integer[0]));
            return l.get(0);
        } else {
            final SyncDmlCB cb = new SyncDmlCB(timeoutSec);

            execute(dmlStmt, properties, cb);
            cb.run();
            // Reads index 0, because SyncDmlCB.onOk stored the counts through postDML and reset
            // the cursor; it gives -1 if no counts arrived.
            return getUpdateCount();
        }
    }

    @JsIgnore
    public void executeQuery(List<SelectStmt> selectList, SelectCB cb) {
        try {
            // Exceptions thrown here or directly by the provider call go to the catch and reach
            // cb.onFailure, so this method never throws.
            preQuery(selectList);
            // let the registered handler execute the statement!
            provider.executeQuery(selectList, new SelectChainCB(cb, selectList, this));
        } catch (Exception e) {
            throwSQLException(e, cb);
        }
    }

    private void preQuery(List<SelectStmt> selectList) throws SQLException {
        // Emits one empty FINE record; selectList is not read.
        LOGGER.fine("");
    }

    private void throwSQLException(Exception e, GenericCB cb) {
        // Callbacks always receive a SQLException, and any other exception is wrapped with it as
        // the cause.
        cb.onFailure(e instanceof SQLException ? (SQLException) e : new SQLException(e));
    }

    @JsIgnore
    public void executeQuery(SelectStmt selectStmt, SelectCB cb) {
        executeQuery(Arrays.asList(selectStmt), cb);
    }

    @JsIgnore
    public void execute(DMLStmt dmlStmt, DmlCB cb) {
        execute(dmlStmt, new Properties(), cb);
    }

    @JsIgnore
    public void execute(DMLStmt dmlStmt, Properties properties, DmlCB cb) {
        execute(Arrays.asList(dmlStmt), properties, cb);
    }

    @JsIgnore
    public void execute(List<DMLStmt> stmtList, DmlCB cb) {
        execute(stmtList, new Properties(), cb);
    }

    @JsIgnore
    public void execute(List<DMLStmt> stmtList, Properties properties, DmlCB cb) {
        try {
            preDML(stmtList);
            // let the registered handler execute the statement!
            provider.execute(stmtList, properties, new DmlChainCB(cb));
        } catch (Exception e) {
            throwSQLException(e, cb);
        }
    }

    private void preDML(List<DMLStmt> stmtList) throws SQLException {

        // Two statements A and B are logged as one INFO record reading "\nA\nB".
        StringBuilder sb = new StringBuilder();
        stmtList.forEach((dmlStmt) -> {
            sb.append("\n");
            sb.append(dmlStmt.toString());
        });
        LOGGER.info(sb.toString());
    }

    /**
     * Failure half shared by both callback kinds.
     */
    public interface GenericCB {
        void onFailure(Exception ex);
    }

    public interface SelectCB extends GenericCB {
        /**
         * The result method.
         *
         * @param result
         */
        void onOk(List<NavigableResultSet> result);
    }

    public interface DmlCB extends GenericCB {
        /**
         * Receives the update counts as the provider reports them, possibly several.
         */
        void onOk(Integer... updateCount);
    }

    /**
     * Stores the counts through postDML before forwarding them, so getUpdateCount is already valid
     * when the caller's onOk runs.
     */
    private class DmlChainCB implements DmlCB {

        private final DmlCB source;

        DmlChainCB(DmlCB source) {
            this.source = source;
        }

        @Override
        public void onOk(Integer... updateCount) {
            LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
            postDML(updateCount);
            source.onOk(updateCount);
        }

        @Override
        public void onFailure(Exception ex) {
            LOGGER.log(Level.INFO, "DmlChainCB.onFailure", ex);
            source.onFailure(ex);
        }
    }

    private void postDML(Integer... updateCount) {
        // Replaces the counts and resets the shared cursor; mibResult is left as it was.
        this.updateCount = Arrays.asList(updateCount);
        resultIterator = 0;
    }

    /**
     * Wraps the caller's SelectCB so that postQuery runs before the caller sees the results.
     */
    private class SelectChainCB implements SelectCB {

        private final SelectCB source;
        private final List<SelectStmt> selectList;
        private final MibStatement mibStatement;

        SelectChainCB(SelectCB source, List<SelectStmt> selectList, MibStatement mibStatement) {
            this.source = source;
            this.selectList = selectList;
            this.mibStatement = mibStatement;
        }

        @Override
        public void onOk(List<NavigableResultSet> result) {
            try {
                // Runs first, so the caller receives results already sorted by ORDER BY.
                postQuery(selectList, mibStatement, result);
            } catch (SQLSyntaxErrorException e) {
                source.onFailure(e);
            }
            source.onOk(result);
        }

        @Override
        public void onFailure(Exception ex) {
            LOGGER.log(Level.INFO, "SelectChainCB.onFailure", ex);
            source.onFailure(ex);
        }
    }

    /**
     * Pairs each result set with the select at the same position, so selectList needs at least as
     * many entries as result.
     */
    private void postQuery(List<SelectStmt> selectList, MibStatement mibStatement,
            List<NavigableResultSet> result) throws SQLSyntaxErrorException {
        // Order By
        int index = 0;
        for (NavigableResultSet rs : result) {
            SQLorder_by_clause orderByClause = selectList.get(index).getOrderBy();
            // Sorts the entries of each result set in place, before logging and storing.
            orderBy(orderByClause, rs);
            index++;
        }
        // DEBUG
        RESULTSET_LOGGER.log(LOGGER, selectList, result);

        // keep the results for getResultSet/getMoreResults
        mibResult = result;
        resultIterator = 0;
    }

    /**
     * Order by
     *
     * @param orderByClause
     */
    private static void orderBy(SQLorder_by_clause orderByClause, NavigableResultSet rs) {
        if (orderByClause != null) {
            // One comparator per sort specification, kept in clause order.
            List<Comparator<NavigableResultSet.Entry>> comparators = new ArrayList<>();

            SQLsort_specification_list sortSpecList = (SQLsort_specification_list) SQLUtils.
                    getDirectChild(orderByClause, SQLsort_specification_list.class);
            for (int i = 0; i < sortSpecList.jjtGetNumChildren(); i++) {
                SQLsort_specification sortSpec = (SQLsort_specification) sortSpecList.jjtGetChild(i);
                SQLsort_key sortKey = (SQLsort_key) SQLUtils.getDirectChild(sortSpec, SQLsort_key.class);
                SQLordering_specification orderingSpec = (SQLordering_specification) SQLUtils.
                        getDirectChild(sortSpec, SQLordering_specification.class);
                final SQLcolumn_name columnName = (SQLcolumn_name) SQLUtils.
                        getDirectChild(sortKey, SQLcolumn_name.class);
                try {
                    // A missing ordering specification means ascending, and any text other than
                    // "asc" in any case means descending; "ORDER BY a DESC, b" gives a descending
                    // then b ascending.
                    comparators.add(new SQLValueComparator(SQLUtils.getColumnName(columnName).
                            getColumnName(), orderingSpec == null ? true : SQLUtils.stringValue(orderingSpec)
                            .equalsIgnoreCase("asc")));
                } catch (SQLException ex) {
                    throw new RuntimeException();
                }
            }
            // Comparators are added to the chain in clause order, so the first sort key is the
            // first comparator in the chain.
            ComparatorChain chain = new ComparatorChain();
            chain.addComparators(comparators);
            // Sorts the list returned by getEntryList in place.
            Collections.sort(rs.getEntryList(), chain);
        }
    }

    /**
     * Compares one named column of two entries for ORDER BY sorting.
     */
    private static class SQLValueComparator implements Comparator<NavigableResultSet.Entry> {

        private final String column;
        protected boolean asc = true;

        public SQLValueComparator(String column, boolean asc) {
            this.column = column;
            this.asc = asc;
        }

        @Override
        public final int compare(NavigableResultSet.Entry o1, NavigableResultSet.Entry o2) {
            Object value1 = o1.get(column);
            Object value2 = o2.get(column);

            Integer compare = null;
            // Nulls sort first in ascending order and last in descending order; two nulls are
            // equal, so the next sort key decides.
            if (value1 == null) {
                return value2 == null ? 0 : asc ? -1 : 1;
            }

            if (value2 == null) {
                return asc ? 1 : -1;
            }

            // Both values must be Long, both Integer or both String; any other pairing, including
            // Long against Integer, leaves compare null and ends in UnsupportedOperationException.
            if (value1 instanceof Long && value2 instanceof Long) {
                compare = ((Long) (value1)).compareTo((Long) value2);
            } else {
                if (value1 instanceof Integer && value2 instanceof Integer) {
                    compare = ((Integer) value1).compareTo((Integer) value2);
                } else {
                    if (value1 instanceof String && value2 instanceof String) {
                        compare = ((String) value1).compareTo((String) value2);
                    }
                }
            }

            if (compare != null) {
                // Descending negates the result: for 3 and 5, compareTo gives -1 and the negation
                // 1, so 5 sorts before 3.
                return asc ? compare : -(compare);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * State shared by the blocking bridges: the callback sets response once, stores any failure
     * and wakes the thread waiting in run.
     */
    @GwtIncompatible
    static class AbstractCB {

        Exception onFailure;

        enum Response {
            onFailureCalled,
            onSuccessCalled,
            none
        }
        Response response = Response.none;
        private final HandlerImpl handler = new HandlerImpl();
        private final boolean inMemoryLogger = false;

        void print() {
            handler.print();
        }

        /**
         * notifyAll requires this object's monitor, which the synchronized modifier supplies, and
         * it wakes the thread blocked in run's wait.
         */
        synchronized void releaseLock() {
            LOGGER.finest(getClass().getSimpleName());
            notifyAll();
        }

        boolean finished() {
            // True once either onOk or onFailure has run.
            return response != Response.none;
        }

        public synchronized void onFailure(Exception caught) {
            // Response and exception are written under the same lock that run checks, so the
            // waiting thread sees both.
            response = Response.onFailureCalled;
            onFailure = caught;
            releaseLock();
        }
    }

    /**
     * Inner rather than static because onOk calls the enclosing statement's postDML.
     */
    @GwtIncompatible
    class SyncDmlCB extends AbstractCB implements DmlCB {

        private final int timeoutSec;

        public SyncDmlCB(int timeoutSec) {
            this.timeoutSec = timeoutSec;
        }

        @Override
        public synchronized void onOk(Integer... updateCount) {
            LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
            // Counts are stored before the waiter is released, so getUpdateCount, called right
            // after run, sees them.
            postDML(updateCount);
            response = Response.onSuccessCalled;
            releaseLock();
        }

        void run() throws SQLException {
            LOGGER.finest("start");
            long startTimeMillis = System.currentTimeMillis();
            // Testing finished() and starting the wait under one lock means a callback that
            // arrives before the wait is seen and not missed.
            synchronized (this) {
                if (!finished()) {
                    try {
                        //wait until response or a onFailure has been received
                        wait(timeoutSec * 1000L);
                    } catch (InterruptedException ex) {
                        // An interrupt is reported as a timeout, with the InterruptedException as
                        // cause.
                        throw new SQLTimeoutException("", ex);
                    }
                }
            }

            // onSuccessCalled matches no case and falls through, so run returns normally.
            switch (response) {
                case onFailureCalled:
                    if (onFailure instanceof SQLException) {
                        throw (SQLException) onFailure;
                    } else {
                        throw new SQLException(onFailure);
                    }
                // No response within the timeout: the collected log records are printed, and the
                // elapsed milliseconds are put in the exception.
                case none:
                    long usedTime = System.currentTimeMillis() - startTimeMillis;
                    print();

                    throw new SQLTimeoutException("SyncDMLCB."
                            + "Timeout occured. "
                            + "Used time(msec): " + usedTime
                            + ", configured timeout (sec): " + timeoutSec);
            }

        }
    }

    /**
     * Static, unlike SyncDmlCB, because it only holds the results; sorting and storing were
     * already done by SelectChainCB.
     */
    @GwtIncompatible
    static class SyncSelectCB extends AbstractCB implements SelectCB {

        List<NavigableResultSet> resultList;
        private final int timeoutSec;

        SyncSelectCB() {
            // The no-argument form waits only 1 second.
            this(1);
        }

        SyncSelectCB(int timeoutSec) {
            this.timeoutSec = timeoutSec;
        }

        @Override
        public synchronized void onOk(List<NavigableResultSet> result) {
            response = Response.onSuccessCalled;
            // Set before releaseLock, so run returns the list once it wakes.
            resultList = result;
            releaseLock();
        }

        List<NavigableResultSet> run() throws SQLException {
            LOGGER.finest("start");
            long startTimeMillis = System.currentTimeMillis();
            synchronized (this) {
                if (!finished()) {
                    try {
                        //wait until response or a onFailure has been received
                        wait(timeoutSec * 1000L);
                    } catch (InterruptedException ex) {
                        throw new SQLTimeoutException("", ex);
                    }
                }
            }
            // Follows the same outcome rules as SyncDmlCB.run: a failure is rethrown as a
            // SQLException, no response is a timeout, and success returns the list.
            switch (response) {
                case onFailureCalled:
                    if (onFailure instanceof SQLException) {
                        throw (SQLException) onFailure;
                    } else {
                        throw new SQLException(onFailure);
                    }
                case none:
                    long usedTime = System.currentTimeMillis() - startTimeMillis;
                    print();
                    throw new SQLTimeoutException("SyncSelectCB."
                            + "Timeout occured. "
                            + "Used time(msec): " + usedTime
                            + ", configured timeout (sec): " + timeoutSec);
            }
            return resultList;
        }
    }

    /**
     * Log handler that keeps records in memory and writes them to standard output on request.
     */
    @GwtIncompatible
    private static class HandlerImpl extends Handler {

        List<LogRecord> l = Collections.synchronizedList(new ArrayList<>());

        public HandlerImpl() {
        }

        @Override
        public void publish(LogRecord record) {
            // count the stack, find the name of the caller class
            StackTraceElement[] ea = Thread.currentThread().getStackTrace();
            // Begins at 2 to skip the getStackTrace and publish frames; if every later frame
            // belongs to Logger, j stays 2.
            int j = 2;
            for (int i = 2; i < ea.length; i++) {
                if (!ea[i].getClassName().equals("java.util.logging.Logger")) {
                    j = i;
                    break;
                }
            }
            // found it first non logger class
            StackTraceElement te = ea[j];
            // Records the first frame outside java.util.logging.Logger as the source of the
            // record.
            record.setSourceClassName(te.getClassName());
            record.setSourceMethodName(te.getMethodName());
            // add the record to the list
            l.add(record);
        }

        public void print() {
            // Each record prints its date, logger name and source class and method on one line,
            // then its message formatted with its parameters on the next.
            l.stream().forEach((t) -> {
                System.out.print(new Date(t.getMillis()).toString() + " ");
                System.out.print(t.getLoggerName());

                String srcClassName = t.getSourceClassName();
                String methodName = t.getSourceMethodName();

                if (srcClassName != null) {
                    System.out.print(": " + srcClassName);

                }

                if (methodName != null) {
                    System.out.print("." + methodName);
                }
                System.out.println("");
                MessageFormat mf = new MessageFormat(t.getMessage());
                // The text produced by MessageFormat is also passed to System.out.format, so it is
                // read as a format string as well.
                System.out.format(mf.format(t.getParameters()));
                System.out.println("");
            });
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
            // Closing this handler always throws.
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    public static class ResultSetLogger {

        public void log(Logger logger, List<SelectStmt> selectList, List<NavigableResultSet> result) {
            // The text is built only when FINE is enabled, yet it is logged at INFO.
            if (logger.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder();
                // Pairs select i with result i, so result must have at least as many entries as
                // selectList.
                for (int i = 0; i < selectList.size(); i++) {
                    sb.append(selectList.get(i).toString());
                    sb.append("\n");
                    sb.append(result.get(i).toString());
                }
                logger.info(sb.toString());
            }
        }
    }
}
