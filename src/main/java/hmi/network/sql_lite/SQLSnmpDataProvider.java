/*
 * Runs SQL statements against SNMP MIB tables reached through a ClientChannel. A query groups its
 * select statements into a request map and builds one MibTable per requested table. It refreshes
 * those tables one after another through QueryCB, then evaluates each statement against the
 * fetched rows. DML statements run one at a time through SingleDmlCB. Inserts write one entry per
 * value row; updates and deletes first refresh a table, filter its rows with the WHERE clause
 * locally, then write the matching rows one by one. When log-write-on-commit is enabled, queried
 * tables are collected in logTableList, and commit writes them to a config file and empties the
 * list.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.ocf.OCFConfig;
import hmi.network.table.snmp.CommandRequesterChannel;
import hmi.network.table.snmp.SnmpDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class SQLSnmpDataProvider extends SQLDataProviderAdapter {

    private static final Logger LOGGER = Logger.getLogger("SQL.SNMP");
    /**
     * Shared by every SnmpDataProvider this class creates, and closed by close.
     */
    private final ClientChannel channel;
    /**
     * Filled only by executeQuery while log-write-on-commit is enabled; commit empties it in its
     * finally block, whether or not the file was written.
     */
    private final List<LogTableData> logTableList = new ArrayList<LogTableData>();

    private MibAttribute getMibAttribute(ObjectName fullyQualifiedTableName) {
        return metaData.getMib().getMibAttribute(fullyQualifiedTableName);
    }

    private ObjectType getObjectType(ObjectName tableName) {
        return metaData.getMib().getObjectType(tableName);
    }

    /**
     * Builds a MibTable limited to the given column names, resolved through the MIB of the
     * inherited metaData.
     */
    private MibTable createTable(ObjectName tableName, List<String> attributeList) {
        return new MibTable(metaData.getMib(), tableName, attributeList.toArray(new String[attributeList.size()]));
    }

    /**
     * Pairs a queried table with the plain names of the columns requested for it; namespaces are
     * dropped and duplicate names collapse in the set.
     */
    private static class LogTableData {

        MibTable table;
        Set<String> attributeList = new HashSet<String>();

        private LogTableData(MibTable table, Set<ObjectName> attributeList) {
            this.table = table;
            for (ObjectName on : attributeList) {
                this.attributeList.add(on.getName());
            }
        }
    }

    SQLSnmpDataProvider(ClientChannel channel, Map propInfo, XmlDocHelper xmlDocHelper) throws IOException {
        super(xmlDocHelper, propInfo);
        this.channel = channel;
    }

    /**
     * Returns the first table whose parent attribute matches name while ignoring namespaces, or
     * null if none matches.
     */
    private MibTable getTable(List<MibTable> tableList, ObjectName name) {
        for (MibTable table : tableList) {
            // Rebuilds the parent as an ObjectName so equalsIgnoreNamespace can compare it with
            // the requested name.
            ObjectName parentName = new ObjectName(table.getParentAttribute().getName(), table.getParentAttribute().getNamespace());
            if (parentName.equalsIgnoreNamespace(name)) {
                return table;
            }
        }
        return null;
    }

    /**
     * No timeout is applied by this provider, so the requested value is discarded.
     */
    @Override
    public void setQueryTimeout(int seconds) {
        // ignore
    }

    @Override
    public void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB callback) throws SQLException {
        // A TreeMap iterates in key order, so tables are built, refreshed and evaluated in that
        // sorted order.
        Map<Key, RequestData> requestMap = new TreeMap<Key, RequestData>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        // Only this branch reaches SNMP; otherwise an empty request map is answered locally and a
        // non-empty one fails with SQLFeatureNotSupportedException.
        if (isMopsRequest(requestMap)) {
            List<MibTable> tableList = new ArrayList<MibTable>();
            for (Key key : requestMap.keySet()) {
                // Every key here is cast to NamedKey; a key of another type would throw
                // ClassCastException.
                ObjectName name = ((NamedKey) key).getObjectName();
                List<String> colNames = new ArrayList<String>();
                for (ObjectName on : requestMap.get(key).attributeList) {
                    colNames.add(on.getName());
                }
                MibTable table;
                // A name that denotes an entry gets a table built without a column list; any other
                // name gets a table limited to the requested columns.
                if (getMibAttribute(name).isEntry()) {
                    table = new MibTable(metaData.getMib(), name);
                } else {
                    table = createTable(name, colNames);
                }
                table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
                tableList.add(table);
                if (isLogWriteOnCommitEnabled()) {
                    logTableList.add(new LogTableData(table, requestMap.get(key).attributeList));
                }
            }

            // The list is empty only when the request map is empty, so every statement is
            // evaluated without any SNMP request.
            if (tableList.isEmpty()) {
                List<NavigableResultSet> resultSets = new ArrayList<NavigableResultSet>();
                for (SelectStmt selectStmt : selectList) {
                    resultSets.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
                }
                callback.onOk(resultSets);
            } else {
                // Only the first refresh starts here; QueryCB holds the same iterator and starts
                // the next refresh from each success, so refreshes run strictly one after another.
                Iterator<MibTable> it = tableList.iterator();
                TableAsyncCallback tCallBack = new QueryCB(callback, it, tableList, requestMap, selectList);
                it.next().refresh(tCallBack);
            }
        } else {
            if (requestMap.isEmpty()) {
                processLocalRequest(requestMap, selectList, callback);
            } else {
                callback.onFailure(new SQLFeatureNotSupportedException());
            }
        }
    }

    /**
     * Reads the index columns, the row status column and every column the WHERE clause uses, so
     * the clause can be evaluated locally. For example, index [idx], row status st and a WHERE
     * using idx and name gives [idx, st, name]; the contains check keeps idx from being added
     * twice.
     */
    private void executeDelete(DeleteFromStmt deleteStmt, MibStatement.DmlCB cb) throws SQLException {
        ObjectType parent = getObjectType(deleteStmt.getTableName());
        String rowStatusAttributeName = parent.getRowStatusAttribute().getName();
        List<String> attributeList = new ArrayList<String>(parent.getIndexList());
        attributeList.add(rowStatusAttributeName);
        for (ColumnName requiredRPNVar : SQLUtils.getVariables(deleteStmt.getWhere())) {
            if (!attributeList.contains(requiredRPNVar.getColumnName())) {
                attributeList.add(requiredRPNVar.getColumnName());
            }
        }
        MibTable table = createTable(deleteStmt.getTableName(), attributeList);
        table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
        // Matching and destroying rows happens in RefreshDeleteCB once the refresh completes.
        table.refresh(new RefreshDeleteCB(cb, table, deleteStmt, rowStatusAttributeName));
    }

    /**
     * Each value row becomes its own SNMP write, chained by SingleInsertCB; an empty value list
     * makes next() throw NoSuchElementException.
     */
    private void executeInsert(InsertIntoStmt insertStmt, MibStatement.DmlCB cb) throws SQLException {
        List<HashMap<String, AbstractStmt.Value>> valueList = insertStmt.getValueList();
        Iterator<HashMap<String, AbstractStmt.Value>> dmlIterator = valueList.iterator();
        SingleInsertCB singleCB = new SingleInsertCB(insertStmt, dmlIterator, cb);
        executeSingleInsert(insertStmt, dmlIterator.next(), singleCB);
    }

    /**
     * The table holds only the row status column and the columns named in this row, so the write
     * carries exactly those values.
     */
    private void executeSingleInsert(InsertIntoStmt insertStmt, HashMap<String, AbstractStmt.Value> values, SingleInsertCB cb) throws SQLException {
        ObjectType parent = getObjectType(insertStmt.getTableName());
        String rowStatusAttributeName = parent.getRowStatusAttribute().getName();
        List<String> attributeList = new ArrayList<String>();
        attributeList.add(rowStatusAttributeName);
        attributeList.addAll(getNames(values.values().toArray(new AbstractStmt.Value[0])));
        MibTable table = createTable(insertStmt.getTableName(), attributeList);
        table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
        MibTableEntry entry = table.createTableEntry();
        for (AbstractStmt.Value value : values.values()) {
            // The table is passed so the conversion can pick the ASN.1 type for the named column.
            entry.setValue(value.getName(), SQLUtils.convert2ASN1(value.getName(), value.getValue(), table));
        }
        // The row status value comes from the statement, not from the value row.
        entry.setValue(rowStatusAttributeName, Integer32.valueOf(insertStmt.getRowStatusValue().intValue()));
        // InsertCB reports one inserted row to the SingleInsertCB chain when the write succeeds.
        entry.write(new InsertCB(cb));
    }

    /**
     * Runs the statements in sequence, starting each only after the previous one reports success;
     * an empty list makes next() throw NoSuchElementException.
     */
    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException {
        Iterator<DMLStmt> dmlIterator = dmlStmtList.iterator();
        MibStatement.DmlCB singleCB = new SingleDmlCB(dmlIterator, cb);
        executeDML(dmlIterator.next(), singleCB);
    }

    /**
     * Dispatches on the runtime type of the statement to the matching executor.
     */
    private void executeDML(DMLStmt dmlStmt, MibStatement.DmlCB cb) throws SQLException {
        if (dmlStmt instanceof UpdateStmt) {
            executeUpdate((UpdateStmt) dmlStmt, cb);
        } else if (dmlStmt instanceof InsertIntoStmt) {
            executeInsert((InsertIntoStmt) dmlStmt, cb);
        } else if (dmlStmt instanceof DeleteFromStmt) {
            executeDelete((DeleteFromStmt) dmlStmt, cb);
        }
    }

    /**
     * Builds two tables: writeTable holds the index columns and the assigned columns, and the read
     * table also holds the WHERE columns. For example, index idx with SET x=1 WHERE y=2 gives
     * writeTable {idx, x} and read table {idx, x, y}, so y is used for filtering but never
     * written.
     */
    private void executeUpdate(UpdateStmt updateStmt, MibStatement.DmlCB cb) throws SQLException {
        Set<String> attributeList = new HashSet<String>();
        MibAttribute attr = getMibAttribute(updateStmt.getTableName());
        // Index columns are added only when the name resolves to an ObjectType; augmented index
        // columns are added too when the table augments another.
        if (attr instanceof ObjectType) {
            ObjectType parent = (ObjectType) attr;
            attributeList.addAll(parent.getIndexList());
            if (parent.getAugments() != null) {
                attributeList.addAll(parent.getAugmentedIndexList());
            }
        }
        for (AbstractStmt.Value value : updateStmt.getValues()) {
            attributeList.add(value.getName());
        }
        // Created before the WHERE columns are merged in, which keeps filter-only columns out of
        // the write.
        MibTable writeTable = createTable(updateStmt.getTableName(), new ArrayList<String>(attributeList));
        for (ColumnName column : SQLUtils.getVariables(updateStmt.getWhere())) {
            attributeList.add(column.getColumnName());
        }
        MibTable table = createTable(updateStmt.getTableName(), new ArrayList<String>(attributeList));
        table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
        writeTable.setDataProvider(new SnmpDataProvider(channel, propInfo, writeTable));
        table.refresh(new UpdateCB(cb, table, updateStmt, writeTable));
    }

    private Collection<String> getNames(AbstractStmt.Value[] values) {
        List<String> names = new ArrayList<String>(values.length);
        for (AbstractStmt.Value value : values) {
            names.add(value.getName());
        }
        return names;
    }

    @Override
    public void close(AsyncCallback cb) {
        channel.close(cb);
    }

    /**
     * Adapts a table write result to SingleInsertCB, counting each successful write as one row.
     */
    private static class InsertCB implements TableAsyncCallback {

        private final SingleInsertCB cb;

        public InsertCB(SingleInsertCB cb) {
            this.cb = cb;
        }

        @Override
        public void onFailure(Exception caught) {
            cb.onFailure(caught);
        }

        @Override
        public void onSuccess() {
            LOGGER.finest("");
            cb.onOk(1);
        }
    }

    /**
     * Chains the remaining statements; the final result passed on is updateCount[0] of the last
     * statement, while earlier counts are only logged.
     */
    private class SingleDmlCB implements MibStatement.DmlCB {

        private final Iterator<DMLStmt> dmlIterator;
        private final MibStatement.DmlCB cb;

        public SingleDmlCB(Iterator<DMLStmt> dmlIterator, MibStatement.DmlCB cb) {
            this.dmlIterator = dmlIterator;
            this.cb = cb;
        }

        @Override
        public void onOk(Integer... updateCount) {
            LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
            if (dmlIterator.hasNext()) {
                try {
                    // Passing this keeps the chain going, and an exception thrown while starting
                    // the next statement goes to the outer callback.
                    executeDML(dmlIterator.next(), this);
                } catch (Exception ex) {
                    cb.onFailure(ex);
                }
            } else {
                cb.onOk(updateCount[0]);
            }
        }

        @Override
        public void onFailure(Exception e) {
            callOnFailure(e, cb);
        }
    }

    /**
     * Counts successful row writes across the chain; three value rows give three writes and end
     * with onOk(3).
     */
    private class SingleInsertCB implements MibStatement.DmlCB {

        private final MibStatement.DmlCB cb;
        private final InsertIntoStmt insertStmt;
        private final Iterator<HashMap<String, AbstractStmt.Value>> valueIt;
        private int inserted;

        public SingleInsertCB(InsertIntoStmt insertStmt, Iterator<HashMap<String, AbstractStmt.Value>> dmlIterator, MibStatement.DmlCB cb) {
            this.valueIt = dmlIterator;
            this.insertStmt = insertStmt;
            this.cb = cb;
        }

        @Override
        public void onOk(Integer... updateCount) {
            // The count grows by one per callback, whatever updateCount holds.
            inserted++;
            if (valueIt.hasNext()) {
                try {
                    executeSingleInsert(insertStmt, valueIt.next(), this);
                } catch (Exception ex) {
                    cb.onFailure(ex);
                }
            } else {
                cb.onOk(inserted);
            }
        }

        @Override
        public void onFailure(Exception e) {
            callOnFailure(e, cb);
        }
    }

    /**
     * After the refresh, keeps the rows that satisfy the WHERE clause and writes the assigned
     * values to them one row at a time through writeTable.
     */
    private static class UpdateCB implements TableAsyncCallback {

        private final MibStatement.DmlCB cb;
        private final MibTable table;
        private final UpdateStmt updateStmt;
        private final MibTable writeTable;

        public UpdateCB(MibStatement.DmlCB cb, MibTable table, UpdateStmt updateStmt, MibTable writeTable) {
            this.cb = cb;
            this.table = table;
            this.updateStmt = updateStmt;
            this.writeTable = writeTable;
        }

        @Override
        public void onFailure(Exception caught) {
            cb.onFailure(caught);
        }

        @Override
        public void onSuccess() {
            List<MibTableEntry> matchingEntries = new ArrayList<MibTableEntry>();
            for (MibTableEntry entry : table.getEntryList()) {
                try {
                    if (new Expression(entry).evaluateSearchCondition(updateStmt.getWhere())) {
                        matchingEntries.add(entry);
                    }
                } catch (SQLException ex) {
                    // An evaluation error is rethrown unchecked out of onSuccess instead of being
                    // passed to cb.
                    throw new RuntimeException(ex);
                }
            }
            Iterator<MibTableEntry> it = matchingEntries.iterator();
            TableAsyncCallback writeCB = new UpdateWriteCB(it);
            writeEntry(it, writeCB);
        }

        /**
         * Writes the next matched row and lets UpdateWriteCB call back here; once no rows remain
         * it reports onOk(1).
         */
        private void writeEntry(Iterator<MibTableEntry> it, TableAsyncCallback writeCB) throws AttributeNotDefinedException {
            if (it.hasNext()) {
                MibTableEntry entry = it.next();
                // The new entry takes the index of the matched row, so the write targets that same
                // row.
                MibTableEntry writeEntry = writeTable.createEntry(entry.getIndex());
                for (AbstractStmt.Value value : updateStmt.getValues()) {
                    try {
                        writeEntry.setValue(value.getName(), SQLUtils.convert2ASN1(value.getName(), value.getValue(), table));
                    } catch (NumberFormatException nf) {
                        // A number that fails to parse becomes an SQLDataException carrying the
                        // WRONG_DATA_TYPE vendor code; returning stops the chain, so no further
                        // rows are written.
                        cb.onFailure(new SQLDataException("", "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode()));
                        return;
                    } catch (SQLException ex) {
                        cb.onFailure(ex);
                        return;
                    }
                }
                writeEntry.write(writeCB);
            } else {
                cb.onOk(1);
            }
        }

        /**
         * Re-enters writeEntry after each write succeeds, so writes stay serialized and any
         * failure ends the chain.
         */
        private class UpdateWriteCB implements TableAsyncCallback {

            private final Iterator<MibTableEntry> it;

            public UpdateWriteCB(Iterator<MibTableEntry> it) {
                this.it = it;
            }

            @Override
            public void onFailure(Exception caught) {
                cb.onFailure(caught);
            }

            @Override
            public void onSuccess() {
                writeEntry(it, this);
            }
        }
    }

    /**
     * Acts only when log-write-on-commit is enabled. It writes the logged tables and the union of
     * their column names to a file named in propInfo. Without that setting it uses a temp file
     * when the channel is a CommandRequesterChannel, and otherwise writes nothing. Any error is
     * wrapped in an SQLException.
     */
    @Override
    @GwtIncompatible
    public void commit() throws SQLException {
        if (isLogWriteOnCommitEnabled()) {
            try {
                Object logFileName = propInfo.get(DATA_ON_COMMIT_FILENAME);
                File tempfile = null;
                if (logFileName != null) {
                    tempfile = new File(logFileName.toString());
                } else if (channel instanceof CommandRequesterChannel) {
                    // createTempFile adds a generated part between prefix and suffix, so host h
                    // gives a file like h-<generated>.cfg in the default temp directory.
                    tempfile = File.createTempFile(((CommandRequesterChannel) channel).getAddress().getHostString() + "-", ".cfg");
                }
                if (tempfile != null) {
                    List<MibTable> reducedTableList = new ArrayList<MibTable>();
                    Set<String> allAttributes = new HashSet<String>();
                    for (LogTableData t : logTableList) {
                        reducedTableList.add(t.table);
                        allAttributes.addAll(t.attributeList);
                    }
                    OCFConfig ocfConfig = new OCFConfig(reducedTableList);
                    MIBConfigWriter writer = new MIBConfigWriter(xmlHelper, ocfConfig, allAttributes);
                    // try-with-resources closes the stream even if writing fails.
                    try (FileOutputStream fos = new FileOutputStream(tempfile)) {
                        writer.write(fos);
                    }
                }
            } catch (Exception e) {
                throw new SQLException("Error on write log file", e);
            } finally {
                logTableList.clear();
            }
        }
    }

    /**
     * Continues the serialized refreshes. After the last one, it rebuilds a select per requested
     * table and stores its result set in the request map, then evaluates each original statement
     * against that map.
     */
    private class QueryCB implements TableAsyncCallback {

        private final MibStatement.SelectCB cb;
        private final Iterator<MibTable> it;
        private final List<MibTable> tableList;
        private final Map<Key, RequestData> requestMap;
        private final List<SelectStmt> selectStmtList;

        public QueryCB(MibStatement.SelectCB cb, Iterator<MibTable> it, List<MibTable> tableList, Map<Key, RequestData> requestMap, List<SelectStmt> selectStmtList) {
            this.cb = cb;
            this.it = it;
            this.tableList = tableList;
            this.requestMap = requestMap;
            this.selectStmtList = selectStmtList;
        }

        @Override
        public void onFailure(Exception caught) {
            callOnFailure(caught, cb);
        }

        @Override
        public void onSuccess() {
            if (it.hasNext()) {
                it.next().refresh(this);
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    for (MibTable table : tableList) {
                        LOGGER.fine("Table: " + table.getName());
                        LOGGER.fine(table.toString());
                    }
                }
                try {
                    for (Key key : requestMap.keySet()) {
                        ObjectName name = ((NamedKey) key).getObjectName();
                        MibTable table = getTable(tableList, name);
                        RequestData requestData = requestMap.get(key);
                        // For requested columns a and b of table T this yields "select a, b from "
                        // followed by T converted to an SQL identifier.
                        StringBuilder select = new StringBuilder("select ");
                        boolean first = true;
                        for (ObjectName on : requestData.attributeList) {
                            if(first)
                                first = false;
                            else
                                select.append(", ");
                            select.append(on.getName());
                        }
                        select.append(" from ");
                        select.append(SQLUtils.convertToSQLIdentifier(name.getFullyQualifiedName()));
                        // The processor parses the generated select only to get the base-table
                        // attributes that shape the result set built from the refreshed table.
                        requestData.resultSet = getResultSet(table, processor.computeSingle(select.toString(), SelectStmt.class).getAttributesForBaseTable());
                    }
                    List<NavigableResultSet> resultSets = new ArrayList<>();
                    for (SelectStmt selectStmt : selectStmtList) {
                        resultSets.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
                   }
                    cb.onOk(resultSets);
                } catch (SQLException ex) {
                    cb.onFailure(ex);
                }
            }
        }
    }

    /**
     * Filters the refreshed rows with the WHERE clause, then destroys the matches one at a time by
     * setting their row status to DESTROY and writing them.
     */
    private static class RefreshDeleteCB implements TableAsyncCallback {

        private final MibStatement.DmlCB cb;
        private final MibTable table;
        private final DeleteFromStmt deleteStmt;
        private final String rowStatusAttributeName;

        public RefreshDeleteCB(MibStatement.DmlCB cb, MibTable table, DeleteFromStmt deleteStmt, String rowStatusAttributeName) {
            this.cb = cb;
            this.table = table;
            this.deleteStmt = deleteStmt;
            this.rowStatusAttributeName = rowStatusAttributeName;
        }

        @Override
        public void onFailure(Exception caught) {
            cb.onFailure(caught);
        }

        @Override
        public void onSuccess() {
            List<MibTableEntry> matchingEntries = new ArrayList<MibTableEntry>();
            for (MibTableEntry entry : table.getEntryList()) {
                try {
                    if (new Expression(entry).evaluateSearchCondition(deleteStmt.getWhere())) {
                        matchingEntries.add(entry);
                    }
                } catch (SQLException ex) {
                    // An evaluation error is rethrown unchecked rather than passed to cb.
                    throw new RuntimeException(ex);
                }
            }
            Iterator<MibTableEntry> it = matchingEntries.iterator();
            TableAsyncCallback writeCB = new WriteDeleteCB(cb, it, rowStatusAttributeName);
            if (it.hasNext()) {
                MibTableEntry entry = it.next();
                // Only the first destroy write starts here; WriteDeleteCB writes each following
                // match after the previous write succeeds.
                entry.setValue(rowStatusAttributeName, Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue().intValue()));
                entry.write(writeCB);
            } else {
                cb.onOk(1);
            }
        }
    }

    /**
     * Carries the shared iterator forward, writing DESTROY to the next matched row after each
     * success and reporting onOk(1) once none remain.
     */
    private static class WriteDeleteCB implements TableAsyncCallback {

        private final MibStatement.DmlCB cb;
        private final Iterator<MibTableEntry> it;
        private final String rowStatusAttributeName;

        public WriteDeleteCB(MibStatement.DmlCB cb, Iterator<MibTableEntry> it, String rowStatusAttributeName) {
            this.cb = cb;
            this.it = it;
            this.rowStatusAttributeName = rowStatusAttributeName;
        }

        @Override
        public void onFailure(Exception caught) {
            cb.onFailure(caught);
        }

        @Override
        public void onSuccess() {
            if (it.hasNext()) {
                MibTableEntry entry = it.next();
                entry.setValue(rowStatusAttributeName, Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue().intValue()));
                entry.write(this);
            } else {
                cb.onOk(1);
            }
        }
    }
}
