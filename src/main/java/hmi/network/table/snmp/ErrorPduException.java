package hmi.network.table.snmp;

import hmi.network.mib.table.MibTable;

import java.util.Collections;
import java.util.List;

/**
 * The agent answered with an error-status: the code and the variable at the error-index.
 */
public class ErrorPduException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorVariableName;

    /**
     * @param errorVariableName the name of the variable the error-index points to, or null
     */
    public ErrorPduException(int errorCode, String errorVariableName)
    {
        // The message reads e.g. "noSuchName: ifAlias", or "error 42" when MibTable names no tag
        // for the status and no variable is known.
        super(name(errorCode) + (errorVariableName == null ? "" : ": " + errorVariableName));
        this.errorCode = errorCode;
        this.errorVariableName = errorVariableName;
    }

    private static String name(int errorCode)
    {
        MibTable.SnmpErrorTag tag = MibTable.SnmpErrorTag.getById(errorCode);
        // When getById finds no tag, the number is used instead.
        return tag == null ? "error " + errorCode : tag.getName();
    }

    /**
     * @return the error-status
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorVariableName()
    {
        return errorVariableName;
    }

    /**
     * @return the MIB variable an agent may name to explain the error; standard SNMP has none, so null
     */
    public String getExtendedErrorMibVariableName()
    {
        return null;
    }

    /**
     * @return the parameters of the extended error; empty without one
     */
    public List<String> getParameterList()
    {
        return Collections.emptyList();
    }
}
