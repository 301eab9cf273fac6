package hmi.network.sql_lite;

/**
 * A parsed SQL statement: SELECT, a DML statement, CREATE VIEW or CALL.
 */
public interface Statement {
}
