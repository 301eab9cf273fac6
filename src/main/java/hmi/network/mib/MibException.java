package hmi.network.mib;

/**
 * A MIB module cannot be read, found or linked, or a value has no entry in an enumeration.
 */
public class MibException extends Exception {

    public MibException(String message) {
        super(message);
    }

    /**
     * The message is taken from the cause, as Exception(Throwable) does.
     */
    public MibException(Throwable cause) {
        super(cause);
    }
}
