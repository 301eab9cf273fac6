/*
 * Runs the SSH command-line client against a local SSH server. The first test logs in and then
 * runs the command and timeout checks it shares with the telnet client
 * (SyncTelnetTest.runsCommandsAndTimesOut). The second expects connect itself to throw an
 * IOException for a wrong password.
 */
package hmi.network.ssh;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.trilead.ssh2.ServerHostKeyVerifier;

import hmi.network.telnet.SyncTelnetTest;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import stubs.SshCliServer;

class SyncSSHTest
{
    /**
     * Accepts every host key, so the tests do not depend on which key the local server presents.
     */
    private static final ServerHostKeyVerifier ANY_KEY = (hostname, port, algorithm, key) -> true;

    @Test
    void logsInRunsCommandsAndReportsTimeout() throws Exception
    {
        try (SshCliServer server = new SshCliServer("admin", "secret")) {
            SyncSSH client = new SyncSSH();
            // as MibConnection.JavaNativeFactory.initCLIDataProviderSSH: connect, then let the prompt arrive
            client.connect("127.0.0.1", server.getPort(), "admin", "secret", ANY_KEY);
            Thread.sleep(500);
            SyncTelnetTest.runsCommandsAndTimesOut(client);
        }
    }

    @Test
    void reportsWrongPassword() throws Exception
    {
        try (SshCliServer server = new SshCliServer("admin", "secret")) {
            IOException ex = assertThrows(IOException.class,
                    () -> new SyncSSH().connect("127.0.0.1", server.getPort(), "admin", "wrong", ANY_KEY));
            // The message is also passed as the assertion text, so a failure shows what was
            // actually reported.
            assertTrue(ex.getMessage().contains("Password authentication failed"), ex.getMessage());
        }
    }
}
