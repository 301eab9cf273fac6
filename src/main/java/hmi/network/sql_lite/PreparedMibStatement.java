package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * A statement whose values are given as parameters: each ? of the SQL text (numbered from 1 in
 * text order) takes the value set for its index. The text is checked when the statement is
 * prepared; each execution parses it again with the current values bound, so the parse tree of
 * one run never leaks into the next.
 */
@JsType(namespace = "sql", name = "PreparedStatement")
public class PreparedMibStatement extends MibStatement {

    private final SQLTransformer processor;
    private final String sql;
    private final int parameterCount;
    private final Map<Integer, Object> parameterMap = new HashMap<>();

    PreparedMibStatement(MibConnection c, SQLDataProvider provider, SQLTransformer processor, String sql) throws SQLException {
        super(c, provider, processor);
        this.processor = processor;
        this.sql = sql;
        // The wildcard map numbers the ? from 1, and the returned index less one is taken as the
        // count. For example, three ? return 4, giving 3.
        this.parameterCount = SQLUtils.buildWildcardMap(processor.parse(sql), new HashMap<Integer, SQLwildcard>(), 1) - 1;
    }

    /**
     * @param parameterIndex 1 for the first ?
     * @throws SQLException SQLState 07009 when the text has no ? of that index
     */
    public void setObject(int parameterIndex, Object value) throws SQLException {
        // The index is checked at set time, so a wrong index fails here rather than at execution.
        if (parameterIndex < 1 || parameterIndex > parameterCount) {
            throw new SQLException("Parameter index out of range: " + parameterIndex + " (" + parameterCount + " parameters)", "07009");
        }
        // Setting an index again replaces the earlier value.
        parameterMap.put(parameterIndex, value);
    }

    @JsIgnore
    public void setString(int parameterIndex, String value) throws SQLException {
        setObject(parameterIndex, value);
    }

    @JsIgnore
    public void setInt(int parameterIndex, int value) throws SQLException {
        setObject(parameterIndex, value);
    }

    @JsIgnore
    public void setLong(int parameterIndex, long value) throws SQLException {
        setObject(parameterIndex, value);
    }

    public void clearParameters() {
        // After clearing, every parameter binds as SQL NULL on the next execution.
        parameterMap.clear();
    }

    /**
     * Parses the text and binds the parameters; a parameter that was not set is SQL NULL.
     */
    private List<Statement> bind() throws SQLException {
        // The text is parsed again on each run, so values bound into one tree never remain for the
        // next execution.
        final SQLStart start = processor.parse(sql);
        final Map<Integer, SQLwildcard> wildCardMap = new HashMap<>();
        SQLUtils.buildWildcardMap(start, wildCardMap, 1);
        // Indices missing from parameterMap stay unbound, which the class comment gives as SQL
        // NULL.
        SQLUtils.fillWildcardMap(parameterMap, wildCardMap);
        return processor.getStmtList(start, sql);
    }

    @JsIgnore
    @GwtIncompatible
    public NavigableResultSet executeQuery() throws SQLException {
        final List<Statement> statements = bind();
        if (!isQueryStatement(statements)) {
            throw new SQLException("Expected select statement");
        }
        // Only the first statement is run here; the callback form passes the whole list.
        return executeQuery((SelectStmt) statements.get(0));
    }

    @JsIgnore
    public void executeQuery(SelectCB cb) {
        try {
            final List<Statement> statements = bind();
            if (!isQueryStatement(statements)) {
                cb.onFailure(new SQLException("Expected select statement"));
            } else {
                executeQuery((List) statements, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    /**
     * @return the update count of the first statement
     */
    @JsIgnore
    @GwtIncompatible
    public int executeUpdate() throws SQLException {
        final List<Statement> statements = bind();
        // Only the first statement's type is checked before the list is cast.
        if (!(statements.get(0) instanceof DMLStmt)) {
            throw new SQLException("Expected DML statement");
        }
        return execute((List<DMLStmt>) (List) statements);
    }

    @JsIgnore
    public void executeUpdate(DmlCB cb) {
        try {
            final List<Statement> statements = bind();
            if (!(statements.get(0) instanceof DMLStmt)) {
                cb.onFailure(new SQLException("Expected DML statement"));
            } else {
                execute((List) statements, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }
}
