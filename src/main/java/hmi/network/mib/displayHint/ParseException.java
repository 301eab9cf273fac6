package hmi.network.mib.displayHint;

/**
 * A DISPLAY-HINT, or a value written in the form of a hint, cannot be parsed.
 */
public class ParseException extends Exception {

    /**
     * Checked, so every caller must handle a hint or value that cannot be parsed.
     */
    public ParseException(String message) {
        super(message);
    }
}
