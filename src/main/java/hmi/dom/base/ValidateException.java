package hmi.dom.base;

/**
 * Thrown when an XML document does not have the form it must have.
 */
public class ValidateException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Without a cause, e.g. when the schema resource is missing.
     */
    public ValidateException(String message)
    {
        super(message);
    }

    /**
     * Carries the exception of the schema or validator as its cause.
     */
    public ValidateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
