package hmi.dom.base;

/**
 * Thrown when a text is no well-formed XML document.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is the parser's SAXException or IOException.
     */
    public ParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
