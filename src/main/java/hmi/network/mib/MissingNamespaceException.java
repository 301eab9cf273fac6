package hmi.network.mib;

/**
 * A name was to be resolved in a namespace (MIB module) that is not given or not loaded.
 */
public class MissingNamespaceException extends RuntimeException {

    /**
     * Unchecked, so name lookups can throw it without declaring it.
     */
    public MissingNamespaceException(String message) {
        super(message);
    }
}
