/*
 * Checks that KnownHosts saves a certificate fingerprint for a host and port to a file and that a
 * new instance reading the file classifies lookups. The same fingerprint is known, a different
 * fingerprint for the same host and port has changed, and a different port is unknown.
 */
package hmi.network.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hmi.network.http.utils.KnownHosts.HostKey;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnownHostsTest
{
    @Test
    void tellsKnownChangedAndUnknownAcrossSaves(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("hosts").toString();
        KnownHosts hosts = new KnownHosts(file);
        assertEquals(HostKey.IS_UNKNOWN, hosts.isKnown("10.0.0.1", 443, "AA:BB"));
        hosts.addCertToKnownHosts("10.0.0.1", 443, "AA:BB");
        hosts.save();
        KnownHosts read = new KnownHosts(file);
        assertEquals(HostKey.IS_OK, read.isKnown("10.0.0.1", 443, "AA:BB"));
        assertEquals(HostKey.HAS_CHANGED, read.isKnown("10.0.0.1", 443, "AA:CC"));
        // The port is part of the key, so the same host and fingerprint on 8443 count as unknown.
        assertEquals(HostKey.IS_UNKNOWN, read.isKnown("10.0.0.1", 8443, "AA:BB"));
    }
}
