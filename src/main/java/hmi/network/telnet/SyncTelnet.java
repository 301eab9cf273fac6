/*
 * Runs a blocking command-line session over a plain TCP socket and filters the telnet protocol out
 * of the bytes that SyncCommandLine.execute reads. connect must run first, because it sets the in
 * and out streams the base class reads and writes. read then passes data bytes through, answers
 * each WILL or DO with a refusal, and turns negotiation and subnegotiation into NO_DATA, so they
 * never reach the reply text.
 */
package hmi.network.telnet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Blocking telnet client for a device's command line. It refuses every telnet option the server offers and strips
 * the negotiation from the output.
 */
public class SyncTelnet extends SyncCommandLine
{
    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;

    private Socket socket;

    public SyncTelnet()
    {
        super("\r\n");
    }

    /**
     * @param host host name or address, optionally followed by ":port" (default 23)
     */
    public void connect(String host) throws IOException
    {
        int port = 23;
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && colon == host.indexOf(':')) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), (int) timeoutMillis);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    @Override
    protected int read(long timeoutMillis) throws IOException
    {
        // The timeout is clamped to at least 1 ms because a socket timeout of 0 would block
        // forever; once it passes, in.read() throws SocketTimeoutException.
        socket.setSoTimeout((int) Math.max(1, Math.min(timeoutMillis, Integer.MAX_VALUE)));
        int b = in.read();
        if (b != IAC) {
            return b;
        }
        int command = in.read();
        // WONT and DONT are consumed without a reply; only WILL and DO are answered.
        if (command == WILL || command == WONT || command == DO || command == DONT) {
            int option = in.read();
            if (option == -1) {
                return -1;
            }
            if (command == WILL || command == DO) {
                out.write(new byte[]
                {
                    (byte) IAC, (byte) (command == WILL ? DONT : WONT), (byte) option
                });
                out.flush();
            }
            return NO_DATA;
        }
        if (command == SB) {
            // previous starts at 0 so the first byte of the subnegotiation can never count as a
            // preceding IAC; the loop ends at the IAC SE pair or at the end of the stream.
            int previous = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (previous == IAC && c == SE) {
                    return NO_DATA;
                }
                previous = c;
            }
            return -1;
        }
        // IAC IAC is the data byte 255; other commands carry no data
        return command == IAC || command == -1 ? command : NO_DATA;
    }

    @Override
    public void close() throws IOException
    {
        // socket is null if connect was never called.
        if (socket != null) {
            socket.close();
        }
    }
}
