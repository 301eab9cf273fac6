/*
 * Turns parsed statements into JSON-RPC posts on one ClientChannel and returns the results
 * directly, then reuses those sync methods for the callback API. Queries are grouped by method key
 * into a TreeMap, posted once per key under a fresh request id and merged back into one result set
 * per SELECT. UPDATE and DELETE reuse the query path to find their rows. The sync methods and
 * close share the instance monitor, so close waits for a running call and the id counter is only
 * touched by one thread at a time.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * JSON-RPC answered on the caller's thread: a query posts one "…get" call per table and evaluates
 * the results; INSERT posts the "…create"-style call of its table, UPDATE and DELETE first read
 * the rows their WHERE selects through the table's "…get" method and post one call per row; CALL posts
 * its method with the arguments as params.
 */
@GwtIncompatible
class SQLSyncJsonRpcDataProvider extends SQLJsonRpcDataProvider {

    /**
     * Incremented before each query post, so the first id sent is 1; it is not reset while the
     * instance lives.
     */
    private int requestId = 0;

    SQLSyncJsonRpcDataProvider(ClientChannel clientChannel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
        super(xmlDocHelper, clientChannel, propInfo);
    }

    @Override
    public boolean supportsSyncAccess() {
        return true;
    }

    @Override
    public synchronized List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
        // Posts go out in the TreeMap's key order, not in the order of the SELECTs.
        final Map<Key, RequestData> requestMap = new TreeMap<>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        // Loops over a copy of the keys because buildResultMap is handed the map itself. A key
        // that is not a JsonRpcKey stops the query, after the posts of the keys sorted before it.
        for (Key key : new ArrayList<>(requestMap.keySet())) {
            if (!(key instanceof JsonRpcKey)) {
                throw new SQLFeatureNotSupportedException("Only JSON-RPC methods are supported: " + key);
            }
            final TableName methodName = ((JsonRpcKey) key).methodName;
            final int id = ++requestId;
            buildResultMap(post(buildJsonRequest(methodName, id)), methodName, requestMap, id);
        }
        return buildResultList(requestMap, selectList);
    }

    @Override
    public synchronized List<Integer> executeSync(List<DMLStmt> dmlStmtList) throws SQLException {
        // Holds one count per statement, in list order. A statement that throws returns no counts,
        // although the posts of earlier statements were already sent.
        final List<Integer> updateCounts = new ArrayList<>();
        for (DMLStmt dmlStmt : dmlStmtList) {
            int count = 0;
            if (dmlStmt instanceof InsertIntoStmt) {
                checkReceivedMessage(post(buildInsertIntoStmt((InsertIntoStmt) dmlStmt)));
                count = 1;
            } else if (dmlStmt instanceof UpdateStmt) {
                final UpdateStmt updateStmt = (UpdateStmt) dmlStmt;
                // The table's get method tells which rows exist. Without one, the update is posted
                // once with no row and counted as 1. With one, each row the WHERE matches gets its
                // own post, so 3 matching rows give 3 posts and a count of 3, and no match gives
                // 0.
                final String getMethod = changeExtension(updateStmt.getFullyQualifiedTableName(), "get");
                if (!hasMethod(getMethod)) {
                    checkReceivedMessage(post(buildUpdateStmt(updateStmt, null)));
                    count = 1;
                } else {
                    for (NavigableResultSet.Entry row : selectRows(getMethod, updateStmt.getWhere())) {
                        checkReceivedMessage(post(buildUpdateStmt(updateStmt, row)));
                        count++;
                    }
                }
            } else if (dmlStmt instanceof DeleteFromStmt) {
                final DeleteFromStmt deleteStmt = (DeleteFromStmt) dmlStmt;
                // DELETE always goes through the get method; a WHERE that matches nothing posts
                // nothing and counts 0.
                final String getMethod = changeExtension(deleteStmt.getFullyQualifiedTableName(), "get");
                for (NavigableResultSet.Entry row : selectRows(getMethod, deleteStmt.getWhere())) {
                    checkReceivedMessage(post(buildDeleteFromStmt(deleteStmt, row)));
                    count++;
                }
            } else if (dmlStmt instanceof CallStmt) {
                checkReceivedMessage(post(buildCallStmt((CallStmt) dmlStmt)));
                count = 1;
            } else {
                throw new SQLFeatureNotSupportedException(String.valueOf(dmlStmt));
            }
            updateCounts.add(count);
        }
        return updateCounts;
    }

    /**
     * @return the rows of the get method that match the condition
     */
    private List<NavigableResultSet.Entry> selectRows(String getMethod, SQLsearch_condition where) throws SQLException {
        // Calls executeQuerySync from inside executeSync. The monitor is reentrant, so the same
        // thread enters again, and the query takes its own request id.
        final NavigableResultSet rows = executeQuerySync(Collections.singletonList(buildRowSelect(processor, getMethod))).get(0);
        return filterRows(rows, where);
    }

    /**
     * @param getMethod an escaped method name, e.g. "demo\_rec1\_get"
     */
    static SelectStmt buildRowSelect(SQLTransformer processor, String getMethod) throws SQLException {
        // The method name goes in square brackets as the table of a SELECT *, which the
        // transformer parses into a SelectStmt.
        return processor.computeSingleChecked("select * from [" + getMethod + "]", SelectStmt.class);
    }

    static List<NavigableResultSet.Entry> filterRows(NavigableResultSet rows, SQLsearch_condition where) throws SQLException {
        // Expects the concrete NavigableResultSetImpl; any other result set type fails with a
        // ClassCastException.
        return ((NavigableResultSetImpl) rows).getEntryList(where, null);
    }

    private String post(ByteArrayOutputStream request) throws SQLException {
        try {
            // The reply body is decoded as UTF-8; a transport IOException becomes an SQLException
            // with it as cause.
            return new String(sendAndReceive(clientChannel, createHttpMessage(request)).getData(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void executeQuery(final List<SelectStmt> selectList, final MibStatement.SelectCB cb) {
        // The callback forms only hand the synchronous work to runDeferred, so both APIs post the
        // same requests and report the same results.
        runDeferred(() -> executeQuerySync(selectList), cb::onOk, cb);
    }

    @Override
    public void execute(final List<DMLStmt> dmlStmtList, final MibStatement.DmlCB cb) {
        // onOk takes an array, so the list of counts is copied into an Integer[].
        runDeferred(() -> executeSync(dmlStmtList).toArray(new Integer[0]), cb::onOk, cb);
    }

    /**
     * Because it is synchronized, it waits until a running sync query or update has released the
     * monitor before closing the channel; the callback form does not wait.
     */
    @Override
    public synchronized void close() throws Exception {
        clientChannel.close();
    }

    @Override
    public void close(AsyncCallback<Void> cb) {
        clientChannel.close(cb);
    }
}
