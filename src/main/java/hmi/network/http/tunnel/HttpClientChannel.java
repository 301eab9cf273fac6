package hmi.network.http.tunnel;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP/1.1 to a device over one kept-alive socket (plain or TLS). Requests go out one at a time: each is prepared by
 * the session handler, written, and answered before the next one. Answers other than 200 are failures.
 */
public class HttpClientChannel extends ClientChannel
{
    private static final Logger LOGGER = Logger.getLogger("MibTable.channel.http");

    private static final int CONNECT_TIMEOUT_MSEC = 5000;

    private Socket socket;
    private SocketAddress remoteAddress;
    private InputStream in;
    private OutputStream out;
    private SSLSocketFactory socketFactory;
    private boolean autoReconnect;
    private int readTimeout;
    private volatile boolean closed;

    public HttpClientChannel()
    {
    }

    /**
     * @param socket a connected socket; for TLS the handshake is done
     */
    public void setSocket(Socket socket) throws IOException
    {
        this.socket = socket;
        this.remoteAddress = socket.getRemoteSocketAddress();
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /**
     * The factory for the sockets of a reconnect; without one they are plain sockets.
     */
    public void setSocketFactory(SSLSocketFactory socketFactory)
    {
        this.socketFactory = socketFactory;
    }

    /**
     * With autoReconnect, a request whose connection has been closed by the device is sent again on a new one.
     */
    public void setAutoReconnect(boolean autoReconnect)
    {
        this.autoReconnect = autoReconnect;
    }

    @Override
    public void setReadTimeout(int millis)
    {
        readTimeout = millis;
        try {
            socket.setSoTimeout(millis);
        } catch (SocketException ex) {
            LOGGER.log(Level.WARNING, "Cannot set the read timeout", ex);
        }
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return remoteAddress;
    }

    public OutputStream getOuptputStream()
    {
        return out;
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public void write(byte[] data) throws IOException
    {
        out.write(data);
        out.flush();
    }

    public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    public void setSoTimeout(int millis) throws SocketException
    {
        socket.setSoTimeout(millis);
    }

    /**
     * @return the next message from the device, null when none could be read
     */
    public HttpMessage receive()
    {
        try {
            return read();
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Nothing received", ex);
            return null;
        }
    }

    public void closeSocket() throws IOException
    {
        socket.close();
    }

    private HttpMessage read() throws IOException
    {
        try {
            return new HttpMessage(in);
        } catch (IllegalArgumentException ex) { // a status code HttpMessage does not know
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void reconnect() throws IOException
    {
        LOGGER.fine("Reconnect");
        try {
            closeSocket();
        } catch (IOException ex) {
            // the old connection is gone anyway
        }
        Socket s = socketFactory != null ? socketFactory.createSocket() : new Socket();
        s.connect(remoteAddress, CONNECT_TIMEOUT_MSEC);
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).startHandshake();
        }
        s.setSoTimeout(readTimeout);
        setSocket(s);
    }

    /**
     * Sends a request and reads its answer: once more on a new connection when the old one turns out closed
     * (autoReconnect), and once more after a new login when the session has expired (autoRelogin).
     */
    private synchronized HttpTunnelMessage exchange(MibMessage mibMsg) throws IOException
    {
        HttpMessage msg = (HttpMessage) mibMsg;
        if (!msg.existsParameter(HttpMessage.PARAM_HOST)) {
            msg.setRequestPropertyHost((InetSocketAddress) remoteAddress);
        }
        preRequest(mibMsg);
        byte[] data = msg.getCompleteMsg();
        HttpMessage reply;
        try {
            write(data);
            reply = read();
        } catch (SocketTimeoutException ex) {
            throw ex;
        } catch (IOException ex) {
            if (!autoReconnect) {
                throw ex;
            }
            reconnect();
            write(data);
            reply = read();
        }
        if (reply.getStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED && autoRelogin && sessionHandler != null
                && msg.getRequestURI().startsWith(reloginURI)) {
            try {
                sessionHandler.login();
            } catch (LoginException ex) {
                LOGGER.log(Level.FINE, "Relogin failed", ex);
                return new HttpTunnelMessage(reply);
            }
            preRequest(mibMsg);
            write(msg.getCompleteMsg());
            reply = read();
        }
        return new HttpTunnelMessage(reply);
    }

    @Override
    public MibMessage sendAndReceive(MibMessage msg) throws TransferException
    {
        if (closed) {
            throw new TransferException(TransferException.Type.NOT_CONNECTED, null);
        }
        HttpTunnelMessage reply;
        try {
            reply = exchange(msg);
        } catch (IOException ex) {
            throw new TransferException(TransferException.Type.RECEIVE, ex);
        }
        if (reply.getStatusCode() != HttpMessage.StatusCode.ST_SUCCESS_OK) {
            throw new TransferException(reply.getStatusCode().intValue());
        }
        return reply;
    }

    /**
     * Sends the request on the calling thread and calls the callback before returning.
     */
    @Override
    public Request sendRequest(MibMessage msg, RequestCallback callback)
    {
        Request request = new Request(msg);
        if (closed) {
            callback.onError(request, new IllegalStateException("Channel is closed"));
            return request;
        }
        HttpTunnelMessage reply;
        try {
            reply = exchange(msg);
        } catch (SocketTimeoutException ex) {
            callback.onError(request, new RequestTimeoutException(ex));
            return request;
        } catch (IOException ex) {
            callback.onError(request, ex);
            return request;
        }
        if (reply.getStatusCode() != HttpMessage.StatusCode.ST_SUCCESS_OK) {
            callback.onError(request, new RequestException(reply.getStatusCode().intValue()));
        } else {
            callback.onResponseReceived(request, new Response(reply));
        }
        return request;
    }

    /**
     * Logs out (if there is a session handler) and closes the connection.
     */
    @Override
    public void close() throws IOException, SessionHandler.LogoutException
    {
        if (closed) {
            return;
        }
        try {
            if (sessionHandler != null) {
                sessionHandler.close();
            }
        } finally {
            closed = true;
            closeSocket();
        }
    }

    @Override
    public void close(final AsyncCallback callback)
    {
        if (closed || sessionHandler == null) {
            closed = true;
            closeQuietly();
            Scheduler.get().scheduleDeferred(() -> callback.onSuccess(null));
            return;
        }
        sessionHandler.close(new AsyncCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                closed = true;
                closeQuietly();
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(Object result)
            {
                closed = true;
                closeQuietly();
                callback.onSuccess(result);
            }
        });
    }

    private void closeQuietly()
    {
        try {
            closeSocket();
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Close failed", ex);
        }
    }
}
