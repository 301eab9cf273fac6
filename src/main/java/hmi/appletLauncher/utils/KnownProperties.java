package hmi.appletLauncher.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A key set kept as a Java XML properties file. Only the key decides whether an entry is known,
 * and the value is descriptive.
 */
public class KnownProperties {
    public enum KnownStatus {
        KNOWN, UNKNOWN;
    }
    private final String path;
    private final Properties props = new Properties();

    /**
     * Creates a new instance
     * @param path
     */
    public KnownProperties(String path) {
        this.path = path;
        try (FileInputStream in = new FileInputStream(path)) {
            this.props.loadFromXML(in);
        } catch (IOException ex2) {
            // a missing or unreadable file leaves the properties empty
        }
    }

    /**
     * Saves the properties
     *
     * @throws IOException
     */
    public synchronized void save() throws IOException{
        // Rewrites the whole file from memory, so entries another instance wrote after this one
        // loaded are overwritten.
        try(FileOutputStream out = new FileOutputStream(this.path)){
            this.props.storeToXML(out, "", "UTF-8");
        }
    }

    /**
     * Checks is the property is known
     * @param property the property
     * @return teh known status
     */
    public KnownStatus isKnown(String property) {
        return this.props.containsKey(property) ? KnownStatus.KNOWN : KnownStatus.UNKNOWN;
    }

    /**
     * Adds the property
     * @param property
     * @param value
     */
    public void addProperty(String property, String value) {
        // A duplicate key replaces the earlier value.
        this.props.put(property, value);
    }
}
