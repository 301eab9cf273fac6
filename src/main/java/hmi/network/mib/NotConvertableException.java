package hmi.network.mib;

/**
 * A value cannot be converted between its text form and its ASN.1 form.
 */
public class NotConvertableException extends Exception {

    private final String value;

    public NotConvertableException() {
        // Message, cause and value are all null.
        this(null, null, null);
    }

    public NotConvertableException(String message) {
        this(message, null, null);
    }

    public NotConvertableException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public NotConvertableException(String message, String value) {
        this(message, null, value);
    }

    /**
     * @param value the text that could not be converted.
     */
    public NotConvertableException(String message, Throwable cause, String value) {
        super(message, cause);
        // Null unless given; getValue then returns null.
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
