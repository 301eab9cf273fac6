/*
 * Adapts a ClientChannel to the provider interface for web-server URLs. The channel carries the
 * read timeout and is closed by both close forms, and any DML list is refused through its
 * callback. Queries are left to subclasses.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;

import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;

/**
 * A plain web server (jdbc:http, jdbc:https): queries read it with http(...) and httppost(...); it
 * holds no tables to change.
 */
abstract class SQLHTTPDataProvider extends SQLDataProviderAdapter {

    final ClientChannel channel;

    SQLHTTPDataProvider(ClientChannel channel, XmlDocHelper xmlHelper, Map<String, Object> propInfo) {
        super(xmlHelper, propInfo);
        this.channel = channel;
    }

    @Override
    public void setQueryTimeout(int seconds) {
        // The channel takes milliseconds, so 30 seconds becomes 30000.
        channel.setReadTimeout(seconds * 1000);
    }

    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) {
        // Fails through the callback instead of throwing, whatever the statements are.
        cb.onFailure(new SQLFeatureNotSupportedException("A web server holds no tables to change"));
    }

    @Override
    @GwtIncompatible
    public void close() throws Exception {
        channel.close();
    }

    @Override
    public void close(AsyncCallback<Void> cb) {
        channel.close(cb);
    }
}
