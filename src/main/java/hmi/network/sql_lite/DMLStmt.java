package hmi.network.sql_lite;

/**
 * A statement that changes data: INSERT, UPDATE, DELETE, or CALL of a method.
 */
public interface DMLStmt extends Statement {
}
