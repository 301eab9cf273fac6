/*
 * Answers table metadata questions from a MIB attribute looked up by table name. Keys and row
 * status are read from that attribute only when it is an ObjectType.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class TableMetaDataMib implements TableMetaData {

  private final MibAttribute table;

  /**
   * With table null, containsRowStatus returns false and getKeys returns an empty list; the other
   * methods dereference table.
   */
  TableMetaDataMib() {
    table = null;
  }

  TableMetaDataMib(Mib mib, String tableName) {
    // A dotted SQL-style name is converted to an object name before the MIB lookup.
    if (tableName.contains(".")) {
      tableName = SQLUtils.convert2ObjectName(tableName);
    }
    this.table = mib.getMibAttribute(tableName);
  }

  @Override
  public boolean hasColumn(String columnName) {
    // Qualified column names are rejected because they are compared against plain leaf object
    // names.
    if (ColumnName.parse(columnName).isTableNameSet()) {
      throw new IllegalArgumentException("Invalid column name");
    }
    return Arrays.asList(table.getAllLeafObjects()).contains(columnName);
  }

  private ObjectType getTable() {
    return (ObjectType) table;
  }

  @Override
  public boolean containsRowStatus() {
    return table instanceof ObjectType ? getTable().containsRowStatus() : false;
  }

  @Override
  public String getFullyQualifiedName() {
    return table.getFullyQualifiedName();
  }

  @Override
  public String getSimpleName() {
    return table.getName();
  }

  @Override
  public List<String> getKeys() {
    if (table instanceof ObjectType) {
      String augmented = getTable().getAugments();
      // A table that augments another takes its index from the augmented index list instead of its
      // own.
      return augmented == null ? getTable().getIndexList() : getTable().getAugmentedIndexList();
    }
    return Collections.EMPTY_LIST;
  }

  @Override
  public int getColumnType(String columnName) {
    return SQLUtils.getSQLType(table.getChild(columnName).getSyntax());
  }

  @Override
  public String getAugment() {
    // Unlike getKeys, this casts unconditionally, so it throws ClassCastException when the
    // attribute is not an ObjectType.
    return getTable().getAugments();
  }

  @Override
  public boolean deleteSupported() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
