/*
 * Numbers the statement-checking failures from 1 to 9. getCode gives the int set as an
 * SQLException's vendor code; for example, SourceChain uses COLUMN_CANNOT_BE_RESOLVED, which
 * yields 6, when no chained row has the column.
 */
package hmi.network.sql_lite;

/**
 * Vendor codes of the SQLExceptions raised while checking statements.
 */
public class VendorCodeError {

    public enum Error {
        INVALID_TABLE(1),
        TABLE_NOT_FOUND(2),
        ALIAS_MISSING(3),
        ORDER_BY_COLUMN_MISSING(4),
        AMBIGOUS_COLUMN(5),
        COLUMN_CANNOT_BE_RESOLVED(6),
        WRONG_DATA_TYPE(7),
        MISSING_INDEX_VARS(8),
        INVALID_CONDITIONAL_JOIN(9);

        private final int code;

        Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
