package hmi.network.sql_lite;

/**
 * A statement that changes data: INSERT, UPDATE or DELETE.
 */
public interface DMLStmt extends Statement {
}
