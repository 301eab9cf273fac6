/*
 * Describes a table's columns, keys, row-status column, augmentation and delete support for the
 * SQL layer.
 */
package hmi.network.sql_lite;

import java.util.List;

public interface TableMetaData {

  boolean hasColumn(String name);

  boolean containsRowStatus();

  String getFullyQualifiedName();

  String getSimpleName();

  List<String> getKeys();

  int getColumnType(String columnName);

  String getAugment();

  boolean deleteSupported();

}
