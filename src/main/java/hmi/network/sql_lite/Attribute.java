/*
 * Describes one column as the SQL layer sees it: a column name with an optional table, plus
 * namespace, alias, Syntax, writable flag, default value and java.sql.Types code. Static factories
 * build it from a name, a table, an alias or a namespace, and an alias-only attribute has no
 * column name at all. When an alias is set, labels, identifiers and toString use it in place of
 * the name. The type defaults to Types.OTHER and can be set either by code or by a type word.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Objects;

class Attribute {

    private final ColumnName name;
    private String namespace;
    /**
     * The empty string means no alias, because isAliasSet tests for emptiness, so setting ""
     * clears the alias.
     */
    private String alias = "";
    private Syntax syntax;
    private boolean writeable = false;
    private ASN1Class defaultValue = null;
    private Integer type = Types.OTHER;

    private Attribute(String columnName, String tableName) throws SQLException {
        // ColumnName rejects a null or empty column name, and an empty table name, with
        // IllegalArgumentException.
        name = new ColumnName(columnName, tableName);
    }

    /**
     * Alias-only attribute: name stays null, so methods that go through name (other than equals
     * and hashCode) throw NullPointerException on it.
     */
    Attribute(String alias) throws SQLException {
        this.name = null;
        setAlias(alias);
    }

    static Attribute createWithName(ColumnName columnName) throws SQLException {

        return new Attribute(columnName.getColumnName(), columnName.getTableName());
    }

    static Attribute createWithName(String name) throws SQLException {
        return new Attribute(name, null);
    }

    static Attribute createFromAlias(String alias) throws SQLException {
        return new Attribute(alias);
    }

    static Attribute createWithTableName(String name, String tableName) throws SQLException {

        return new Attribute(name, tableName);
    }

    static Attribute createWithAlias(String name, String tableName, String alias) throws SQLException {
        // A null name yields an alias-only attribute, and tableName is then dropped.
        if (alias == null) {
            throw new IllegalArgumentException("alias is null");
        } else if (name == null) {
            return new Attribute(alias);
        }
        Attribute attr = new Attribute(name, tableName);
        attr.setAlias(alias);
        return attr;
    }

    static Attribute createWithNamespace(String name, String namespace, String tableName) throws SQLException {
        Attribute attr = new Attribute(name, tableName);
        attr.namespace = namespace;
        return attr;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Attribute) {
            Attribute compare = (Attribute) obj;
            boolean nameEqual = Objects.equals(this.name, compare.name);
            // Namespace takes part only when this attribute has one, and then the other's
            // namespace must equal it, so namespace "x" against none is unequal while none against
            // "x" passes this test. Aliases must both be unset or must be equal.
            boolean namespaceEqual = (isNamespaceSet() && this.namespace.equals(compare.namespace)) || !isNamespaceSet();
            boolean aliasEqual = (isAliasSet() && this.getAlias().equals(compare.getAlias())) || (!isAliasSet() && !compare.isAliasSet());
            return nameEqual && namespaceEqual && aliasEqual;
        }
        return false;
    }

    /**
     * Alias and namespace are left out of the hash, which stays consistent with equals because
     * equal attributes always have equal names (their namespaces may differ, see equals).
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.name);
        return hash;
    }


    boolean hasLabel(String columnLabel) throws SQLException {
        if (columnLabel == null || columnLabel.isEmpty()) {
            throw new SQLException("name is NULL or an empty string");
        }
        if (isAliasSet()) {
            return columnLabel.equals(getAlias());
        } else {
            // Without an alias either form matches: column "c" in table "t" answers to "c" and to
            // "t.c".
            return (name != null && (columnLabel.equals(name.getColumnName()) || columnLabel.equals(name.getName())));
        }
    }

    boolean hasAlias(String name) throws SQLException {
        if (name == null || name.isEmpty()) {
            throw new SQLException("name is NULL or an empty string");
        }
        return (isAliasSet() && name.equals(getAlias()));
    }

    /**
     * Uses the table-qualified name, e.g. "t.c", while getColumnLabel below gives just "c".
     */
    String getIdentifier() {
        return (isAliasSet()) ? getAlias() : getName();
    }

    String getColumnLabel() {
        return (isAliasSet()) ? getAlias() : getSimpleName();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isAliasSet()) {
            sb.append(getAlias());
        } else if (name != null) {
            sb.append(name.toString());
        }

        return sb.toString();
    }

    /**
     * True only when the table's identifier equals this column's table name exactly.
     */
    boolean isPartOfTable(TableName tableName) {
        return tableName.getIdentifier().equals(name.getTableName());
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    boolean isNamespaceSet() {
        return namespace != null;
    }

    String getTableName() {
        return name.getTableName();
    }

    void setTableName(String tableName) {
        this.name.setTableName(tableName);
    }

    String getNamespace() {
        return namespace;
    }

    ObjectName getFullyQualifiedName() {
        // Pairs the bare column name with the namespace, not with the table name.
        return new ObjectName(getColumnName(), namespace);
    }

    String getColumnName() {
        return name.getColumnName();
    }

    String getName() {
        return name.getName();
    }

    String getSimpleName() {
        return name.getColumnName();
    }

    boolean isTableNameSet() {
        return getTableName() != null;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public boolean isWritable() {
        return writeable;
    }

    ASN1Class getDefaultValue() {
        return defaultValue;
    }

    String getAlias() {
        return alias;
    }

    private boolean isAliasSet() {
        return !alias.isEmpty();
    }

    /**
     * Null is refused; "" is accepted and leaves the attribute with no alias.
     */
    final void setAlias(String alias) throws SQLException {
        if (alias == null) {
            throw new SQLException("alias is NULL");
        } else {
            this.alias = alias;
        }
    }

    void setSyntax(Syntax syntax) {
        this.syntax = syntax;
    }

    int getType() {
        return this.type;
    }

    /**
     * A null code keeps the current type; the method returns this so that calls can be chained.
     */
    Attribute setType(Integer sqlType) {
        if (sqlType != null) {
            this.type = sqlType;
        }
        return this;
    }

    void setDefaultValue(ASN1Class defaultValue) {
        this.defaultValue = defaultValue;
    }

    void setType(String type) throws SQLException {
        // Matching ignores case, so "INT" and "Int" both map to Types.INTEGER. Any word other than
        // int, text or json throws SQLFeatureNotSupportedException, and a null word throws
        // NullPointerException.
        switch (type.toLowerCase()) {
            case "int":
                this.setType(Types.INTEGER);
                break;
            case "text":
                this.setType(Types.VARCHAR);
                break;
            case "json":
                this.setType(Types.OTHER);
                break;
            default:
                throw new SQLFeatureNotSupportedException(type);
        }
    }

    void setWritable(boolean writable) {
        this.writeable = writable;
    }

}
