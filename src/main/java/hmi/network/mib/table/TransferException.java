package hmi.network.mib.table;

/**
 * Thrown by ClientChannel.sendAndReceive: the type says what failed, httpStatusCode holds the status of an
 * HTTP_ERROR answer.
 */
public class TransferException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        /** the device answered with a status other than 200 */
        HTTP_ERROR,
        /** the channel is closed */
        NOT_CONNECTED,
        /** no answer: the connection failed or the read timed out */
        RECEIVE
    }

    public final Type type;
    public final int httpStatusCode;

    /**
     * Only HTTP_ERROR carries a status; the other types hold 0.
     */
    public TransferException(int httpStatusCode)
    {
        super("HTTP status " + httpStatusCode);
        this.type = Type.HTTP_ERROR;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * For NOT_CONNECTED and RECEIVE; HTTP_ERROR always comes from the status constructor.
     */
    public TransferException(Type type, Throwable cause)
    {
        super(type.toString(), cause);
        this.type = type;
        this.httpStatusCode = 0;
    }
}
