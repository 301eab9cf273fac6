package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * An error object in a JSON-RPC reply; its code becomes the vendor code.
 */
public class SQLJsonRequestException extends SQLException {

    public SQLJsonRequestException(int code, String message) {
        // The SQLState stays null, and the JSON-RPC error code becomes the vendor code.
        super(message, null, code);
    }
}
