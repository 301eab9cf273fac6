package hmi.network.mib.table;

/**
 * A request that failed at the device, with the HTTP status code of the answer (0 when there was none).
 */
public class RequestException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;

    /**
     * A failure with an HTTP answer; getHttpStatusCode returns this status.
     */
    public RequestException(int httpStatusCode)
    {
        super("Request failed with HTTP status " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    protected RequestException(String message, Throwable cause)
    {
        super(message, cause);
        // 0 marks a failure without an HTTP answer.
        this.httpStatusCode = 0;
    }

    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }
}
