/*
 * Answers queries by running commands on a device's command line through a SyncCommandLine and
 * turning the captured text into result rows. executeQuerySync collects the commandline(...) keys
 * of the statements and runs each key's commands and then its back commands. It stores the
 * commands' output as a one-row, one-column VARCHAR result for buildResultList.
 * processTextarea2Recordset later splits such text into typed rows. Query execution and close are
 * synchronized on the provider, so two queries never interleave their commands on the shared
 * client. DML statements are always rejected.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.telnet.SyncCommandLine;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTransientConnectionException;
import java.sql.Types;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's command line (jdbc:telnet, jdbc:ssh). commandline('cmd', ...) back('cmd', ...) runs
 * the commands, then the back commands, each up to the prompt; the output of the commands (without
 * the prompt line) is the query's one VARCHAR value (column label "output"). textarea_to_recordset turns that text into
 * rows: one per non-empty line, split at white space into the record's columns (the last column
 * takes the rest of the line).
 */
@GwtIncompatible
class SQLCLIDataProvider extends SQLDataProviderAdapter {

    /**
     * The text each execute call waits for before returning a command's output.
     */
    static final String PROMPT = ">";

    static final String OUTPUT_LABEL = "output";

    private final SyncCommandLine client;

    SQLCLIDataProvider(XmlDocHelper xmlHelper, SyncCommandLine client) {
        super(xmlHelper, Collections.<String, Object>emptyMap());
        this.client = client;
    }

    @Override
    public boolean supportsSyncAccess() {
        return true;
    }

    @Override
    public synchronized List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
        // A LinkedHashMap, so the commands run in the order the statements name them.
        final Map<Key, RequestData> requestMap = new LinkedHashMap<>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        for (Map.Entry<Key, RequestData> entry : requestMap.entrySet()) {
            // The first key that is not commandline(...) aborts the query; the commands of earlier
            // keys have already run.
            if (!(entry.getKey() instanceof CommandLineRequestKey)) {
                throw new SQLFeatureNotSupportedException("Only commandline(...) is supported: " + entry.getKey());
            }
            final CommandLineRequestKey key = (CommandLineRequestKey) entry.getKey();
            final StringBuilder output = new StringBuilder();
            try {
                for (String command : key.commandList) {
                    // Only the output of the main commands is kept; the output of the back
                    // commands is discarded.
                    output.append(stripPromptLine(client.execute(command, PROMPT)));
                }
                for (String command : key.backList) {
                    client.execute(command, PROMPT);
                }
            } catch (IOException ex) {
                // An I/O failure on the client is reported as a transient connection error with
                // state 08M10.
                throw new SQLTransientConnectionException(ex.getMessage(), MibConnection.STATE_08M10, ex);
            }
            // One column labelled output and one row; setValue(1, ...) fills that first column.
            final NavigableResultSetImpl resultSet = new NavigableResultSetImpl(Collections.singletonList(Attribute.createWithName(OUTPUT_LABEL).setType(Types.VARCHAR)));
            resultSet.setProcessor(processor);
            resultSet.createAndAddEntry().setValue(1, output.toString());
            entry.getValue().resultSet = resultSet;
        }
        return buildResultList(requestMap, selectList);
    }

    /**
     * The text before the prompt ends with the prompt's own line (e.g. "switch" of "switch>").
     */
    private static String stripPromptLine(String text) {
        // Keeps the text up to and including the last newline: "a\nb\nswitch" gives "a\nb\n", and
        // text without any newline gives "".
        return text.substring(0, text.lastIndexOf('\n') + 1);
    }

    @Override
    public void executeQuery(final List<SelectStmt> selectList, final MibStatement.SelectCB cb) {
        // Runs the blocking query through the deferred runner and hands its result list to
        // cb.onOk.
        runDeferred(() -> executeQuerySync(selectList), cb::onOk, cb);
    }

    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) {
        // Always fails, through the callback.
        cb.onFailure(new SQLFeatureNotSupportedException("A command line holds no tables to change"));
    }

    @Override
    NavigableResultSetImpl processTextarea2Recordset(final Node node, final SQLcross_join_lateral crossJoinLateralNode, NavigableResultSetImpl resultSet) throws SQLException {
        final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) node.jjtGetChild(0);
        final SQLrecord_structure recordStructureNode = (SQLrecord_structure) crossJoinLateralNode.jjtGetChild(1);
        // The text comes from evaluating the function's argument against the first row of the
        // incoming result, such as the output row built above.
        final Object text = new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
        final NavigableResultSetImpl rows = new NavigableResultSetImpl(createRecordStructureMetaData(recordStructureNode));
        rows.setProcessor(processor);
        final int columnCount = rows.getMetaData().getColumnCount();
        if (text != null) {
            for (String line : text.toString().split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The split limit makes the last column take the rest of the line: with 3 columns,
                // "eth0 up link is down" gives eth0, up and "link is down". A line with fewer
                // fields leaves the later columns unset.
                final String[] fields = line.trim().split("\\s+", columnCount);
                final NavigableResultSetImpl.EntryImpl entry = rows.createAndAddEntry();
                for (int col = 1; col <= fields.length; col++) {
                    // Each field is converted to the type declared for its column in the record
                    // structure.
                    entry.setValue(col, cast(rows.getMetaData().getColumnType(col), fields[col - 1]));
                }
            }
        }
        return rows;
    }

    @Override
    public synchronized void close() throws IOException {
        // Synchronized, so the client is not closed while a query is running on it.
        client.close();
    }

    @Override
    public void close(AsyncCallback<Void> cb) {
        // The close runs deferred; its IOException goes to cb.onFailure.
        Scheduler.get().scheduleDeferred(() -> {
            try {
                close();
                cb.onSuccess(null);
            } catch (IOException e) {
                cb.onFailure(e);
            }
        });
    }
}
