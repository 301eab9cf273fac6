package hmi.network.mib.table;

/**
 * A request that got no answer in time.
 */
public class RequestTimeoutException extends RequestException
{
    private static final long serialVersionUID = 1L;

    public RequestTimeoutException(Throwable cause)
    {
        // The status code stays 0: there was no answer.
        super("No answer in time", cause);
    }
}
