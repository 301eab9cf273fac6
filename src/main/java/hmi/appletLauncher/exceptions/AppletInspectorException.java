package hmi.appletLauncher.exceptions;

import java.util.List;
import java.util.Map;

/**
 * Thrown when a device page cannot be interpreted; the message carries the page's response headers
 * for the log.
 */
public class AppletInspectorException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppletInspectorException(Exception cause, Map<String, List<String>> headerFields) {
        // The header map is included through its toString; a null map appears as "null".
        super("The device page cannot be interpreted: " + cause + " (response headers: " + headerFields + ")", cause);
    }
}
