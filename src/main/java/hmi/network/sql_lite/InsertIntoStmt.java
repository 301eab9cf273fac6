/*
 * Turns a parsed INSERT node into rows of checked column values. The constructor resolves the
 * table name through MetaData for the superclass. initAndCheck then loads the namespace's
 * metadata, converts every value against its column, picks the row status and has MetaData check
 * the insert before it stores the rows. An inactive marker in the statement gives CREATE_AND_WAIT
 * instead of CREATE_AND_GO, and equality and hash use the statement text.
 */
package hmi.network.sql_lite;

import hmi.network.mib.constants.SNMPv2_TC;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class InsertIntoStmt extends AbstractStmt {

    /**
     * Starts as CREATE_AND_GO; initAndCheck sets it again from the statement.
     */
    private SNMPv2_TC.RowStatus rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_GO;
    private final MetaData metaData;
    private final SQLinsert insertNode;
    private final String statement;

    InsertIntoStmt(MetaData metaData, SQLinsert insertNode, String statement) throws SQLException {
        super(metaData.resolveTableName(insertNode).toString());
        this.metaData = metaData;
        this.insertNode = insertNode;
        this.statement = statement;
        initAndCheck();
    }

    private void initAndCheck() throws SQLException {
        // Runs before any value is converted or the insert is checked.
        metaData.load(getTableName().getNamespace());
        SQLinactive inactive = SQLUtils.getDirectChild(insertNode, SQLinactive.class);
        SQLinsert_column_list insertColumnList = SQLUtils.getDirectChild(insertNode, SQLinsert_column_list.class);
        SQLcolumn_name_list astColumnList = SQLUtils.getDirectChild(insertColumnList, SQLcolumn_name_list.class);
        List<SQLvalueList> astValueListList = SQLUtils.getList(insertNode, SQLvalueList.class);

        List<String> columnList = new ArrayList<>();
        List<HashMap<String, AbstractStmt.Value>> values = new ArrayList<>();

        for (SQLvalueList astValueList : astValueListList) {
            // Each VALUES list gets one LinkedHashMap that keeps the column order. Keys are bare
            // column names, so a column named twice keeps its later value.
            HashMap<String, AbstractStmt.Value> valueMap = new LinkedHashMap<>();
            values.add(valueMap);
            // Values are matched to columns by position, so each values list must hold one value
            // per column.
            if (astValueList.jjtGetNumChildren() != astColumnList.jjtGetNumChildren()) {
                throw new SQLSyntaxErrorException("The values list does not match the column list, Statement: " + statement);
            }
            for (int i = 0; i < astColumnList.jjtGetNumChildren(); i++) {
                SQLcolumn_name attribute = (SQLcolumn_name) astColumnList.jjtGetChild(i);
                ColumnName columnName = SQLUtils.getColumnName(attribute);
                // Each column is added once per VALUES list, so two rows of three columns give
                // checkInsert six names.
                columnList.add(columnName.getColumnName());
                valueMap.put(columnName.getColumnName(), new AbstractStmt.Value(
                        columnName, metaData.checkAndConvert2SQLType(
                                (SQLasn1Value) astValueList.jjtGetChild(i), this.getTableName().getNamespace(), columnName.getColumnName())));
            }
        }
        if (inactive == null) {
            active();
        } else {
            inactive();
        }
        // Runs after all values are converted, so a value error is thrown before the insert check.
        metaData.checkInsert(getFullyQualifiedTableName(), columnList);
        // Replaces the value list as a whole, with one map per row.
        setValueList(values);
    }

    void active() {
        rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_GO;
    }

    void inactive() {
        rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_WAIT;
    }

    Integer getRowStatusValue() {
        return rowStatus.getValue();
    }

    @Override
    public String toString() {
        return statement;
    }

    @Override
    public boolean equals(Object anotherObject) {
        if (anotherObject instanceof InsertIntoStmt) {
            InsertIntoStmt anotherInsert = (InsertIntoStmt) anotherObject;
            return this.toString().equals(anotherInsert.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.statement);
        return hash;
    }
}
