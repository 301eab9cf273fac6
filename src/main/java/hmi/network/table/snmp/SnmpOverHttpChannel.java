package hmi.network.table.snmp;

import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.TransferException;
import hmi.network.snmp.MultiChannelHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.TransportStateReference;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.transport.AbstractTransportMapping;

/**
 * SNMPv3 (authNoPriv, MD5) through an HTTP channel that has logged in (SnmpOverHttpClientAuthenticator): each SNMP
 * message is the body of a POST to {@link #SNMP_URI} with the content type {@link #CONTENT_TYPE}, and the answer's
 * body is the agent's SNMP message.
 */
public class SnmpOverHttpChannel extends SnmpChannel
{
    public static final String SNMP_URI = "/base/snmp";
    public static final String CONTENT_TYPE = "application/x-snmp";

    private static final int TIMEOUT_MSEC = 5000;
    private static final int RETRIES = 1;

    private final ClientChannel httpChannel;
    private final TcpAddress targetAddress;
    private final Snmp snmp;
    /**
     * A single thread sends the requests in the order the Snmp session hands them over, so each
     * answer belongs to the request sent before it. As a daemon thread it does not keep the JVM
     * running.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SNMP over HTTP");
        t.setDaemon(true);
        return t;
    });
    private String username;

    /**
     * @param httpChannel the HTTP channel to the device, with its SNMP-over-HTTP session handler
     */
    public SnmpOverHttpChannel(ClientChannel httpChannel) throws IOException
    {
        super(TIMEOUT_MSEC, RETRIES);
        this.httpChannel = httpChannel;
        // Only an HttpClientChannel exposes its remote address. Any other channel gets loopback
        // port 0. The address only labels the session, because the messages always go through
        // httpChannel and never to this address.
        SocketAddress remote = httpChannel instanceof HttpClientChannel ? ((HttpClientChannel) httpChannel).getRemoteSocketAddress() : null;
        targetAddress = remote instanceof InetSocketAddress
                ? new TcpAddress(((InetSocketAddress) remote).getAddress(), ((InetSocketAddress) remote).getPort())
                : new TcpAddress(InetAddress.getLoopbackAddress(), 0);
        snmp = new Snmp(new MessageDispatcherImpl(), new HttpTransportMapping());
        MultiChannelHandler.addModels(snmp);
        // This calls listen() on HttpTransportMapping. Until then the mapping reports that it is
        // not listening.
        snmp.listen();
    }

    /**
     * The USM user the messages are sent as.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * The MD5 authentication password of the user set before.
     */
    public void setAuthenticationPassword(byte[] password)
    {
        // The user is built from the username set before, so setUsername must be called first. No
        // privacy protocol is given, so the messages are authenticated but not encrypted.
        snmp.getUSM().addUser(new UsmUser(new OctetString(username), AuthMD5.ID, new OctetString(password), null, null));
    }

    @Override
    protected Snmp getSnmp()
    {
        return snmp;
    }

    @Override
    protected Address getTargetAddress()
    {
        return targetAddress;
    }

    /**
     * Logs out of the HTTP channel.
     */
    @Override
    public void close() throws Exception
    {
        // The first close closes the SNMP side first and then logs out of the HTTP channel. Later
        // calls do nothing.
        if (!isClosed()) {
            super.close();
            httpChannel.close();
        }
    }

    @Override
    protected void closeTransport() throws IOException
    {
        // Requests already queued are still sent, but no new ones are accepted.
        sender.shutdown();
        snmp.close();
    }

    /**
     * Carries the messages of the Snmp session through the HTTP channel, one after the other.
     */
    private class HttpTransportMapping extends AbstractTransportMapping<TcpAddress>
    {
        private volatile boolean listening;

        @Override
        public Class<? extends Address> getSupportedAddressClass()
        {
            return TcpAddress.class;
        }

        @Override
        public TcpAddress getListenAddress()
        {
            return targetAddress;
        }

        @Override
        public void sendMessage(final TcpAddress address, final byte[] message, TransportStateReference tmStateReference, long timeoutMillis,
                int maxRetries)
        {
            // Returns at once; the POST and its answer run on the sender thread. timeoutMillis and
            // maxRetries are not used here, because the Snmp session does the waiting and sending
            // again.
            sender.execute(() -> {
                HttpTunnelMessage request = new HttpTunnelMessage(SNMP_URI, message);
                request.setRequestProperty(HttpMessage.PARAM_CONTENT_TYPE, CONTENT_TYPE);
                try {
                    byte[] answer = httpChannel.sendAndReceive(request).getData();
                    // The answer is reported as coming from the address the request was sent to.
                    fireProcessMessage(address, ByteBuffer.wrap(answer),
                            new TransportStateReference(this, address, null, SecurityLevel.undefined, SecurityLevel.undefined, false, null));
                } catch (TransferException | IOException ex) {
                    // no answer: the Snmp session sends again or reports the timeout
                    LOGGER.log(Level.FINE, "SNMP over HTTP failed", ex);
                }
            });
        }

        @Override
        public void listen()
        {
            // There is no socket to open; the flag only reports the state back to the Snmp
            // session.
            listening = true;
        }

        @Override
        public boolean isListening()
        {
            return listening;
        }

        @Override
        public void close()
        {
            listening = false;
        }
    }
}
