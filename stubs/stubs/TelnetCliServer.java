// Stand-in for a network device's telnet command line: on 127.0.0.1 with a free port, it offers the ECHO and
// SUPPRESS-GO-AHEAD options, asks "login:" and "Password:", and then runs CliShell after a "cli>" prompt.
// A wrong user name or password gets "Login incorrect" and the connection is closed.
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TelnetCliServer implements AutoCloseable
{
    private final ServerSocket serverSocket;
    private final String user;
    private final String password;

    public TelnetCliServer(String user, String password) throws IOException
    {
        this.user = user;
        this.password = password;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        DeviceHttpServer.serveConnections(serverSocket, "telnet-stub", this::serve);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(new byte[]
            {
                (byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3
            });
            CliShell.write(out, "login: ");
            String name = CliShell.readLine(in);
            CliShell.write(out, "Password: ");
            String pw = CliShell.readLine(in);
            if (!user.equals(name) || !password.equals(pw)) {
                CliShell.write(out, "\r\nLogin incorrect\r\n");
                return;
            }
            CliShell.run(in, out);
        } catch (IOException ex) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException
    {
        serverSocket.close();
    }

    /**
     * Arguments: [user [password]], default admin / private.
     */
    public static void main(String[] args) throws Exception
    {
        String u = args.length > 0 ? args[0] : "admin";
        String p = args.length > 1 ? args[1] : "private";
        TelnetCliServer server = new TelnetCliServer(u, p);
        System.out.println("Telnet CLI stand-in on 127.0.0.1:" + server.getPort() + " (user " + u + ", password " + p + ")");
        Thread.currentThread().join();
    }
}
