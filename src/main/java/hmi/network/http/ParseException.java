package hmi.network.http;

import java.io.IOException;

/**
 * Thrown when received data is no valid HTTP message.
 */
public class ParseException extends IOException {
    private static final long serialVersionUID = 1L;

    public ParseException() {
        super("Cannot parse HTTP message");
    }
}
