package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Properties;

/**
 * The source of the data a MibConnection reads and writes: a device protocol or local tables.
 * Every provider answers with callbacks; a provider that can also answer on the caller's thread
 * says so with supportsSyncAccess and implements the ...Sync methods.
 */
public interface SQLDataProvider {

    XmlDocHelper getXmlDocHelper();

    void setTransformer(SQLTransformer sqlTransformer);

    void commit() throws SQLException;

    void setQueryTimeout(int seconds);

    /**
     * @return true when executeQuerySync and executeSync answer on the caller's thread
     */
    default boolean supportsSyncAccess() {
        return false;
    }

    /**
     * Callers check supportsSyncAccess before calling this, since this default always throws.
     */
    default List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
        throw new SQLFeatureNotSupportedException("Synchronous queries are not supported by " + getClass().getSimpleName());
    }

    /**
     * Like executeQuerySync, this default always throws; providers that answer synchronously
     * override it and return one count per statement.
     */
    default List<Integer> executeSync(List<DMLStmt> dmlStmtList) throws SQLException {
        throw new SQLFeatureNotSupportedException("Synchronous updates are not supported by " + getClass().getSimpleName());
    }

    void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB cb) throws SQLException;

    void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException;

    /**
     * Runs the statements with the caller's properties; providers that take none run them as the
     * two-argument form does.
     */
    default void execute(List<DMLStmt> dmlStmtList, Properties properties, MibStatement.DmlCB cb) throws SQLException {
        // This default drops the properties; a provider that uses them overrides this
        // three-argument form.
        execute(dmlStmtList, cb);
    }

    @GwtIncompatible
    void close() throws Exception;

    void close(AsyncCallback<Void> cb);
}
