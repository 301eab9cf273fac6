package hmi.network.ssh;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import hmi.network.telnet.SyncCommandLine;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Blocking SSH client for a device's command line: password login, then an interactive shell on a dumb terminal.
 */
public class SyncSSH extends SyncCommandLine
{
    private Connection connection;
    private Session session;

    public SyncSSH()
    {
        super("\n");
    }

    /**
     * Logs in and starts the shell. The banner and the first prompt are discarded by the first execute.
     *
     * @throws IOException also when the server rejects the password
     */
    public void connect(String host, int port, String user, String password, ServerHostKeyVerifier verifier) throws IOException
    {
        connection = new Connection(host, port);
        try {
            // timeoutMillis serves as both the connect timeout and the key-exchange timeout.
            connection.connect(verifier, (int) timeoutMillis, (int) timeoutMillis);
            if (!connection.authenticateWithPassword(user, password)) {
                throw new IOException("Password authentication failed for user " + user);
            }
            session = connection.openSession();
            // The shell gets a terminal so that it prompts; a dumb one takes no cursor control
            // sequences.
            session.requestDumbPTY();
            session.startShell();
        } catch (IOException ex) {
            // The connection is closed before rethrowing, so a failed login leaves no socket open.
            connection.close();
            throw ex;
        }
        in = session.getStdout();
        // Both streams are set only once the shell runs; after a failed connect they keep their
        // previous values.
        out = session.getStdin();
    }

    @Override
    protected int read(long timeoutMillis) throws IOException
    {
        // The method waits only when nothing is buffered, so data already received is read without
        // blocking.
        if (in.available() == 0) {
            // Math.max(1, ...) is needed because trilead treats a timeout of 0 as waiting forever.
            // EOF and CLOSED also end the wait, so read then returns -1 rather than timing out.
            int condition = session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.EOF | ChannelCondition.CLOSED, Math.max(1, timeoutMillis));
            if ((condition & ChannelCondition.TIMEOUT) != 0) {
                throw new SocketTimeoutException();
            }
        }
        return in.read();
    }

    @Override
    public void close()
    {
        // Both checks let close run before connect and after a connect that failed.
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
    }
}
