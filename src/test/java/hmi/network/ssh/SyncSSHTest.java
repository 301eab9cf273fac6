package hmi.network.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.SshCliServer;

class SyncSSHTest
{
    private static final ServerHostKeyVerifier ANY_KEY = (hostname, port, algorithm, key) -> true;

    @Test
    void logsInRunsCommandsAndReportsTimeout() throws Exception
    {
        try (SshCliServer server = new SshCliServer("admin", "secret")) {
            SyncSSH client = new SyncSSH();
            // as MibConnection.JavaNativeFactory.initCLIDataProviderSSH: connect, then let the prompt arrive
            client.connect("127.0.0.1", server.getPort(), "admin", "secret", ANY_KEY);
            Thread.sleep(500);
            client.setTimeout(500, TimeUnit.MILLISECONDS);
            assertEquals("hello world\r\ncli", client.execute("echo hello world", ">"));
            assertEquals("slept 20 ms\r\ncli", client.execute("sleep 20", ">"));
            assertThrows(SocketTimeoutException.class, () -> client.execute("sleep 3000", ">"));
            client.close();
        }
    }

    @Test
    void reportsWrongPassword() throws Exception
    {
        try (SshCliServer server = new SshCliServer("admin", "secret")) {
            IOException ex = assertThrows(IOException.class,
                    () -> new SyncSSH().connect("127.0.0.1", server.getPort(), "admin", "wrong", ANY_KEY));
            assertTrue(ex.getMessage().contains("Password authentication failed"), ex.getMessage());
        }
    }
}
