package hmi.network.mib;

/**
 * A value lies outside the range, size or enumeration its syntax allows.
 */
public class ValueOutOfRangeException extends NotConvertableException {

    /**
     * Extends NotConvertableException, so catches of that type also take range failures.
     */
    public ValueOutOfRangeException(String message) {
        super(message);
    }
}
