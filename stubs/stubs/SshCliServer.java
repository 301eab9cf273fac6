// Stand-in for a network device's SSH command line (Apache MINA sshd): on 127.0.0.1 with a free port, password
// login, and a shell running CliShell after a "cli>" prompt. Only the algorithms trilead-ssh2 build222 speaks are
// offered: diffie-hellman-group14-sha1 / group1-sha1 key exchange, an ssh-rsa host key made at start, hmac-sha1.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshCliServer implements AutoCloseable
{
    private final SshServer sshd;

    public SshCliServer(String user, String password) throws IOException
    {
        sshd = server(user, password);
        sshd.setShellFactory(channel -> new StreamCommand("ssh-stub-shell", CliShell::run));
        sshd.start();
    }

    /**
     * An sshd on 127.0.0.1 with a free port, password login for one account and only the algorithms trilead-ssh2
     * build222 speaks; not started yet.
     */
    static SshServer server(String user, String password)
    {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKey);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
        sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        return sshd;
    }

    public int getPort()
    {
        return sshd.getPort();
    }

    @Override
    public void close() throws IOException
    {
        sshd.stop(true);
    }

    /**
     * A command (shell or subsystem) that runs a session over the channel's streams on a daemon thread; the channel
     * exits when the session ends.
     */
    static class StreamCommand implements Command
    {
        /** a session over a channel's streams */
        interface Session
        {
            void run(InputStream in, OutputStream out) throws IOException;
        }

        private final String threadName;
        private final Session session;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        StreamCommand(String threadName, Session session)
        {
            this.threadName = threadName;
            this.session = session;
        }

        @Override
        public void setInputStream(InputStream in)
        {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err)
        {
        }

        @Override
        public void setExitCallback(ExitCallback exit)
        {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env)
        {
            Thread t = new Thread(() -> {
                try {
                    session.run(in, out);
                } catch (IOException ex) {
                    // the client went away
                }
                // The exit status is 0 even when the session ended with an IOException.
                exit.onExit(0);
            }, threadName);
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void destroy(ChannelSession channel)
        {
        }
    }

    /**
     * Arguments: [user [password]], default admin / private.
     */
    public static void main(String[] args) throws Exception
    {
        String u = args.length > 0 ? args[0] : "admin";
        String p = args.length > 1 ? args[1] : "private";
        SshCliServer server = new SshCliServer(u, p);
        System.out.println("SSH CLI stand-in on 127.0.0.1:" + server.getPort() + " (user " + u + ", password " + p + ")");
        Thread.currentThread().join();
    }
}
