/*
 * Represents a parsed SQL UPDATE. Construction resolves the target table and loads metadata for
 * its namespace. It then walks the update node's children, turning each SET assignment into a
 * typed value and recording any WRITE ACTIVE column list, and finally checks the table. Values are
 * stored in the base statement, and the original statement text serves as toString and drives
 * equals and hashCode. The clone constructor copies the values and shares the node, metadata and
 * text, but not the write-active list.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class UpdateStmt extends AbstractStmt {

  private List<String> writeActiveList;

  private final SQLupdate updateNode;

  private final MetaData metaData;

  private final String statement;

  UpdateStmt(MetaData metaData, SQLupdate updateNode, String statement) throws SQLException {
    // The base statement is keyed by the resolved table name string.
    super(metaData.resolveTableName(updateNode).toString());
    this.updateNode = updateNode;
    this.metaData = metaData;
    this.statement = statement;
    initAndCheck();
  }

  //clone update
  public UpdateStmt(UpdateStmt stmtToClone) {
    super(stmtToClone.getFullyQualifiedTableName());
    for (Value value : stmtToClone.getValues()) {
      setValues(value);
    }
    metaData = stmtToClone.metaData;
    updateNode = stmtToClone.updateNode;
    statement = stmtToClone.statement;
  }

  private void initAndCheck() throws SQLException {
    // Metadata must be loaded before the loop, because value conversion consults it.
    metaData.load(getTableName().getNamespace());
    // Child 0 is skipped; only later children are inspected for SET and WRITE ACTIVE clauses.
    for (int i = 1; i < updateNode.jjtGetNumChildren(); i++) {
      if (updateNode.jjtGetChild(i) instanceof SQLsetValue) {
        set(evaluateSetValue(getTableName().getNamespace(), (SQLsetValue) updateNode.jjtGetChild(i)));
      }
      if (updateNode.jjtGetChild(i) instanceof SQLwrite_active) {
        writeActive(evaluateWriteActive((SQLwrite_active) updateNode.jjtGetChild(i)));
      }
    }
    // The table check runs only after all values and write-active columns are collected.
    metaData.checkTableAttribute(getTableName());
  }

  private AbstractStmt.Value evaluateSetValue(String namespace, SQLsetValue node) throws SQLException {
    ColumnName columnName = getColumnName(node);
    // Child 0 of a SET node is the column, child 1 the value, which is converted to that column's
    // SQL type.
    return new AbstractStmt.Value(
      columnName, metaData.checkAndConvert2SQLType((SQLasn1Value) node.jjtGetChild(1),
          namespace, columnName.getColumnName()));
  }

  private static ColumnName getColumnName(SQLsetValue node) throws SQLException {
    return SQLUtils.getColumnName((SQLcolumn_name) node.jjtGetChild(0));
  }

  private String[] evaluateWriteActive(SQLwrite_active node) throws SQLException {
    // Without a single column-list child this stays empty, which isWriteActiveAll reads as all
    // columns.
    String[] writeActiveColumns = new String[0];
    if (node.jjtGetNumChildren() == 1 && node.jjtGetChild(0) instanceof SQLcolumn_name_list) {
      SQLcolumn_name_list astColumnList = (SQLcolumn_name_list) node.jjtGetChild(0);
      int columnCount = astColumnList.jjtGetNumChildren();
      writeActiveColumns = new String[columnCount];
      for (int i = 0; i < astColumnList.jjtGetNumChildren(); i++) {
        SQLcolumn_name attribute = (SQLcolumn_name) astColumnList.jjtGetChild(i);
        writeActiveColumns[i] = SQLUtils.getColumnName(attribute).getColumnName();
      }
    }
    return writeActiveColumns;
  }

  @Override
  public boolean equals(Object anotherObject) {
    if (anotherObject instanceof UpdateStmt) {
      UpdateStmt anotherUpdate = (UpdateStmt) anotherObject;
      return (this.toString().equals(anotherUpdate.toString()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 37 * hash + Objects.hashCode(this.statement);
    return hash;
  }

  public UpdateStmt set(Value... value) {
    super.setValues(value);
    return this;
  }

  public final SQLsearch_condition getWhere() {
    return SQLUtils.getDirectChild(updateNode, SQLsearch_condition.class);
  }

  public void where(MibConnection connection, String expression) throws SQLException {
    SQLsearch_condition condition;
    try {
      condition = connection.getSQLProcessor().parseSearchCondition(expression);
      // The condition is appended as the last child of the shared update node, so clones see it as
      // well.
      updateNode.jjtAddChild(condition, updateNode.jjtGetNumChildren());
    } catch (Exception ex) {
      // Any parse or processor failure is wrapped in an SQLException.
      throw new SQLException(ex);
    }
  }

  public UpdateStmt writeActive(String... columnNames) {
    this.writeActiveList = Arrays.asList(columnNames);
    return this;
  }

  boolean isWriteActiveAll() {
    // A null list means no WRITE ACTIVE clause was given, while an empty list means all columns.
    return writeActiveList != null && writeActiveList.isEmpty();
  }

  List<String> getActiveList() {
    return writeActiveList == null ? Collections.EMPTY_LIST : writeActiveList;
  }

  public boolean isValueUpdated(String colName) {
    for (Value nameValue : getValues()) {
      if (nameValue.getName().equals(colName)) {
        return true;
      }
    }
    return false;
  }

  public boolean isValueUpdated(String colName, Object value) {
    for (Value nameValue : getValues()) {
      if (nameValue.getName().equals(colName) && nameValue.getValue().equals(value)) {
        return true;
      }
    }
    return false;
  }

  public boolean removeValue(String colName) {
    // Only the first value with a matching name is removed, and the method returns at once.
    for (Value nameValue : getValues()) {
      if (nameValue.getName().equals(colName)) {
        return removeValue(nameValue);
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return statement;
  }

}
