package hmi.network.http.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The certificate fingerprints the user accepted per host and port, kept in a text file with one
 * line "host:port fingerprint" per host.
 */
public class KnownHosts {
    public enum HostKey {
        IS_OK, HAS_CHANGED, IS_UNKNOWN
    }

    private final Path file;
    /**
     * Insertion order is kept, so save writes hosts in the order they were read and appends new
     * ones at the end. Replacing a fingerprint keeps that host's place.
     */
    private final Map<String, String> hosts = new LinkedHashMap<>();

    /**
     * Reads the file; a missing file gives an empty list.
     * 
     * @param fileName the file
     */
    public KnownHosts(String fileName) {
        this.file = Paths.get(fileName);
        if (Files.isReadable(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines that do not have exactly two whitespace-separated fields are ignored,
                    // such as blank lines or lines with extra fields. If a host:port appears
                    // twice, the later line wins.
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 2) {
                        hosts.put(parts[0], parts[1]);
                    }
                }
            } catch (IOException ex) {
                // an unreadable file leaves the list empty
            }
        }
    }

    private static String key(String host, int port) {
        // Host "alpha" and port 443 give the key "alpha:443". The same host on another port is a
        // separate entry.
        return host + ":" + port;
    }

    /**
     * @return IS_OK for the known fingerprint, HAS_CHANGED for another one, IS_UNKNOWN if the host
     *         and port have none
     */
    public synchronized HostKey isKnown(String host, int port, String hexFingerprint) {
        String known = hosts.get(key(host, port));
        if (known == null) {
            return HostKey.IS_UNKNOWN;
        }
        // Hex fingerprints match whatever their letter case, so "AB01" is OK against a stored
        // "ab01".
        return known.equalsIgnoreCase(hexFingerprint) ? HostKey.IS_OK : HostKey.HAS_CHANGED;
    }

    /**
     * Keeps the fingerprint for the host and port, in place of any earlier one.
     */
    public synchronized void addCertToKnownHosts(String host, int port, String hexFingerprint) {
        hosts.put(key(host, port), hexFingerprint);
    }

    public synchronized void save() throws IOException {
        // Rewrites the whole file from the map. Any lines skipped while reading are not written
        // back.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
            for (Map.Entry<String, String> e : hosts.entrySet()) {
                out.println(e.getKey() + " " + e.getValue());
            }
        }
    }
}
