package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.table.ClientChannel;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends the http(...) requests of the queries with callbacks and evaluates the queries when the
 * last answer has arrived; queries without a request are answered locally.
 */
class SQLAsyncHttpDataProvider extends SQLHTTPDataProvider {

    SQLAsyncHttpDataProvider(ClientChannel channel, XmlDocHelper xmlHelper, Map<String, Object> propInfo) {
        super(channel, xmlHelper, propInfo);
    }

    @Override
    public void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB cb) throws SQLException {
        // The TreeMap sends requests in key order. Selects that yield an equal key share one
        // request.
        final Map<Key, RequestData> requestMap = new TreeMap<>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        // When no select needs a remote request, the queries are answered locally without using
        // the channel.
        if (requestMap.isEmpty()) {
            processLocalRequest(requestMap, selectList, cb);
        } else {
            processHTTPRequest(requestMap, selectList, cb, channel, propInfo);
        }
    }
}
