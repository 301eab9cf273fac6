package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A device error with an extended error: besides the error text it names the variable that was
 * refused, the variable that describes the error in detail and that description's parameters.
 */
public class SQLExtendedErrorException extends SQLException {

    private SQLExtendedErrorException(String message) {
        super(message);
    }

    /**
     * @param metaData the connection's meta data
     * @param variableName the refused variable
     * @param extendedErrorName the name (or path) of the extended error
     * @param errorText the error text, e.g. the SNMP error status name
     * @param parameters the extended error's parameters
     * @return e.g. "wrongValue (ifAlias): hm2ExtErr [1, 2]"
     */
    static SQLException create(MetaData metaData, String variableName, String extendedErrorName, String errorText, String[] parameters) {
        // A null error text starts the message empty, so it may begin with " (" or ": ".
        StringBuilder sb = new StringBuilder(errorText == null ? "" : errorText);
        if (variableName != null) {
            sb.append(" (").append(variableName).append(")");
        }
        // StringBuilder appends a null extendedErrorName as "null".
        sb.append(": ").append(extendedErrorName);
        // The parameter list is left out when it is null or empty, e.g. "wrongValue (ifAlias):
        // hm2ExtErr".
        if (parameters != null && parameters.length > 0) {
            sb.append(" ").append(Arrays.toString(parameters));
        }
        return new SQLExtendedErrorException(sb.toString());
    }
}
