package hmi.appletLauncher.exceptions;

/**
 * Thrown when an applet is refused: it is unsigned, or its signer is not accepted.
 */
public class UnauthorizedAppletException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public UnauthorizedAppletException(String message) {
        super(message);
    }
}
