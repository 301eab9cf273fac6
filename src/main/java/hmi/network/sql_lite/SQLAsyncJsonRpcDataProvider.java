package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * JSON-RPC with callbacks: the same calls as SQLSyncJsonRpcDataProvider, each sent with
 * ClientChannel.sendRequest; a query is evaluated when its last answer has arrived, the statements
 * of a DML list run one after the other.
 */
class SQLAsyncJsonRpcDataProvider extends SQLJsonRpcDataProvider {

    private int requestId = 0;

    SQLAsyncJsonRpcDataProvider(ClientChannel clientChannel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
        super(xmlDocHelper, clientChannel, propInfo);
    }

    /**
     * Posts the request; the callback gets the reply's text.
     */
    private void post(ByteArrayOutputStream request, final AsyncCallback<String> cb) {
        try {
            clientChannel.sendRequest(createHttpMessage(request), new RequestCallback() {
                @Override
                public void onResponseReceived(Request req, Response response) {
                    final String text;
                    try {
                        text = new String(response.getText(), StandardCharsets.UTF_8);
                    } catch (IOException ex) {
                        cb.onFailure(ex);
                        return;
                    }
                    cb.onSuccess(text);
                }

                @Override
                public void onError(Request req, Exception exception) {
                    cb.onFailure(exception);
                }
            });
        } catch (SQLException | IOException ex) {
            cb.onFailure(ex);
        }
    }

    @Override
    public void executeQuery(final List<SelectStmt> selectList, final MibStatement.SelectCB cb) throws SQLException {
        final Map<Key, RequestData> requestMap = new TreeMap<>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        if (requestMap.isEmpty()) {
            processLocalRequest(requestMap, selectList, cb);
            return;
        }
        final List<Key> keys = new ArrayList<>(requestMap.keySet());
        for (Key key : keys) {
            if (!(key instanceof JsonRpcKey)) {
                throw new SQLFeatureNotSupportedException("Only JSON-RPC methods are supported: " + key);
            }
        }
        queryNext(keys.iterator(), requestMap, selectList, cb);
    }

    private void queryNext(final Iterator<Key> it, final Map<Key, RequestData> requestMap, final List<SelectStmt> selectList, final MibStatement.SelectCB cb) {
        if (!it.hasNext()) {
            try {
                cb.onOk(buildResultList(requestMap, selectList));
            } catch (SQLException ex) {
                cb.onFailure(ex);
            }
            return;
        }
        final TableName methodName = ((JsonRpcKey) it.next()).methodName;
        final int id = nextId();
        try {
            post(buildJsonRequest(methodName, id), new AsyncCallback<String>() {
                @Override
                public void onSuccess(String received) {
                    try {
                        buildResultMap(received, methodName, requestMap, id);
                    } catch (SQLException ex) {
                        cb.onFailure(ex);
                        return;
                    }
                    queryNext(it, requestMap, selectList, cb);
                }

                @Override
                public void onFailure(Exception e) {
                    callOnFailure(e, cb);
                }
            });
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    private synchronized int nextId() {
        return ++requestId;
    }

    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) {
        executeNext(dmlStmtList.iterator(), new ArrayList<Integer>(), cb);
    }

    private void executeNext(final Iterator<DMLStmt> it, final List<Integer> updateCounts, final MibStatement.DmlCB cb) {
        if (!it.hasNext()) {
            cb.onOk(updateCounts.toArray(new Integer[0]));
            return;
        }
        final DMLStmt dmlStmt = it.next();
        final AsyncCallback<Integer> countCB = new AsyncCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                updateCounts.add(count);
                executeNext(it, updateCounts, cb);
            }

            @Override
            public void onFailure(Exception e) {
                callOnFailure(e, cb);
            }
        };
        try {
            if (dmlStmt instanceof InsertIntoStmt) {
                postAll(Collections.singletonList(buildInsertIntoStmt((InsertIntoStmt) dmlStmt)).iterator(), 0, countCB);
            } else if (dmlStmt instanceof UpdateStmt) {
                final UpdateStmt updateStmt = (UpdateStmt) dmlStmt;
                final String getMethod = changeExtension(updateStmt.getFullyQualifiedTableName(), "get");
                if (!hasMethod(getMethod)) {
                    postAll(Collections.singletonList(buildUpdateStmt(updateStmt, null)).iterator(), 0, countCB);
                } else {
                    forSelectedRows(getMethod, updateStmt.getWhere(), row -> buildUpdateStmt(updateStmt, row), countCB);
                }
            } else if (dmlStmt instanceof DeleteFromStmt) {
                final DeleteFromStmt deleteStmt = (DeleteFromStmt) dmlStmt;
                final String getMethod = changeExtension(deleteStmt.getFullyQualifiedTableName(), "get");
                forSelectedRows(getMethod, deleteStmt.getWhere(), row -> buildDeleteFromStmt(deleteStmt, row), countCB);
            } else {
                cb.onFailure(new SQLFeatureNotSupportedException(String.valueOf(dmlStmt)));
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    private interface RowRequest {
        ByteArrayOutputStream build(NavigableResultSet.Entry row) throws SQLException;
    }

    /**
     * Reads the rows of the get method that match the condition and posts one request per row.
     */
    private void forSelectedRows(String getMethod, final SQLsearch_condition where, final RowRequest rowRequest, final AsyncCallback<Integer> countCB) throws SQLException {
        executeQuery(Collections.singletonList(SQLSyncJsonRpcDataProvider.buildRowSelect(processor, getMethod)), new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                try {
                    final List<ByteArrayOutputStream> requests = new ArrayList<>();
                    for (NavigableResultSet.Entry row : SQLSyncJsonRpcDataProvider.filterRows(result.get(0), where)) {
                        requests.add(rowRequest.build(row));
                    }
                    postAll(requests.iterator(), 0, countCB);
                } catch (SQLException ex) {
                    countCB.onFailure(ex);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                countCB.onFailure(ex);
            }
        });
    }

    /**
     * Posts the requests one after the other, checking each reply for an error; the callback gets
     * their number.
     */
    private void postAll(final Iterator<ByteArrayOutputStream> it, final int count, final AsyncCallback<Integer> countCB) {
        if (!it.hasNext()) {
            countCB.onSuccess(count);
            return;
        }
        post(it.next(), new AsyncCallback<String>() {
            @Override
            public void onSuccess(String received) {
                try {
                    checkReceivedMessage(received);
                } catch (SQLException ex) {
                    countCB.onFailure(ex);
                    return;
                }
                postAll(it, count + 1, countCB);
            }

            @Override
            public void onFailure(Exception e) {
                countCB.onFailure(e);
            }
        });
    }

    @Override
    public void close(AsyncCallback<Void> cb) {
        clientChannel.close(cb);
    }

    @Override
    public void close() throws Exception {
        clientChannel.close();
    }
}
