package hmi.network.mib.table;

import hmi.network.http.HttpMessage;

/**
 * A login that failed; the type says why.
 */
public class LoginException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        SEND,
        RECEIVE,
        SOCKET_CONFIGURE_ERROR,
        UNSUPPORTED_ENCODING,
        RESPONSE_PARSE_ERROR,
        LOGIN_RESPONSE_VALIDATE_ERROR,
        /** the credentials are right, but the password must be changed first */
        PW_CHANGE_REQUESTED,
        AUTHORIZATION_FAILED,
        /** the device answered with an unexpected HTTP status */
        HTTP_ERROR
    }

    private final Type type;

    public LoginException(Type type)
    {
        super(type.toString());
        this.type = type;
    }

    public LoginException(Type type, Throwable cause)
    {
        super(type.toString(), cause);
        this.type = type;
    }

    /**
     * Private: only buildHttpException uses it, to put the status in the message while the type
     * stays HTTP_ERROR.
     */
    private LoginException(Type type, String message)
    {
        super(message);
        this.type = type;
    }

    /**
     * @return AUTHORIZATION_FAILED for 401, else HTTP_ERROR naming the status
     */
    public static LoginException buildHttpException(HttpMessage.StatusCode statusCode)
    {
        // 401 has its own type, so callers can tell wrong credentials from other HTTP failures.
        if (statusCode == HttpMessage.StatusCode.CT_UNAUTHORIZED) {
            return new LoginException(Type.AUTHORIZATION_FAILED);
        }
        // For example, status 503 gives the message "HTTP_ERROR: 503".
        return new LoginException(Type.HTTP_ERROR, Type.HTTP_ERROR + ": " + statusCode.intValue());
    }

    public Type getType()
    {
        return type;
    }
}
