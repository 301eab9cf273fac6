/*
 * Tests the telnet command-line client against a local telnet server, and provides
 * runsCommandsAndTimesOut, which SyncSSHTest also calls for the checks both clients share. Login
 * is driven by execute calls that send a line and wait for the next prompt: "Password:" after the
 * user name, ">" after the password. A wrong password ends the connection, which execute reports
 * as an EOFException.
 */
package hmi.network.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.TelnetCliServer;

public class SyncTelnetTest
{
    /**
     * What the telnet and the SSH command line share (SyncCommandLine.execute against CliShell): the text up to the
     * prompt, and a timeout when the prompt does not come in time; closes the client.
     */
    public static void runsCommandsAndTimesOut(SyncCommandLine client) throws Exception
    {
        // With a 500 ms limit, "sleep 20" answers in time, while "sleep 3000" does not and throws
        // SocketTimeoutException.
        client.setTimeout(500, TimeUnit.MILLISECONDS);
        // The returned text stops before the '>' it waited for, so the prompt's leading "cli"
        // stays at its end.
        assertEquals("hello world\r\ncli", client.execute("echo hello world", ">"));
        assertEquals("slept 20 ms\r\ncli", client.execute("sleep 20", ">"));
        assertThrows(SocketTimeoutException.class, () -> client.execute("sleep 3000", ">"));
        client.close();
    }

    @Test
    void logsInRunsCommandsAndReportsTimeout() throws Exception
    {
        try (TelnetCliServer server = new TelnetCliServer("admin", "secret")) {
            SyncTelnet client = new SyncTelnet();
            // the login steps of MibConnection.JavaNativeFactory.initCLIDataProvider
            client.connect("127.0.0.1:" + server.getPort());
            client.execute("admin", "Password:");
            client.execute("secret", ">");
            runsCommandsAndTimesOut(client);
        }
    }

    @Test
    void reportsWrongPassword() throws Exception
    {
        try (TelnetCliServer server = new TelnetCliServer("admin", "secret")) {
            SyncTelnet client = new SyncTelnet();
            client.connect("127.0.0.1:" + server.getPort());
            client.execute("admin", "Password:");
            // After the wrong password the server closes the connection, so execute hits end of
            // stream before ">" appears.
            EOFException ex = assertThrows(EOFException.class, () -> client.execute("wrong", ">"));
            assertTrue(ex.getMessage().contains("Login incorrect"), ex.getMessage());
            client.close();
        }
    }
}
