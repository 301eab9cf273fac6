/*
 * Runs a NETCONF 1.0 exchange over a pair of byte streams. The constructor sends the client hello
 * and blocks until the server's hello ends with the ]]>]]> marker, so a constructed channel has
 * finished the handshake. Each later message goes out through write, which appends the marker;
 * sendAndReceive reads the reply up to the next marker and wraps it as an HttpTunnelMessage.
 * sendRequest is blocking despite its callback shape: the callback runs before it returns. The
 * closed flag and the transport are shared by close, sendAndReceive and the deferred
 * close(AsyncCallback).
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * A NETCONF 1.0 session (RFC 6241/6242) over TLS or an SSH "netconf" subsystem: after the hello
 * exchange each message's data (an rpc document) is sent ended by the ]]>]]> marker, and the reply
 * up to the next marker comes back as a 200 message carrying it.
 */
@GwtIncompatible
class NetconfClientChannel extends ClientChannel {

    private static final Logger LOGGER = Logger.getLogger("SQL.NETCONF");

    static final String END_OF_MESSAGE = "]]>]]>";

    /**
     * Advertises only the base:1.0 capability, so under RFC 6242 both sides keep the
     * end-of-message marker framing.
     */
    private static final String CLIENT_HELLO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<hello xmlns=\"urn:ietf:params:xml:ns:netconf:base:1.0\"><capabilities>"
            + "<capability>urn:ietf:params:netconf:base:1.0</capability></capabilities></hello>";

    private final InputStream in;
    private final OutputStream out;
    private final Closeable transport;
    /**
     * Null for streams given directly, which makes setReadTimeout do nothing for them.
     */
    private final Socket socket;
    private boolean closed = false;

    NetconfClientChannel(Socket socket) throws IOException {
        this(socket.getInputStream(), socket.getOutputStream(), socket, socket);
    }

    /**
     * @param transport closed with the channel (e.g. the SSH session and connection)
     */
    NetconfClientChannel(InputStream in, OutputStream out, Closeable transport) throws IOException {
        this(in, out, transport, null);
    }

    private NetconfClientChannel(InputStream in, OutputStream out, Closeable transport, Socket socket) throws IOException {
        this.in = in;
        this.out = out;
        this.transport = transport;
        this.socket = socket;
        // The handshake runs inside the constructor; the server's hello is only logged, not
        // checked.
        write(CLIENT_HELLO.getBytes(StandardCharsets.UTF_8));
        final String serverHello = new String(readMessage(), StandardCharsets.UTF_8);
        LOGGER.fine(() -> "Server hello: " + serverHello);
    }

    private void write(byte[] data) throws IOException {
        out.write(data);
        // The marker is pure ASCII, so these bytes match its UTF-8 form.
        out.write(END_OF_MESSAGE.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private byte[] readMessage() throws IOException {
        final byte[] marker = END_OF_MESSAGE.getBytes(StandardCharsets.US_ASCII);
        // Holds the last six bytes read, shifted left by one on each byte.
        final byte[] window = new byte[marker.length];
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Reads one byte at a time and stops at the first point where the last six bytes equal the
        // marker. For example, the input <ok/>]]>]]> stops after its 11th byte and returns the
        // first 5 bytes.
        while (message.size() < marker.length || !Arrays.equals(window, marker)) {
            int b = in.read();
            if (b == -1) {
                // A stream that ends mid-message raises EOFException, which sendAndReceive turns
                // into a RECEIVE TransferException.
                throw new EOFException("NETCONF session closed");
            }
            message.write(b);
            System.arraycopy(window, 1, window, 0, window.length - 1);
            window[window.length - 1] = (byte) b;
        }
        // Drops the trailing marker, so the caller gets only the message body.
        return Arrays.copyOf(message.toByteArray(), message.size() - marker.length);
    }

    @Override
    public void setReadTimeout(int millis) {
        if (socket != null) {
            try {
                // SO_TIMEOUT bounds each blocking in.read, so a silent server makes readMessage
                // throw SocketTimeoutException; a failure to set it is only logged.
                socket.setSoTimeout(millis);
            } catch (SocketException ex) {
                LOGGER.fine(ex.toString());
            }
        }
    }

    @Override
    public synchronized MibMessage sendAndReceive(MibMessage msg) throws TransferException {
        if (closed) {
            throw new TransferException(TransferException.Type.NOT_CONNECTED, null);
        }
        try {
            preRequest(msg);
            write(msg.getData());
            // The whole reply up to the marker becomes the returned message's data.
            return new HttpTunnelMessage(readMessage());
        } catch (IOException ex) {
            throw new TransferException(TransferException.Type.RECEIVE, ex);
        }
    }

    @Override
    public Request sendRequest(MibMessage msg, RequestCallback callback) {
        final Request request = new Request(msg);
        try {
            callback.onResponseReceived(request, new Response(sendAndReceive(msg)));
        } catch (TransferException ex) {
            // A socket timeout is reported as RequestTimeoutException; other failures, including
            // NOT_CONNECTED with its null cause, reach onError unchanged.
            callback.onError(request, ex.getCause() instanceof SocketTimeoutException ? new RequestTimeoutException((SocketTimeoutException) ex.getCause()) : ex);
        }
        return request;
    }

    @Override
    public synchronized void close() throws IOException {
        // The flag makes close idempotent; for the socket constructor the transport is the socket
        // itself.
        if (!closed) {
            closed = true;
            transport.close();
        }
    }

    @Override
    public void close(AsyncCallback callback) {
        // The close runs on the scheduler's deferred queue; the callback gets null on success or
        // the IOException on failure.
        Scheduler.get().scheduleDeferred(() -> {
            try {
                close();
                callback.onSuccess(null);
            } catch (IOException ex) {
                callback.onFailure(ex);
            }
        });
    }
}
