package hmi.common.utils.exceptionstuff;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for showing exceptions to a user.
 */
public class ExceptionUtilities
{
    private ExceptionUtilities()
    {
        // Not instantiable
    }

    /**
     * Returns the stack trace of an exception, with the traces of its causes, as text.
     * 
     * @param t the exception
     * @return the stack trace text
     */
    public static String getStackTraceBranchString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the "Caused by:" and suppressed sections.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
