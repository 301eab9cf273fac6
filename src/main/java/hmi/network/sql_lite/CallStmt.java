package hmi.network.sql_lite;

/**
 * CALL statement: the parsed node and its text.
 */
public class CallStmt implements Statement {

    private final SQLcall callNode;
    private final String statement;

    CallStmt(MetaData metaData, SQLcall callNode, String statement) {
        this.callNode = callNode;
        this.statement = statement;
    }

    @Override
    public String toString() {
        return statement;
    }
}
