package hmi.network.telnet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A blocking command-line session: sends a line and reads the reply up to an expected text, usually the prompt.
 * SyncTelnet and SyncSSH supply the transport.
 */
public abstract class SyncCommandLine
{
    /**
     * Returned by {@link #read(long)} when only protocol bytes were consumed.
     */
    protected static final int NO_DATA = -2;

    protected InputStream in;
    protected OutputStream out;
    /**
     * The default is 10 s. SyncTelnet also uses it as the connect timeout.
     */
    protected long timeoutMillis = 10000;
    private final String lineEnd;

    protected SyncCommandLine(String lineEnd)
    {
        this.lineEnd = lineEnd;
    }

    /**
     * Sets how long {@link #execute(String, String)} waits for the expected text.
     */
    public void setTimeout(long timeout, TimeUnit unit)
    {
        timeoutMillis = unit.toMillis(timeout);
    }

    /**
     * Discards the output received so far (banner, earlier prompt), sends the line and reads until waitFor arrives.
     *
     * @return the text received before waitFor
     * @throws SocketTimeoutException if waitFor does not arrive within the timeout
     * @throws EOFException if the peer closes the connection before waitFor arrives
     */
    public synchronized String execute(String send, String waitFor) throws IOException
    {
        // Output already waiting (a banner or an earlier prompt) is read and dropped, so it cannot
        // match waitFor or end up in the reply.
        while (in.available() > 0) {
            read(timeoutMillis);
        }
        out.write((send + lineEnd).getBytes(StandardCharsets.UTF_8));
        out.flush();
        byte[] expected = waitFor.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // A single deadline covers the whole reply, not each byte. With 10000 ms and 4000 ms
        // spent, the next read may wait 6000 ms.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!endsWith(received, expected)) {
            long remaining = deadline - System.currentTimeMillis();
            int b;
            try {
                // This is thrown inside the try so that an expired deadline and a read timeout
                // produce the same message.
                if (remaining <= 0) {
                    throw new SocketTimeoutException();
                }
                b = read(remaining);
            } catch (SocketTimeoutException ex) {
                throw new SocketTimeoutException("'" + waitFor + "' not received within " + timeoutMillis + " ms");
            }
            if (b == -1) {
                throw new EOFException("Connection closed before '" + waitFor + "' was received: " + received.toString(StandardCharsets.UTF_8));
            }
            // NO_DATA (-2) means only negotiation bytes were consumed, so nothing is added.
            if (b >= 0) {
                received.write(b);
            }
        }
        // waitFor is cut off the end. With received "abc> " and waitFor "> ", the result is "abc".
        return new String(received.toByteArray(), 0, received.size() - expected.length, StandardCharsets.UTF_8);
    }

    private static boolean endsWith(ByteArrayOutputStream received, byte[] expected)
    {
        if (received.size() < expected.length) {
            return false;
        }
        byte[] data = received.toByteArray();
        for (int i = 0; i < expected.length; i++) {
            if (data[data.length - expected.length + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one byte of output from {@link #in}.
     *
     * @return the byte, -1 at the end of the stream, or {@link #NO_DATA}
     * @throws SocketTimeoutException if nothing arrives within timeoutMillis
     */
    protected abstract int read(long timeoutMillis) throws IOException;

    public abstract void close() throws IOException;
}
