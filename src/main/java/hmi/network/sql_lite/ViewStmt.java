package hmi.network.sql_lite;

/**
 * CREATE VIEW statement. The root node holds the view name as value and the SELECT as child 0.
 */
public class ViewStmt implements Statement {

    private final SQLcreateView root;

    ViewStmt(SQLcreateView root) {
        this.root = root;
    }

    /**
     * This returns the node itself, not a copy.
     */
    SQLcreateView getRoot() {
        return root;
    }
}
