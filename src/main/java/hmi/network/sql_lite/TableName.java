/*
 * Holds a table's name, namespace and optional alias, with namespace underscores turned into
 * hyphens. The methods compare it in different ways. hasSQLName lets the alias replace the name,
 * while hasName accepts either one. equals compares the SQL identifier together with the alias
 * text, and compareTo orders by fully qualified object name.
 */
package hmi.network.sql_lite;

import hmi.network.mib.ObjectName;

import java.util.Objects;
import java.util.Optional;

public class TableName {

  private String namespace;

  private String name;

  private Optional<String> alias = Optional.empty();

  TableName() {
  }

  TableName(String prefix, String name) {
    setNamespace(prefix);
    this.name = name;
  }

  TableName(ObjectName name) {
    setNamespace(name.getNamespace());
    this.name = name.getName();
  }

  TableName(NIdentifier nidentifier) {
    setNamespace(nidentifier.getNamespace());
    this.name = nidentifier.getName();
  }

  private void setNamespace(String namespace) {
    // For example, "my_mib" is stored as "my-mib"; null stays null.
    this.namespace = namespace == null ? null : namespace.replaceAll("_", "-");
  }

  /**
   * Pairs a column with its value; the private constructor means only TableName code can create
   * one.
   */
  static class Value {
    ColumnName name;
    Object value;

    private Value(ColumnName columnName, Object value) {
      this.name = columnName;
      this.value = value;
    }

  }

  public boolean isAliasSet() {
    return alias.isPresent();
  }

  boolean hasSQLName(String identifier) {
    boolean hasName = false;
    if (identifier != null) {
      // Once an alias is set, only the alias matches here; the table name no longer does.
      if (isAliasSet()) {
        return getAlias().equals(identifier);
      }
      // A dotted identifier is compared with the whole fully qualified name in SQL form; otherwise
      // its namespace is stripped and only the plain name is compared.
      if (identifier.contains(".")) {
        hasName = identifier.equals(SQLUtils.convertToSQLIdentifier(getObjectName().getFullyQualifiedName()));
      } else {
        hasName = SQLUtils.getTableNameWithoutNamespace(identifier).equals(getObjectName().getName());
      }
    }
    return hasName;
  }

  boolean hasName(String identifier) {
    boolean hasName = false;
    if (identifier != null) {
      // Unlike hasSQLName, the plain name still matches when an alias is set.
      hasName = identifier.equals(name);
      if (!hasName && alias.isPresent()) {
        hasName = identifier.equals(alias.get());
      }
    }
    return hasName;
  }

  @Override
  public boolean equals(Object compare) {
    if (compare instanceof TableName) {
      TableName compareName = (TableName) compare;
      return compareName.toString().equals(this.toString());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Only the name is hashed; the namespace takes part in neither hashCode nor equals.
    int hash = 5;
    hash = 53 * hash + Objects.hashCode(this.name);
    return hash;
  }

  @Override
  public String toString() {
    // For example, a table with alias "t" prints as its SQL identifier followed by " as t".
    StringBuilder sb = new StringBuilder(SQLUtils.convertToSQLIdentifier(name));
    alias.ifPresent((t) -> {
      sb.append(" as ").append(t);
    });
    return sb.toString();
  }

  public String getAlias() {
    // Optional.get throws NoSuchElementException when no alias was set; check isAliasSet first.
    return alias.get();
  }

  public String getFullyQualifiedName() {
    return getObjectName().getFullyQualifiedName();
  }

  String getMethodName() {
    return getFullyQualifiedName();
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  ObjectName getObjectName() {
    // A missing name yields an ObjectName built from the empty string.
    if (name == null) {
      return new ObjectName("");
    }
    return new ObjectName(name, namespace);
  }

  public String getIdentifier() {
    return alias.isPresent() ? alias.get() : name;
  }

  public void setAlias(String alias) {
    this.alias = Optional.of(alias);
  }

  int compareTo(TableName other) {
    return getMethodName().compareTo(other.getMethodName());
  }

}
