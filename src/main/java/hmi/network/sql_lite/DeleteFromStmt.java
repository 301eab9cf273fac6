/*
 * Wraps a parsed DELETE node together with its statement text. The constructor loads metadata for
 * the table's namespace and then has MetaData check the delete, so construction fails for a
 * statement that MetaData rejects. toString and hashCode use the text.
 */
package hmi.network.sql_lite;

import hmi.network.mib.ObjectName;

import java.sql.SQLException;
import java.util.Objects;

public class DeleteFromStmt implements DMLStmt {

    private final SQLdelete deleteNode;
    private final MetaData metaData;
    private final String statement;

    DeleteFromStmt(MetaData metaData, SQLdelete deleteNode, String statement) throws SQLException {
        this.deleteNode = deleteNode;
        this.metaData = metaData;
        this.statement = statement;
        initAndCheck();
    }

    private void initAndCheck() throws SQLException {
        metaData.load(getTableName().getNamespace());
        metaData.checkDelete(getTableName());

    }

    String getFullyQualifiedTableName() throws SQLException {
        return getTableName().getFullyQualifiedName();
    }

    /**
     * Resolved through MetaData on every call; nothing is cached.
     */
    ObjectName getTableName() throws SQLException {
        return metaData.resolveTableName(deleteNode);
    }

    public SQLsearch_condition getWhere() {
        return SQLUtils.getDirectChild(deleteNode, SQLsearch_condition.class);
    }

    @Override
    public String toString() {
        return statement;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.statement);
        return hash;
    }
}
