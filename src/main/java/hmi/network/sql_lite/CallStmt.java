package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * CALL statement: the parsed node and its text.
 */
public class CallStmt implements DMLStmt {

    private final SQLcall callNode;
    private final String statement;
    private final MetaData metaData;

    CallStmt(MetaData metaData, SQLcall callNode, String statement) {
        this.callNode = callNode;
        this.statement = statement;
        this.metaData = metaData;
    }

    /**
     * @return the called method's (escaped) name, e.g. "demo\_conf\_reset"
     */
    String getMethodName() throws SQLException {
        return metaData.resolveTableName(callNode).getFullyQualifiedName();
    }

    /**
     * @return the argument values in their order
     */
    List<Object> getArguments() throws SQLException {
        List<Object> arguments = new ArrayList<>();
        // Child 0 names the method (see getMethodName), so the arguments start at 1. A call
        // without arguments gives an empty list.
        for (int i = 1; i < callNode.jjtGetNumChildren(); i++) {
            // Every further child must be an SQLasn1Value; it is converted without a target type.
            arguments.add(metaData.checkAndConvert2SQLType((SQLasn1Value) callNode.jjtGetChild(i), null, null));
        }
        return arguments;
    }

    @Override
    public String toString() {
        return statement;
    }
}
