/*
 * Builds SQL-style connections to network devices from a jdbc URL, then runs queries through a
 * data provider and an SQL transformer. getConnection parses the URL and copies its query
 * properties into the property map. It takes the segment after "jdbc" and hands off to an init
 * helper for telnet, ssh, ocf, snmp, mops, http/https or json-rpc; each helper gets channels,
 * session handlers and providers from a ChannelFactory and wraps the provider in a MibConnection.
 * The blocking overloads return the connection or throw SQLException, while the callback overloads
 * report through an AsyncCallback, mostly deferred through Scheduler. A finished connection gives
 * every statement the same provider and transformer, keeps client info and a session key that
 * authentication events can overwrite, and tells registered listeners how an asynchronous close
 * ended.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;
import com.trilead.ssh2.ServerHostKeyVerifier;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.base.utils.DatabaseURL;
import hmi.network.http.HttpMessage;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.BLNameMapper;
import hmi.network.mib.Mib;
import hmi.network.mib.MibDefLoader;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.MibUtils.DataResource;
import hmi.network.mib.NameMapper;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.ClientChannel.SessionHandler;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.ssh.SyncSSH;
import hmi.network.table.snmp.CommandRequesterChannel;
import hmi.network.table.snmp.NativeSnmpClientAuthenticator;
import hmi.network.table.snmp.SnmpOverHttpChannel;
import hmi.network.telnet.SyncTelnet;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsType;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Exposed to JavaScript as sql.Connection through jsinterop. One instance owns a single
 * SQLDataProvider and the SQLTransformer built for it, and both are shared by every statement the
 * connection creates.
 */
@JsType(namespace = "sql", name = "Connection")
public class MibConnection
{

    /**
     * Starts empty for each connection and is passed to the SQLTransformer constructor together
     * with the metadata and the provider's XmlDocHelper.
     */
    Map<String, SQLselect> viewMap = new HashMap<>();
    /**
     * Key looked up in authentication result maps and login responses to refresh sessionKey.
     */
    public static final String PROP_SESSION_KEY = "session-key";
    /**
     * Fixed at construction; statements, commit and both close paths all go through this provider.
     */
    private final SQLDataProvider provider;
    /**
     * Filled with the whole login result map after a MOPS-type login, and with a "methods" entry
     * for json-rpc connections; getClientInfo() hands out this same object.
     */
    private final Properties clientInfo = new Properties();
    /**
     * These three defaults are in seconds and are multiplied by 1000 where used, so the connect
     * default becomes 60000, login 60000 and logout 5000.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SEC = 60;
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 60;
    private static final int DEFAULT_LOGOUT_TIMEOUT_SEC = 5;
    /**
     * Kept as Object because it is taken straight from result maps; getSessionKey casts it to
     * String.
     */
    private Object sessionKey;
    private final SQLTransformer sqlTransformer;
    /**
     * Notified only from close(AsyncCallback), after the caller's callback has run; a direct
     * synchronous provider close does not reach them.
     */
    private final List<ConnectionListener> listeners = new ArrayList<>();

    /**
     * Providers other than SQLJsonRpcDataProvider must also be SQLDataProviderAdapter, or the cast
     * throws ClassCastException; they receive a new MibMetaData built from mib and dataResource. A
     * json-rpc provider already holds metadata built from its spec, which is why json-rpc callers
     * can pass a null mib. The transformer is created last and installed into the provider.
     */
    public MibConnection(SQLDataProvider provider, Mib mib, DataResource dataResource)
    {
        this.provider = provider;
        MetaData metaData;
        // Picks where the metadata comes from: a fresh MibMetaData, or the metadata the json-rpc
        // provider already parsed.
        if (!(provider instanceof SQLJsonRpcDataProvider)) {
            metaData = new MibMetaData(mib, dataResource);
            ((SQLDataProviderAdapter) this.provider).setMetaData(metaData);
        } else {
            metaData = ((SQLJsonRpcDataProvider) provider).metaData;
        }
        // Several init paths call setTransformer again with this same instance after metadata or
        // login steps; it is installed here so the provider is never left without one.
        sqlTransformer = new SQLTransformer(metaData, viewMap, provider.getXmlDocHelper());
        provider.setTransformer(sqlTransformer);
    }
    /**
     * Property key whose value must be a List of MibTable; initOcf reads it with an unchecked
     * cast.
     */
    public static final String PROP_TABLES = "ocf.tables";

    /**
     * Returns null when the name is absent, following Properties.getProperty.
     */
    public String getClientInfo(String name)
    {
        return clientInfo.getProperty(name);
    }

    /**
     * Given a separate JavaScript name because two exported methods cannot both be called
     * getClientInfo in JavaScript.
     */
    @JsMethod(name = "getClientInfoProperties")
    public Properties getClientInfo()
    {
        return clientInfo;
    }

    /**
     * In the asynchronous close path this turns true before the provider reports its outcome, so
     * it stays true even when the close fails.
     */
    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Probes the connection by building a new statement and setting the timeout as its query
     * timeout; the result and any exception come from MibStatement.isValid.
     */
    @GwtIncompatible
    public boolean isValid(int timeout) throws SQLException
    {
        MibStatement stmt = createStatement();
        stmt.setQueryTimeout(timeout);
        return stmt.isValid();

    }

    /**
     * Commit semantics belong entirely to the provider; the connection keeps no transaction state
     * of its own.
     */
    public void commit() throws SQLException
    {
        provider.commit();
    }

    /**
     * Base factory for platform-specific channel code. Every channel, session-handler and provider
     * method here throws, either SQLFeatureNotSupportedException or UnsupportedOperationException,
     * so a subclass overrides only what its platform supports. loadJsonRpcData returns null, the
     * blocking loadMetaData does nothing, and the callback loadMetaData defers a success without
     * loading anything.
     */
    public abstract static class ChannelFactory
    {

        public ClientChannel createNetconfTLSChannel(String host, int port, Map<String, Object> propInfo) throws Exception
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public ClientChannel createChannel(String host, int port, boolean secure, Map<String, Object> propInfo) throws Exception
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public ClientChannel createUDPChannel(String host, int port) throws Exception
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SessionHandler createSNMPoverHTTPSessionHandler(ClientChannel channel, AuthenticationScheme authenticationScheme) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SessionHandler createMOPSSessionHandler(Object authFormat, ClientChannel channel, AuthenticationScheme authenticationScheme, String appName, Map<String, String> properties) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SessionHandler createNativeSnmpSessionHandler(ClientChannel ch) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SessionHandler createBasicAuthenticationHandler(ClientChannel channel, AuthenticationScheme authenticationScheme) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }

        /**
         * The blocking initJsonRpc passes this value straight to setJsonSpecProvider, so with this
         * base version the provider receives null.
         */
        public String loadJsonRpcData(String protocol, final String host, ClientChannel channel) throws SQLException
        {
            return null;
        }

        public void loadMetaData(String protocol, final String host, ClientChannel channel, Mib finalMib) throws SQLException
        {
        }

        /**
         * Reports success through the scheduler so that the async initMops moves on to login even
         * though no MIB definitions were fetched.
         */
        public void loadMetaData(String protocol, final String host, ClientChannel channel, Mib finalMib, AsyncCallback<Void> asyncCallback)
        {
            Scheduler.get().scheduleDeferred(new OnSuccessRunnable<Void>(asyncCallback, null));
        }

        public SQLDataProvider initCLIDataProvider(String host, String userName, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SQLDataProvider initCLIDataProviderSSH(String host, String userName, Integer port, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            throw new SQLFeatureNotSupportedException("");
        }

        public SQLDataProvider initNETCONFDataProviderSSH(String host, String userName, Integer port, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public SQLDataProvider initSNMPDataProvider(ClientChannel ch, Map propInfo, XmlDocHelper xmlDocHelper) throws IOException
        {
            throw new UnsupportedOperationException("Not supported");
        }
    }
    /**
     * SQLSTATE values attached to the exceptions thrown here; in the SQL standard, class 08 covers
     * connection exceptions, 28 invalid authorization specification and 22 data exceptions.
     */
    public static final String STATE_08001 = "08001"; // Failed to connect
    public static final String STATE_08M10 = "08M10"; // Communication failure
    public static final String STATE_08M12 = "08M12"; // SSL security issue
    public static final String STATE_08M13 = "08M13";
    public static final String STATE_08M14 = "08M14"; // Parse error
    public static final String STATE_08M15 = "08M15"; // HTTP temporary redirect
    public static final String STATE_08M16 = "08M16"; // HTTP 404 not found
    public static final String STATE_28000 = "28000"; // General authorization error
    static final String STATE_28M01 = "28M01";
    static final String STATE_28M02 = "28M02";
    static final String STATE_28M03 = "28M03";
    static final String STATE_22001 = "22001"; // String or binary data would be truncated
    static final String STATE_22002 = "22002"; // Used to indicate a null value was retrieved into a Java primitive type variable

    /**
     * Throws SQLNonTransientConnectionException with state 08M12 unless the flag is true. The SSH
     * CLI path and the NETCONF TLS path call it before connecting, so both fail unless
     * DISABLE_SECURITY=true reaches the property map, either from the URL or set directly by the
     * caller.
     */
    @GwtIncompatible
    static void checkSecurity(boolean disableSecurity) throws SQLException
    {
        if (!disableSecurity) {
            throw new SQLNonTransientConnectionException("Connected via secure protocol requires URL query parameter: 'DISABLE_SECURITY=true' or certificate parameter (currently not implemented)", STATE_08M12);
        }
    }

    /**
     * Factory for a full JVM. It opens plain and TLS sockets, telnet and SSH sessions and UDP SNMP
     * channels, and builds the matching providers and session handlers.
     */
    @GwtIncompatible
    public static class JavaNativeFactory extends ChannelFactory
    {

        /**
         * Null after the no-argument constructor; createUDPChannel then creates one lazily, and
         * every later UDP channel from this factory reuses it.
         */
        private MultiChannelHandler handler;
        /**
         * Passed unchanged to each CommandRequesterChannel; the no-argument constructor uses a
         * timeout of 2000 and 3 retries.
         */
        private final int timeout;
        private final int retries;

        public JavaNativeFactory(int timeout, int retries, MultiChannelHandler handler)
        {
            this.timeout = timeout;
            this.retries = retries;
            this.handler = handler;
        }

        /**
         * Leaves handler null so the first UDP channel request creates it.
         */
        public JavaNativeFactory()
        {
            this.timeout = 2000;
            this.retries = 3;
        }

        /**
         * Connects to host, which initTelnet has already turned into "host:port" when a port was
         * given. It sends the user name and then the password, each with a prompt text as the
         * second argument of execute, then sets the command timeout from CLI.commandTimeout in
         * seconds, default 10. A non-numeric timeout throws NumberFormatException, which
         * initTelnet reports as state 08001.
         */
        @Override
        public SQLDataProvider initCLIDataProvider(String host, String userName, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            SyncTelnet client = new SyncTelnet();
            client.connect(host);
            client.execute(userName, "Password:");
            // new String uses the platform default charset to turn the password bytes back into
            // text.
            client.execute(new String(password), ">");
            client.setTimeout(Long.parseLong(propInfo.getOrDefault("CLI.commandTimeout", "10").toString()), TimeUnit.SECONDS);
            return new SQLCLIDataProvider(xmlDocHelper, client);
        }

        /**
         * Uses port 22 when the URL gives none. The security check runs before connect, so a
         * missing DISABLE_SECURITY flag fails without any network traffic.
         */
        @Override
        public SQLDataProvider initCLIDataProviderSSH(String host, String userName, Integer portNo, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            SyncSSH client = new SyncSSH();
            checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
            ServerHostKeyVerifier keyVerifier = (String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) -> true;
            client.connect(host, portNo == null ? 22 : portNo, userName, new String(password), keyVerifier);
            Thread.sleep(500);
            return new SQLCLIDataProvider(xmlDocHelper, client);
        }

        @Override
        public SQLDataProvider initNETCONFDataProviderSSH(String host, String userName, Integer portNo, byte[] password, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) throws Exception
        {
            // Hands all connection details to the provider, which opens the NETCONF session
            // itself.
            return new SQLNetconfDataProviderSSH(xmlDocHelper, host, portNo, userName, password, propInfo);
        }

        @Override
        public SQLDataProvider initSNMPDataProvider(ClientChannel ch, Map propInfo, XmlDocHelper xmlDocHelper) throws IOException
        {
            return new SQLSnmpDataProvider(ch, propInfo, xmlDocHelper);
        }

        /**
         * UDP channels take host and port as given; initSnmp has already replaced a missing port
         * with 161.
         */
        @Override
        public ClientChannel createUDPChannel(String host, int port) throws Exception
        {
            if (handler == null) {
                handler = new MultiChannelHandler(1, -1);
            }
            return new CommandRequesterChannel(new InetSocketAddress(host, port), timeout, retries, handler);
        }

        /**
         * Requires DISABLE_SECURITY, then opens a TLS socket with the configured connect timeout
         * and completes the handshake before wrapping it in a NetconfClientChannel, so TLS errors
         * surface here.
         */
        @Override
        public ClientChannel createNetconfTLSChannel(String host, int port, Map<String, Object> propInfo) throws Exception
        {
            checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]
            {
                new TrustAllManager()
            }, null);
            SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket();
            // getConnectTimeoutSec returns seconds times 1000, the millisecond unit Socket.connect
            // expects; the default 60 gives 60000.
            s.connect(new InetSocketAddress(host, port), getConnectTimeoutSec(propInfo));
            s.startHandshake();
            return new NetconfClientChannel(s);
        }

        /**
         * For secure channels the trust source is chosen in this order: DISABLE_SECURITY, then a
         * TrustManager object under trustManager, then the JVM default factory when no trustStore
         * is given, and finally a key store loaded from the trustStore file. Plain sockets are
         * used when secure is false. The socket is connected and, for TLS, handshaken before it is
         * handed to the HttpClientChannel.
         */
        @Override
        public ClientChannel createChannel(String host, int port, boolean secure, Map<String, Object> propInfo) throws Exception
        {
            HttpClientChannel channel = new HttpClientChannel();
            Socket s;
            if (secure) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                SSLSocketFactory factory;
                if (getDisableSecurityConfiguration(propInfo)) {
                    sslContext.init(null, new TrustManager[]
                    {
                        new TrustAllManager()
                    }, null);
                    factory = sslContext.getSocketFactory();
                } else if (propInfo.get(MibConnection.PROP_TRUST_MANAGER) != null) {
                    TrustManager trustManager = (TrustManager) propInfo.get(MibConnection.PROP_TRUST_MANAGER);
                    sslContext.init(null, new TrustManager[]
                    {
                        trustManager
                    }, null);
                    factory = sslContext.getSocketFactory();
                } else {
                    // Without a trustStore file, the JVM default SSLSocketFactory is used. Setting
                    // trustStoreType WINDOWS-ROOT changes a JVM-wide system property that stays
                    // set for every later connection in the process.
                    if (propInfo.get("trustStore") == null) {
                        Object trustStoreType = propInfo.get("trustStoreType");
                        if (trustStoreType != null && trustStoreType.toString().equals("WINDOWS-ROOT")) {
                            System.setProperty("javax.net.ssl.trustStoreType", "WINDOWS-ROOT");
                        }
                        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    } else {
                        // An explicit trust store also needs trustStorePassword and
                        // trustStoreType; if either is missing, toString throws
                        // NullPointerException, which initHTTPChannel turns into state 08001.
                        char[] passphrase = propInfo.get("trustStorePassword").toString().toCharArray();
                        String trustStoreType = propInfo.get("trustStoreType").toString();
                        String trustStoreFile = propInfo.get("trustStore").toString();
                        KeyStore ks = KeyStore.getInstance(trustStoreType);
                        ks.load(new FileInputStream(trustStoreFile), passphrase);
                        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustFactory.init(ks);
                        sslContext.init(null, trustFactory.getTrustManagers(), null);
                        factory = sslContext.getSocketFactory();
                    }
                }
                // The channel is given the same factory that creates the socket below.
                channel.setSocketFactory(factory);
                s = factory.createSocket();
            } else {
                s = new Socket();
            }
            channel.setAutoReconnect(true);
            s.connect(new InetSocketAddress(host, port), getConnectTimeoutSec(propInfo));
            // startHandshake forces the TLS handshake now, so certificate failures appear during
            // connection setup and not on the first request write.
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).startHandshake();
            }
            channel.setSocket(s);
            // This read timeout is fixed and does not depend on connectTimeout or any other
            // property.
            channel.setReadTimeout(5000);
            return channel;
        }

        /**
         * The cast requires an HttpClientChannel, which is what createChannel returns; other
         * channel types throw ClassCastException here.
         */
        @Override
        public SessionHandler createMOPSSessionHandler(Object authFormat, ClientChannel channel, AuthenticationScheme authenticationScheme, String appName, Map<String, String> properties)
        {
            return new MopsClientAuthenticator((HttpClientChannel) channel, authenticationScheme, appName, properties, authFormat);
        }

        @Override
        public SessionHandler createSNMPoverHTTPSessionHandler(ClientChannel channel, AuthenticationScheme authenticationScheme)
        {
            return new SnmpOverHttpClientAuthenticator(channel, authenticationScheme);
        }

        @Override
        public SessionHandler createNativeSnmpSessionHandler(ClientChannel channel)
        {
            return new NativeSnmpClientAuthenticator(channel);
        }

        /**
         * Builds the handler only from the scheme; the channel argument is not passed on.
         */
        @Override
        public SessionHandler createBasicAuthenticationHandler(ClientChannel channel, AuthenticationScheme authenticationScheme)
        {
            return new BasicClientAuthenticator(authenticationScheme);
        }

        /**
         * Runs the blocking loader on the calling thread and then defers only the reporting of the
         * result. Only SQLException is turned into onFailure; unchecked exceptions, such as a
         * failed cast to HttpClientChannel, escape to the caller.
         */
        @Override
        public void loadMetaData(String protocol, String host, ClientChannel channel, Mib finalMib, AsyncCallback<Void> asyncCallback)
        {
            try {
                loadMetaData(protocol, host, channel, finalMib);
                Scheduler.get().scheduleDeferred(new OnSuccessRunnable<Void>(asyncCallback, null));
            } catch (SQLException e) {
                Scheduler.get().scheduleDeferred(new OnFailureRunnable(asyncCallback, e));
            }
        }

        /**
         * Fetches /json_spec over the channel and decodes the reply bytes with the platform
         * default charset. Any failure is wrapped in SQLException with the original as its cause.
         */
        @Override
        public String loadJsonRpcData(String protocol, final String host, ClientChannel channel) throws SQLException
        {
            try {
                HttpTunnelMessage sendMsg = new HttpTunnelMessage(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/json_spec"));
                return new String(channel.sendAndReceive(sendMsg).getData());
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }

        /**
         * Writes a hand-built GET /mibs.xml straight onto the channel's raw output stream and
         * parses a single HTTP response from its input stream. On 200 it parses the XML with the
         * mib's own name mapper and merges the definitions into finalMib. A 307 maps to state
         * 08M15, a 404 to 08M16, and any other status to a plain SQLException carrying the status
         * text.
         */
        @Override
        public void loadMetaData(String protocol, final String host, ClientChannel channel, Mib finalMib) throws SQLException
        {
            try {
                HttpMessage msg;
                HttpClientChannel httpChannel = (HttpClientChannel) channel;
                msg = HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/mibs.xml");
                // The host value returned here is reused to build the Referer header.
                String paramHost = msg.setRequestPropertyHost((InetSocketAddress) httpChannel.getRemoteSocketAddress());
                msg.setRequestProperty("Referer", protocol + "//" + paramHost + "/");
                msg.setRequestProperty("connection", "Keep-Alive");
                msg.setRequestProperty("cache-control", "no-cache");
                msg.setRequestProperty("user-agent", "Internal");
                msg.setRequestProperty("content-type", "text/plain; charset=utf-8");
                msg.setRequestProperty("accept", "*/*");
                msg.setRequestProperty("accept-encoding", "gzip, deflate");
                httpChannel.getOuptputStream().write(msg.getCompleteMsg());
                msg = new HttpMessage(httpChannel.getInputStream());
                switch (msg.getStatusCode()) {
                    case ST_SUCCESS_OK:
                        // Parsing uses finalMib's current name mapper, so in initMops a bl or
                        // nameMapper property has to be applied before this runs.
                        List<MibDefinition> l = MibDefLoader.parseXML(finalMib.getNameMapper(), new InputSource(new ByteArrayInputStream(msg.getContentData())));
                        MibUtils.transfer(finalMib, l, true);
                        break;
                    case ST_TEMPORARY_REDIRECT:
                        throw new SQLNonTransientConnectionException("Temporary redirect for meta data (MIBSs), HTTP code 307", MibConnection.STATE_08M15);
                    case CT_NOT_FOUND:
                        throw new SQLNonTransientConnectionException("Meta data (MIBs) not found, HTTP code 404", MibConnection.STATE_08M16);
                    default:
                        throw new SQLException(new Exception(msg.getStatusCode().toString()));
                }
            } catch (SAXParseException ex) {
                // SAXParseException is a subclass of SAXException, so it must be caught first;
                // malformed XML becomes a transient 08M14 instead of a generic SQLException.
                throw new SQLTransientConnectionException("Cannot parse meta data (MIBs)", STATE_08M14);
            } catch (IOException | MibException | SAXException e) {
                throw new SQLException(e);
            }
        }

    }

    /**
     * Blocking entry point. info must be a non-null mutable map, because it receives the URL
     * properties, a default JavaNativeFactory when none is given, and a new
     * SynchronizedXmlJavaDocHelper. URL credentials win; otherwise they come from
     * authenticationScheme, which buildDatabaseURL has already updated from the URL.
     */
    @GwtIncompatible
    public static MibConnection getConnection(final String urlString, AuthenticationScheme authenticationScheme, Map<String, Object> info) throws SQLException
    {
        if (info.get(PROP_CHANNEL_FACTORY) == null) {
            info.put(PROP_CHANNEL_FACTORY, new JavaNativeFactory());
        }
        // Replaced on every call, even when the map already holds a doc helper.
        info.put(PROP_DOC_HELPER, new SynchronizedXmlJavaDocHelper());
        DatabaseURL url = buildDatabaseURL(urlString, info, authenticationScheme);
        String userName = url.getUsername();
        // getBytes uses the platform default charset.
        byte[] password = url.getPassword() == null ? null : url.getPassword().getBytes();
        if (userName == null) {
            userName = authenticationScheme.getUserName();
        }
        if (password == null) {
            password = authenticationScheme.getPassword();
        }
        Mib mib = (Mib) (info.get(PROP_MIB));
        if (mib == null) {
            mib = new Mib();
        }
        XmlDocHelper xmlDocHelper = (XmlDocHelper) info.get(PROP_DOC_HELPER);
        ChannelFactory factory = (ChannelFactory) info.get(PROP_CHANNEL_FACTORY);
        // The protocol list is read in order: first "jdbc", then the driver name, then for snmp,
        // mops and json-rpc a transport such as udp, http or https. A missing element makes next()
        // throw NoSuchElementException, which this method does not catch.
        Iterator<String> protocolIt = url.getProtocolIterator().iterator();
        String protocol = protocolIt.next();
        MibConnection connection = null;
        // Any first segment other than jdbc is rejected before a driver is looked at.
        if (protocol.equals("jdbc")) {
            protocol = protocolIt.next();
            switch (protocol) {
                case "telnet":
                    connection = initTelnet(url.getHost(), url.getPort(), factory, xmlDocHelper, mib, info, userName, password);
                    break;
                case "ssh":
                    connection = initSSH(url.getHost(), url.getPort(), factory, xmlDocHelper, info, userName, password);
                    break;
                case "ocf":
                    connection = initOcf(info, mib, xmlDocHelper);
                    break;
                case "snmp":
                    connection = initSnmp(protocolIt.next(), url.getHost(), url.getPort(), factory, mib, info, authenticationScheme, xmlDocHelper);
                    break;
                case "mops":
                    connection = initMops(protocolIt.next(), url.getHost(), url.getPort(), factory, xmlDocHelper, mib, info, authenticationScheme);
                    break;
                case "http":
                case "https":
                    connection = initHttp(protocol, url.getHost(), url.getPort(), factory, xmlDocHelper, mib, info, userName, password);
                    break;
                case "json-rpc":
                    connection = initJsonRpc(protocolIt.next(), url.getHost(), url.getPort(), factory, xmlDocHelper, info, authenticationScheme);
                    break;
                default:
                    throw new SQLFeatureNotSupportedException("Protocol not supported: " + protocol);
            }
            return connection;
        } else {
            throw new SQLException("No driver found, only jdbc is supported");
        }
    }

    /**
     * Callback entry point. A null info becomes an empty HashMap, and no default factory or doc
     * helper is added, so the caller has to supply PROP_CHANNEL_FACTORY and PROP_DOC_HELPER. URL
     * parsing and credential defaults run outside the try and can throw to the caller; exceptions
     * from the driver helpers inside it are reported through runAsync.
     */
    public static void getConnection(final String urlString, AuthenticationScheme authenticationScheme, Map<String, Object> info, AsyncCallback<MibConnection> cb)
    {
        Map<String, Object> propInfo = (info == null) ? new HashMap<>() : info;
        DatabaseURL url = buildDatabaseURL(urlString, propInfo, authenticationScheme);
        String userName = url.getUsername();
        byte[] password = url.getPassword() == null ? null : url.getPassword().getBytes();
        if (userName == null) {
            userName = authenticationScheme.getUserName();
        }
        if (password == null) {
            password = authenticationScheme.getPassword();
        }
        Mib mib = (Mib) (propInfo.get(PROP_MIB));
        if (mib == null) {
            mib = new Mib();
        }
        XmlDocHelper xmlDocHelper = (XmlDocHelper) propInfo.get(PROP_DOC_HELPER);
        ChannelFactory factory = (ChannelFactory) propInfo.get(PROP_CHANNEL_FACTORY);
        Iterator<String> protocolIt = url.getProtocolIterator().iterator();
        String protocol = protocolIt.next();
        if (protocol.equals("jdbc")) {
            try {
                protocol = protocolIt.next();
                switch (protocol) {
                    case "telnet":
                        initTelnet(url.getHost(), url.getPort(), factory, cb, xmlDocHelper, mib, propInfo, userName, password);
                        break;
                    case "ssh":
                        initSSH(url.getHost(), url.getPort(), factory, cb, xmlDocHelper, propInfo, userName, password);
                        break;
                    case "ocf":
                        initOcf(cb, propInfo, mib, xmlDocHelper);
                        break;
                    case "snmp":
                        initSnmp(protocolIt.next(), url.getHost(), url.getPort(), factory, cb, mib, propInfo, authenticationScheme, xmlDocHelper);
                        break;
                    case "mops":
                        initMops(protocolIt.next(), url.getHost(), url.getPort(), factory, cb, xmlDocHelper, mib, propInfo, authenticationScheme);
                        break;
                    case "json-rpc":
                        initJsonRpc(protocolIt.next(), url.getHost(), url.getPort(), factory, cb, xmlDocHelper, propInfo, authenticationScheme);
                        break;
                    case "http":
                    case "https":
                        initHttp(protocol, url.getHost(), url.getPort(), factory, cb, xmlDocHelper, mib, propInfo, userName, password);
                        break;
                    default:
                        // An unknown driver name becomes a deferred failure with a plain
                        // Exception, whereas the blocking overload throws
                        // SQLFeatureNotSupportedException.
                        runAsync(new Exception("No driver found"), cb);
                        break;
                }
            } catch (Exception e) {
                runAsync(e, cb);
            }
        } else {
            runAsync(new Exception("No driver found"), cb);
        }
    }

    /**
     * Copies every URL query property into info, overwriting any entries with the same key, which
     * is how values like DISABLE_SECURITY or loginTimeout in the URL reach the factories. It then
     * copies a username and password set in the URL into the scheme, so the scheme is changed for
     * the caller as well.
     */
    private static DatabaseURL buildDatabaseURL(final String urlString, Map<String, Object> info, AuthenticationScheme authenticationScheme)
    {
        DatabaseURL url = new DatabaseURL(urlString);
        Properties props = url.getProperties();
        for (String key : props.stringPropertyNames()) {
            info.put(key, props.get(key));
        }
        if (url.isUsernameSet()) {
            authenticationScheme.setUserName(url.getUsername());
        }
        if (url.isPasswordSet()) {
            authenticationScheme.setPassword(url.getPassword().getBytes());
        }
        return url;
    }

    /**
     * Builds the connection at once and defers only the success callback; an SQLException is
     * thrown to getConnection, whose catch reports it.
     */
    private static void initOcf(AsyncCallback cb, Map propInfo, Mib mib, XmlDocHelper xmlDocHelper) throws SQLException
    {
        runAsync(initOcf(propInfo, mib, xmlDocHelper), cb);
    }

    /**
     * Uses no Mib definitions from the network and no data resource; whatever the caller put under
     * ocf.tables is handed to the table provider as is.
     */
    @SuppressWarnings("unchecked")
    private static MibConnection initOcf(Map propInfo, Mib mib, XmlDocHelper xmlDocHelper) throws SQLException
    {
        List<MibTable> tableList = (List<MibTable>) propInfo.get(PROP_TABLES);
        return new MibConnection(new SQLTableDataProvider(xmlDocHelper, tableList), mib, null);
    }

    public final SQLTransformer getSQLProcessor()
    {
        return sqlTransformer;
    }

    /**
     * For udp the connection is built immediately and success is deferred. For http or https a
     * channel is created and logged in, and the connection is built in the login callback. Default
     * ports are 161, 80 and 443. An unknown transport calls cb.onFailure straight away, not
     * deferred, and leaves channel null, so the login block below is skipped.
     */
    private static void initSnmp(String protocol, String host, Integer port, ChannelFactory factory, AsyncCallback<MibConnection> cb, final Mib finalMib, final Map propInfo, AuthenticationScheme authenticationSchema, XmlDocHelper xmlDocHelper) throws UnsupportedOperationException, Exception
    {
        ClientChannel channel = null;
        switch (protocol) {
            case "udp":
                ClientChannel ch = factory.createUDPChannel(host, port == null ? 161 : port);
                ch.setSessionHandler(factory.createNativeSnmpSessionHandler(ch));
                MibConnection connection = new MibConnection(factory.initSNMPDataProvider(ch, propInfo, xmlDocHelper), finalMib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
                runAsync(connection, cb);
                break;
            case "http":
                channel = factory.createChannel(host, port == null ? 80 : port, false, propInfo);
                break;
            case "https":
                channel = factory.createChannel(host, port == null ? 443 : port, true, propInfo);
                break;
            default:
                cb.onFailure(new Exception("Protocol is unsupported"));
                break;
        }
        // Reached with a channel only for http and https, because the udp branch leaves channel
        // null.
        if (channel != null) {
            channel.setSessionHandler(factory.createSNMPoverHTTPSessionHandler(channel, authenticationSchema));
            // The session handler is set on the underlying HTTP channel, while the provider is
            // given the wrapper.
            final SnmpOverHttpChannel finalChannel = new SnmpOverHttpChannel(channel);
            AsyncCallback<Map<String, String>> loginCB = new AsyncCallback<Map<String, String>>()
            {
                @Override
                public void onFailure(Exception e)
                {
                    cb.onFailure(e);
                }

                @Override
                public void onSuccess(Map<String, String> response)
                {
                    try {
                        // parseBoolean is false for a missing or non-"true" access value, so both
                        // cases end in state 28000.
                        if (Boolean.parseBoolean(response.get("access"))) {
                            // These SNMPv3 settings go into the same map that initSNMPDataProvider
                            // reads, so they must be written before the provider is created below.
                            propInfo.put(PROP_SNMP_USERNAME, response.get("username"));
                            propInfo.put(PROP_SNMP_VERSION, 3);
                            propInfo.put(PROP_AUTHENTICATION, "MD5");
                            propInfo.put(PROP_AUTHENTICATION_PASSWORD, authenticationSchema.getPassword());
                            propInfo.put(PROP_PRIVACY, "");
                            finalChannel.setUsername(response.get("username"));
                            finalChannel.setAuthenticationPassword(authenticationSchema.getPassword());
                            MibConnection connection = new MibConnection(factory.initSNMPDataProvider(finalChannel, propInfo, xmlDocHelper), finalMib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
                            cb.onSuccess(connection);
                        } else {
                            cb.onFailure(new SQLInvalidAuthorizationSpecException("", STATE_28000));
                        }
                    } catch (Exception ex) {
                        cb.onFailure(ex);
                    }
                }
            };
            channel.login(loginCB);
        }
    }

    /**
     * Blocking twin of the async initSnmp. It throws SQLFeatureNotSupportedException for an
     * unknown transport, returns null if the factory hands back a null channel, and requires the
     * login response to grant access. SQLExceptions pass through unchanged, and anything else is
     * wrapped with an empty message.
     */
    @GwtIncompatible
    private static MibConnection initSnmp(String protocol, String host, Integer port, ChannelFactory factory, final Mib finalMib, final Map propInfo, AuthenticationScheme authenticationSchema, XmlDocHelper xmlDocHelper) throws SQLException
    {
        try {
            ClientChannel httpChannel;
            switch (protocol) {
                case "udp":
                    ClientChannel ch = factory.createUDPChannel(host, port == null ? 161 : port);
                    ch.setSessionHandler(factory.createNativeSnmpSessionHandler(ch));
                    return new MibConnection(factory.initSNMPDataProvider(ch, propInfo, xmlDocHelper), finalMib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
                case "http":
                    httpChannel = factory.createChannel(host, port == null ? 80 : port, false, propInfo);
                    break;
                case "https":
                    httpChannel = factory.createChannel(host, port == null ? 443 : port, true, propInfo);
                    break;
                default:
                    throw new SQLFeatureNotSupportedException("Protocol is unsupported");
            }
            if (httpChannel == null) {
                return null;
            }
            httpChannel.setSessionHandler(factory.createSNMPoverHTTPSessionHandler(httpChannel, authenticationSchema));
            final SnmpOverHttpChannel snmpOverHttpChannel = new SnmpOverHttpChannel(httpChannel);
            Map<String, String> response = httpChannel.login();
            if (!Boolean.parseBoolean(response.get("access"))) {
                throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
            }
            propInfo.put(PROP_SNMP_USERNAME, response.get("username"));
            propInfo.put(PROP_SNMP_VERSION, 3);
            propInfo.put(PROP_AUTHENTICATION, "MD5");
            propInfo.put(PROP_AUTHENTICATION_PASSWORD, authenticationSchema.getPassword());
            propInfo.put(PROP_PRIVACY, "");
            snmpOverHttpChannel.setUsername(response.get("username"));
            snmpOverHttpChannel.setAuthenticationPassword(authenticationSchema.getPassword());
            return new MibConnection(factory.initSNMPDataProvider(snmpOverHttpChannel, propInfo, xmlDocHelper), finalMib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SQLException("", ex);
        }
    }

    /**
     * The steps run in a fixed order: open the channel, choose a session handler from authType,
     * build the async MOPS provider, apply name mappers and timeouts, create the connection, and
     * register the session-key listener. Only then are the MIBs loaded into mib, and only after
     * loading succeeds does login start. The connection reaches cb through ChannelLoginCB after a
     * successful login.
     */
    private static void initMops(String protocol, String host, Integer port, ChannelFactory factory, final AsyncCallback<MibConnection> cb, XmlDocHelper xmlDocHelper, Mib mib, Map<String, Object> propInfo, AuthenticationScheme authenticationScheme) throws Exception
    {
        ClientChannel mopsChannel = initHTTPChannel(protocol, factory, host, port, propInfo);
        if (mopsChannel != null) {
            Object authType = getAuthType(propInfo);
            Map<String, String> stringPropertyMap = initStringPropertyMap(propInfo);
            SessionHandler mopsSessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), authType, factory, mopsChannel, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
            mopsChannel.setSessionHandler(mopsSessionHandler);
            SQLMopsDataProvider mopsDataProvider;
            mopsDataProvider = new SQLAsyncMopsDataProvider(mopsChannel, xmlDocHelper, propInfo);
            configureMopsChannelAndProvider(propInfo, mopsDataProvider, mib, mopsChannel);
            final MibConnection connection = new MibConnection(mopsDataProvider, mib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
            // Each authentication event overwrites sessionKey, so a later relogin replaces the
            // key.
            mopsSessionHandler.setAuthenticationListener(t -> connection.sessionKey = t.get(MibConnection.PROP_SESSION_KEY));
            factory.loadMetaData(protocol, host, mopsChannel, mib, new AsyncCallback<Void>()
            {
                @Override
                public void onFailure(Exception e)
                {
                    cb.onFailure(e);
                }

                @Override
                public void onSuccess(Void t)
                {
                    // Reinstalls the connection's transformer once the metadata is in mib and
                    // before login begins.
                    connection.provider.setTransformer(connection.getSQLProcessor());
                    mopsChannel.login(new ChannelLoginCB(cb, authType, connection));
                }

            });
        }
    }

    /**
     * Final step of the async json-rpc login. It builds the async provider from the /json_spec
     * text, attaches an optional metadata listener, and creates the connection with a null mib,
     * whose metadata comes from the provider. It records the method list in clientInfo, takes the
     * session key from the login result, and then registers a listener for later authentication
     * events.
     */
    private static class JsonSpecCB implements RequestCallback
    {

        private final AsyncCallback<MibConnection> cb;
        private final Map<String, Object> propInfo;
        private final ClientChannel channel;
        private final XmlDocHelper docHelper;
        private final SessionHandler sessionHandler;
        /**
         * The login result map, which is a different object from the Response parameter of
         * onResponseReceived; the code reads it as this.response.
         */
        private final Map<String, String> response;

        private JsonSpecCB(AsyncCallback<MibConnection> cb, Map<String, Object> propInfo, ClientChannel channel, XmlDocHelper docHelper, SessionHandler sessionHandler, Map<String, String> response)
        {
            this.cb = cb;
            this.propInfo = propInfo;
            this.channel = channel;
            this.docHelper = docHelper;
            this.sessionHandler = sessionHandler;
            this.response = response;
        }

        @Override
        public void onResponseReceived(Request request, Response response)
        {
            try {
                SQLJsonRpcDataProvider dataProvider;
                dataProvider = new SQLAsyncJsonRpcDataProvider(channel, docHelper, propInfo);
                dataProvider.setJsonSpecProvider(new String(response.getText()));
                JsonSpecMetaDataChangedListener listener = (JsonSpecMetaDataChangedListener) propInfo.get(PROP_META_DATA_CHANGED_LISTENER);
                if (listener != null) {
                    dataProvider.addJsonSpecMetaDataChangedListener(listener);
                }
                final MibConnection connection = new MibConnection(dataProvider, null, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
                // deepToString gives a bracketed, comma-separated list, so methods a and b are
                // stored as "[a, b]".
                connection.clientInfo.put("methods", Arrays.deepToString(dataProvider.metaData.getMethods().toArray(new String[0])));
                // Takes the key from the login that has just finished; the listener registered
                // next keeps it current after later logins.
                connection.sessionKey = this.response.get(MibConnection.PROP_SESSION_KEY);
                sessionHandler.setAuthenticationListener(t -> connection.sessionKey = t.get(MibConnection.PROP_SESSION_KEY));
                cb.onSuccess(connection);
            } catch (IOException | SQLException ex) {
                cb.onFailure(ex);
            }

        }

        @Override
        public void onError(Request request, Exception exception)
        {
            cb.onFailure(exception);
        }
    }

    /**
     * Login callback for async json-rpc. After a successful login it requests /json_spec with an
     * application/json content type and passes the login result map on to JsonSpecCB.
     */
    private static class ChannelLoginCBJsonRpc implements AsyncCallback<Map<String, String>>
    {

        private final ClientChannel channel;
        private final AsyncCallback<MibConnection> cb;
        private final Map<String, Object> propInfo;
        private final XmlDocHelper docHelper;
        private final SessionHandler sessionHandler;

        private ChannelLoginCBJsonRpc(AsyncCallback<MibConnection> cb, ClientChannel channel, Map<String, Object> propInfo, XmlDocHelper docHelper, SessionHandler sessionHandler)
        {
            this.channel = channel;
            this.cb = cb;
            this.propInfo = propInfo;
            this.docHelper = docHelper;
            this.sessionHandler = sessionHandler;
        }

        @Override
        public void onFailure(Exception e)
        {
            cb.onFailure(e);
        }

        @Override
        public void onSuccess(Map<String, String> t)
        {
            try {
                HttpTunnelMessage sendMsg = new HttpTunnelMessage(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/json_spec"));
                sendMsg.setRequestProperty("content-type", "application/json");
                channel.sendRequest(sendMsg, new JsonSpecCB(cb, propInfo, channel, docHelper, sessionHandler, t));
            } catch (Exception ex) {
                cb.onFailure(ex);
            }
        }
    }

    /**
     * Unlike the blocking version, this does not use factory.loadJsonRpcData; the spec is fetched
     * with sendRequest only after the asynchronous login succeeds. Relogin uses the /json_rpc
     * path.
     */
    private static void initJsonRpc(String protocol, String host, Integer port, ChannelFactory factory, AsyncCallback<MibConnection> cb, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo, AuthenticationScheme authenticationScheme) throws Exception
    {
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);
        Map<String, String> stringPropertyMap = initStringPropertyMap(propInfo);
        SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), getAuthType(propInfo), factory, channel, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
        configureTimeoutAndRelogin(propInfo, channel, "/json_rpc");
        channel.setSessionHandler(sessionHandler);
        channel.login(new ChannelLoginCBJsonRpc(cb, channel, propInfo, xmlDocHelper, sessionHandler));
    }

    /**
     * Defaults to "other" when appName is not set.
     */
    private static String getApplicationName(Map<String, Object> propInfo)
    {
        Object appName = propInfo.get(PROP_APP_NAME);
        return appName == null ? "other" : appName.toString();
    }

    private static Object getAuthType(Map<String, Object> propInfo)
    {
        return propInfo.get(PROP_AUTH_TYPE);
    }

    private static Object getAuthFormat(Map<String, Object> propInfo)
    {
        return propInfo.get(PROP_AUTH_FORMAT);
    }

    /**
     * A nameMapper object is applied first, and a bl value then replaces it on the provider and is
     * also set on the Mib. When both are present, bl wins, and it is also used when the MIB XML is
     * parsed later. Relogin for MOPS uses /mops_data.
     */
    private static void configureMopsChannelAndProvider(Map<String, Object> propInfo, SQLMopsDataProvider mopsDataProvider, Mib finalMib, ClientChannel mopsChannel) throws NumberFormatException
    {
        if (propInfo.get(PROP_NAME_MAPPER) != null) {
            mopsDataProvider.setNameMapper((NameMapper) propInfo.get(PROP_NAME_MAPPER));
        }
        Object bl = propInfo.get(PROP_BL);
        if (bl != null) {
            NameMapper nameMapper = BLNameMapper.create(bl.toString());
            mopsDataProvider.setNameMapper(nameMapper);
            finalMib.setNameMapper(nameMapper);
        }
        configureTimeoutAndRelogin(propInfo, mopsChannel, "/mops_data");
    }

    /**
     * autoRelogin defaults to true, and any value other than a case-insensitive "true" turns it
     * off. Both timeouts are given in seconds, so a loginTimeout of "30" becomes 30000. A
     * non-numeric timeout throws NumberFormatException out of the calling init method.
     */
    private static void configureTimeoutAndRelogin(Map<String, Object> propInfo, ClientChannel mopsChannel, String uri) throws NumberFormatException
    {
        Object autoRelogin = propInfo.get(PROP_AUTO_RELOGIN);
        mopsChannel.setAutoRelogin(autoRelogin == null ? true : Boolean.parseBoolean(autoRelogin.toString()), uri);
        Object loginTimeout = propInfo.get(PROP_LOGIN_TIMEOUT);
        mopsChannel.setLoginTimeout(1000 * (loginTimeout != null ? Integer.parseInt(loginTimeout.toString()) : DEFAULT_LOGIN_TIMEOUT_SEC));
        Object logoutTimeout = propInfo.get(PROP_LOGOUT_TIMEOUT);
        mopsChannel.setLogoutTimeout(1000 * (logoutTimeout != null ? Integer.parseInt(logoutTimeout.toString()) : DEFAULT_LOGOUT_TIMEOUT_SEC));
    }

    /**
     * A missing authType or "mops" selects the MOPS handler, and "basic" selects basic
     * authentication. Any other value fails with an SQLException that names it, for example
     * "authType not supported: [digest]".
     */
    private static SessionHandler initMopsSessionHandler(Object authFormat, Object authType, ChannelFactory factory, ClientChannel mopsChannel, AuthenticationScheme authenticationScheme, String applicationName, Map<String, String> stringPropertyMap) throws SQLException
    {
        SessionHandler sessionHandler = null;
        if (authType == null || MOPS_AUTH_TYPE.equals(authType)) {
            sessionHandler = factory.createMOPSSessionHandler(authFormat, mopsChannel, authenticationScheme, applicationName, stringPropertyMap);
        } else if (BASIC_AUTH_TYPE.equals(authType)) {
            sessionHandler = factory.createBasicAuthenticationHandler(mopsChannel, authenticationScheme);
        } else {
            throw new SQLException("authType not supported: [" + authType + "]");
        }
        return sessionHandler;
    }

    /**
     * Keeps only entries whose key and value are both Strings. For example, {appName="x",
     * loginTimeout=30 as an Integer, factory=object} yields {appName="x"}.
     */
    private static Map<String, String> initStringPropertyMap(Map<String, Object> propInfo)
    {
        Map<String, String> stringPropertyMap = new HashMap<>();
        for (Iterator it = propInfo.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((entry.getKey()) instanceof String) && ((entry.getValue()) instanceof String)) {
                stringPropertyMap.put((String) (entry.getKey()), (String) (entry.getValue()));
            }
        }
        return stringPropertyMap;
    }

    /**
     * Blocking json-rpc connect: channel, session handler, timeouts, then login. After a
     * successful login it loads the spec through the factory, attaches the optional listener and
     * builds the connection, storing the method list as clientInfo "methods". A RECEIVE login
     * failure maps to 08M10, AUTHORIZATION_FAILED to 28000, and any other type to an SQLException
     * that keeps the cause.
     */
    @GwtIncompatible
    private static MibConnection initJsonRpc(String protocol, String host, Integer port, ChannelFactory factory, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo, AuthenticationScheme authenticationScheme) throws SQLException
    {
        ClientChannel httpChannel = initHTTPChannel(protocol, factory, host, port, propInfo);
        Map<String, String> stringPropertyMap = initStringPropertyMap(propInfo);
        SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), getAuthType(propInfo), factory, httpChannel, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
        httpChannel.setSessionHandler(sessionHandler);
        configureTimeoutAndRelogin(propInfo, httpChannel, "/json_rpc");
        SQLSyncJsonRpcDataProvider dataProvider;
        dataProvider = new SQLSyncJsonRpcDataProvider(httpChannel, xmlDocHelper, propInfo);
        try {
            httpChannel.login();
        } catch (LoginException ex) {
            switch (ex.getType()) {
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                default:
                    throw new SQLException("Exception occured on login, type is: " + ex.getType(), ex);
            }
        }
        // With the base ChannelFactory this passes null, because that loadJsonRpcData returns
        // null.
        dataProvider.setJsonSpecProvider(factory.loadJsonRpcData(protocol, host, httpChannel));
        JsonSpecMetaDataChangedListener listener = (JsonSpecMetaDataChangedListener) propInfo.get(PROP_META_DATA_CHANGED_LISTENER);
        if (listener != null) {
            dataProvider.addJsonSpecMetaDataChangedListener(listener);
        }
        MibConnection connection = new MibConnection(dataProvider, null, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
        connection.provider.setTransformer(connection.getSQLProcessor());
        connection.clientInfo.put("methods", Arrays.deepToString(dataProvider.metaData.getMethods().toArray(new String[0])));
        return connection;
    }

    /**
     * Blocking MOPS connect. The MIBs are loaded into mib before login, so an unreachable or
     * malformed /mibs.xml fails the connect before any credentials are sent. Login failures map as
     * in initJsonRpc, except that the default case does not keep the LoginException as its cause.
     */
    @GwtIncompatible
    private static MibConnection initMops(String protocol, String host, Integer port, ChannelFactory factory, XmlDocHelper xmlDocHelper, Mib mib, Map<String, Object> propInfo, AuthenticationScheme authenticationScheme) throws SQLException
    {
        ClientChannel mopsChannel = initHTTPChannel(protocol, factory, host, port, propInfo);
        Map<String, String> stringPropertyMap = initStringPropertyMap(propInfo);
        SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), getAuthType(propInfo), factory, mopsChannel, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
        mopsChannel.setSessionHandler(sessionHandler);
        SQLMopsDataProvider mopsDataProvider;
        mopsDataProvider = new SQLSyncMopsDataProvider(mopsChannel, xmlDocHelper, propInfo);
        configureMopsChannelAndProvider(propInfo, mopsDataProvider, mib, mopsChannel);
        // The session-key listener is registered before login so that the key from the first login
        // is captured.
        final MibConnection connection = new MibConnection(mopsDataProvider, mib, (DataResource) propInfo.get(PROP_DATA_RESOURCE));
        sessionHandler.setAuthenticationListener(t -> connection.sessionKey = t.get(MibConnection.PROP_SESSION_KEY));
        factory.loadMetaData(protocol, host, mopsChannel, mib);
        connection.provider.setTransformer(connection.getSQLProcessor());
        try {
            mopsChannel.login();
        } catch (LoginException ex) {
            switch (ex.getType()) {
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                default:
                    throw new SQLException("Exception occured on login");
            }
        }
        return connection;
    }

    /**
     * Any failure, including an unsupported protocol, is reported as a transient 08001 "Cannot
     * establish the connection". A transport of "ftp", for example, reaches the caller as 08001
     * and not as a feature-not-supported error.
     */
    private static ClientChannel initHTTPChannel(String protocol, ChannelFactory factory, String host, Integer port, Map<String, Object> propInfo) throws SQLException
    {
        ClientChannel httpChannel;
        try {
            switch (protocol) {
                case "http":
                    httpChannel = factory.createChannel(host, port == null ? 80 : port, false, propInfo);
                    break;
                case "https":
                    httpChannel = factory.createChannel(host, port == null ? 443 : port, true, propInfo);
                    break;
                default:
                    throw new SQLFeatureNotSupportedException("Protocol is not supported: " + protocol);
            }
        } catch (Exception ex) {
            throw new SQLTransientConnectionException("Cannot establish the connection", STATE_08001);
        }
        return httpChannel;
    }
    /**
     * When no Mib object is stored under this key, the connect paths create a new empty Mib.
     */
    public static final String PROP_MIB = "mib";
    public static final String PROP_DATA_RESOURCE = "resource";
    public static final String PROP_META_DATA_CHANGED_LISTENER = "metaDataChangedListener";
    /**
     * Distinct from PROP_SESSION_KEY ("session-key"); the session-key lookups in this class use
     * PROP_SESSION_KEY.
     */
    public static final String PROP_MOPS_SESSION_KEY = "sessionKey";
    /**
     * Recognised values are "mops" and "basic"; leaving it unset behaves like "mops" for MOPS and
     * json-rpc, and like basic-if-user-given for http.
     */
    public static final String PROP_AUTH_TYPE = "authType";
    private static final String MOPS_AUTH_TYPE = "mops";
    private static final String BASIC_AUTH_TYPE = "basic";
    public static final String PROP_AUTH_FORMAT = "authFormat";
    public static final String PROP_APP_NAME = "appName";
    public static final String PROP_AUTO_RELOGIN = "autoRelogin";
    /**
     * Matches the URL query parameter name mentioned in checkSecurity's message; buildDatabaseURL
     * copies it from the URL into the map.
     */
    private static final String PROP_DISABLE_SECURITY = "DISABLE_SECURITY";
    /**
     * Value in seconds, read by getConnectTimeoutSec.
     */
    public static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
    public static final String PROP_LOGIN_TIMEOUT = "loginTimeout";
    public static final String PROP_LOGOUT_TIMEOUT = "logoutTimeout";
    public static final String PROP_CHANNEL_FACTORY = "factory";
    public static final String PROP_DOC_HELPER = "docHelper";
    public static final String PROP_TRUST_MANAGER  = "trustManager";
    public static final String PROP_SNMP_VERSION = "snmpVersion";
    public static final String PROP_SNMP_COMMUNITY = "snmpCommunity";
    public static final String PROP_SNMP_USERNAME = "snmpUserName";
    public static final String PROP_AUTHENTICATION = "authentication";
    public static final String PROP_PRIVACY = "privacy";
    public static final String PROP_AUTHENTICATION_PASSWORD = "authenticationPassword";
    public static final String PROP_PRIVACY_PASSWORD = "privacyPassword";
    public static final String PROP_NAME_MAPPER = "nameMapper";
    public static final String PROP_BL = "bl";

    /**
     * Uses the value's toString, so Boolean.TRUE, "true" and "TRUE" enable it, while a missing
     * key, "yes" or "1" give false.
     */
    public static boolean getDisableSecurityConfiguration(Map<String, Object> propInfo)
    {
        return Boolean.parseBoolean(propInfo.getOrDefault(PROP_DISABLE_SECURITY, false).toString());
    }

    /**
     * Returns the configured seconds times 1000, so "15" gives 15000 and the default gives 60000.
     * The multiplication is done in int: 3000000 seconds gives 3,000,000,000, which overflows to
     * -1,294,967,296, and Socket.connect rejects negative timeouts. A non-integer value throws
     * NumberFormatException.
     */
    public static int getConnectTimeoutSec(Map<String, Object> propInfo)
    {
        return 1000 * Integer.parseInt(propInfo.getOrDefault(PROP_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT_SEC).toString());
    }

    /**
     * Builds the connection synchronously and defers only the success callback; construction
     * errors are thrown to getConnection.
     */
    private static void initTelnet(String host, Integer port, ChannelFactory factory, AsyncCallback<MibConnection> cb, XmlDocHelper xmlDocHelper, Mib finalMib, Map<String, Object> propInfo, String userName, byte[] password) throws Exception
    {
        runAsync(initTelnet(host, port, factory, xmlDocHelper, finalMib, propInfo, userName, password), cb);
    }

    /**
     * Appends the port to the host, so "router" with port 2323 becomes "router:2323", while a null
     * port leaves the host unchanged. Any failure becomes a transient 08001 without the original
     * cause. No Mib or data resource is used.
     */
    private static MibConnection initTelnet(String host, Integer port, ChannelFactory factory, XmlDocHelper xmlDocHelper, Mib finalMib, Map<String, Object> propInfo, String userName, byte[] password) throws SQLException
    {
        try {
            if (port != null) {
                host += ":" + port;
            }
            return new MibConnection(factory.initCLIDataProvider(host, userName, password, xmlDocHelper, propInfo), null, null);
        } catch (Exception ex) {
            throw new SQLTransientConnectionException("Cannot establish the connection", STATE_08001);
        }
    }

    private static void initSSH(String host, Integer port, ChannelFactory factory, AsyncCallback<MibConnection> cb, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo, String userName, byte[] password) throws Exception
    {
        runAsync(initSSH(host, port, factory, xmlDocHelper, propInfo, userName, password), cb);
    }

    /**
     * The port is passed on as is, and the factory picks 22 when it is null. Failures are wrapped
     * in SQLException with the original exception as cause.
     */
    private static MibConnection initSSH(String host, Integer port, ChannelFactory factory, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo, String userName, byte[] password) throws SQLException
    {
        try {
            return new MibConnection(factory.initCLIDataProviderSSH(host, userName, port, password, xmlDocHelper, propInfo), null, null);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Opens the channel, sets up optional basic authentication, builds the async HTTP provider and
     * logs in; the connection is delivered through ChannelLoginCB, which for basic authentication
     * first runs a probe query.
     */
    private static void initHttp(String protocol, String host, Integer port, ChannelFactory factory, final AsyncCallback<MibConnection> cb, XmlDocHelper xmlDocHelper, Mib finalMib, final Map propInfo, String userName, byte[] password) throws Exception
    {
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);
        if (channel != null) {
            Object authType = getAuthType(propInfo);
            SessionHandler sessionHandler = null;
            initStringPropertyMap(propInfo);
            setupHttpConnection(authType, userName, sessionHandler, factory, channel, password);
            MibConnection connection = createHttpDataProvider(channel, xmlDocHelper, propInfo, finalMib);
            channel.login(new ChannelLoginCB(cb, authType, connection));
        }
    }

    /**
     * With no authType, a basic handler is set only when a user name exists. "basic" always builds
     * one, even with a null user name, and any other authType throws. The sessionHandler parameter
     * serves only as a local starting value.
     */
    private static void setupHttpConnection(Object authType, String userName, SessionHandler sessionHandler, ChannelFactory factory, ClientChannel channel, byte[] password) throws SQLException
    {
        if (authType == null) {
            if (userName != null) {
                sessionHandler = factory.createBasicAuthenticationHandler(channel, new AuthenticationScheme(userName, password));
            }
        } else if (BASIC_AUTH_TYPE.equals(authType)) {
            sessionHandler = factory.createBasicAuthenticationHandler(channel, new AuthenticationScheme(userName, password));
        } else {
            throw new SQLException("authType not supported: [" + authType + "]");
        }
        if (sessionHandler != null) {
            channel.setSessionHandler(sessionHandler);
        }
    }

    /**
     * Relogin is configured with an empty path. The connection gets no data resource, so its
     * MibMetaData is built from finalMib alone.
     */
    private static MibConnection createHttpDataProvider(ClientChannel channel, XmlDocHelper xmlDocHelper, Map propInfo, Mib finalMib) throws NumberFormatException
    {
        SQLHTTPDataProvider httpProvider;
        httpProvider = new SQLAsyncHttpDataProvider(channel, xmlDocHelper, propInfo);
        configureTimeoutAndRelogin(propInfo, channel, "");
        return new MibConnection(httpProvider, finalMib, null);
    }

    /**
     * Blocking HTTP connect using the same async HTTP provider; the channel login blocks here. A
     * RECEIVE login failure maps to 08M10, AUTHORIZATION_FAILED to 28000, and other types to a
     * generic SQLException.
     */
    @GwtIncompatible
    private static MibConnection initHttp(String protocol, String host, Integer port, ChannelFactory factory, XmlDocHelper xmlDocHelper, Mib finalMib, final Map propInfo, String userName, byte[] password) throws SQLException
    {
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);
        Object authType = getAuthType(propInfo);
        SessionHandler sessionHandler = null;
        setupHttpConnection(authType, userName, sessionHandler, factory, channel, password);
        final MibConnection connection = createHttpDataProvider(channel, xmlDocHelper, propInfo, finalMib);
        try {
            channel.login();
        } catch (LoginException ex) {
            switch (ex.getType()) {
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                default:
                    throw new SQLException("Exception occured on login");
            }
        }
        return connection;
    }

    /**
     * Finishes an asynchronous login. For a missing or "mops" authType, a successful login result
     * is enough. Otherwise the login is checked by reading data, and the connection is reported
     * only after a probe query returns.
     */
    private static class ChannelLoginCB implements AsyncCallback<Map<String, String>>
    {

        private final AsyncCallback<MibConnection> cb;
        private final Object authType;
        private final MibConnection connection;

        private ChannelLoginCB(AsyncCallback<MibConnection> cb, Object authType, MibConnection connection)
        {
            this.cb = cb;
            this.authType = authType;
            this.connection = connection;
        }

        @Override
        public void onFailure(Exception e)
        {
            cb.onFailure(e);
        }

        @Override
        public void onSuccess(Map<String, String> t)
        {
            if (authType == null || MOPS_AUTH_TYPE.equals(authType)) {
                // Cleared first so that keys from an earlier login do not linger next to the new
                // result.
                connection.clientInfo.clear();
                connection.clientInfo.putAll(t);
                //return connection
                cb.onSuccess(connection);
            } else {
                //check status by reading data
                MibStatement.SelectCB dataLoginCB = new MibStatement.SelectCB()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        cb.onFailure(e);
                    }

                    @Override
                    public void onOk(List<NavigableResultSet> result)
                    {
                        // The rows are not inspected; any successful result counts as a working
                        // login.
                        cb.onSuccess(connection);
                    }
                };
                // Json-rpc providers are probed with a system uptime call written as a bracketed
                // table name; other providers read sysName from the SNMPv2 system group.
                String query = connection.provider instanceof SQLJsonRpcDataProvider
                        ? "select * from [systemUtility\\_status\\_systemUptime\\_get]"
                        : "select sysName from SNMPv2_MIB.system";
                connection.createStatement().executeQuery(query, dataLoginCB);
            }
        }
    }

    /**
     * Callbacks fired by close(AsyncCallback) after the caller's own callback has run.
     */
    public interface ConnectionListener
    {

        void closed();

        void closeFailure(Exception e);
    }
    private boolean closed = false;

    /**
     * Installs the transformer and defers onSuccess, so the callback runs after the current call
     * returns, as in the other async paths.
     */
    private static void runAsync(MibConnection connection, AsyncCallback<MibConnection> cb)
    {
        connection.provider.setTransformer(connection.getSQLProcessor());
        Scheduler.get().scheduleDeferred(new OnSuccessRunnable<MibConnection>(cb, connection));
    }

    private static void runAsync(Exception e, AsyncCallback<MibConnection> cb)
    {
        Scheduler.get().scheduleDeferred(new OnFailureRunnable(cb, e));
    }

    public Mib getMib()
    {
        return sqlTransformer.getMib();
    }

    /**
     * Asks the transformer's metadata to load the named MIBs and reports SQLException as
     * MibException.
     */
    public void loadMib(String... mibNames) throws MibException
    {
        try {
            sqlTransformer.getMetaData().load(mibNames);
        } catch (SQLException ex) {
            throw new MibException(ex);
        }
    }

    /**
     * Each call returns a new statement, but all statements share this connection's provider and
     * transformer.
     */
    public MibStatement createStatement()
    {
        return new MibStatement(this, provider, sqlTransformer);
    }

    public PreparedMibStatement prepareStatement(String statement) throws SQLException
    {
        return new PreparedMibStatement(this, provider, sqlTransformer, statement);
    }

    /**
     * When the provider supports synchronous access, it is closed directly and closed is set only
     * after that returns, without notifying listeners. Otherwise it goes through
     * close(AsyncCallback), which does notify listeners, passing a SyncCallback whose run() is
     * called right after.
     */
    @GwtIncompatible
    public void close() throws Exception
    {
        if (provider.supportsSyncAccess()) {
            provider.close();
            closed = true;
        } else {
            SyncCallback syncCB = new SyncCallback();
            close(syncCB);
            syncCB.run();
        }
    }

    /**
     * closed is set before the provider answers; the provider's outcome goes to cb first and then
     * to each listener in the order they were added.
     */
    public void close(final AsyncCallback cb)
    {
        closed = true;
        provider.close(new AsyncCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                cb.onFailure(e);
                listeners.forEach((connectionListener) -> connectionListener.closeFailure(e));
            }

            @Override
            public void onSuccess(Object t)
            {
                cb.onSuccess(t);
                listeners.forEach((connectionListener) -> connectionListener.closed());
            }
        });
    }

    /**
     * Backed by an ArrayList, so adding the same listener twice notifies it twice.
     */
    public void addConnectionListener(ConnectionListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry and returns whether one was found.
     */
    public boolean removeConnectionListener(ConnectionListener listener)
    {
        return listeners.remove(listener);
    }

    /**
     * Returns null before any authentication event and throws ClassCastException if a non-String
     * value was stored.
     */
    public String getSessionKey()
    {
        return (String) sessionKey;
    }

    /**
     * Holds a callback and its value so a deferred Scheduler task can call onSuccess later.
     */
    private static class OnSuccessRunnable<T> implements Runnable
    {

        private final AsyncCallback<T> asyncCallback;
        private final T arg;

        OnSuccessRunnable(AsyncCallback<T> asyncCallback, T arg)
        {
            this.asyncCallback = asyncCallback;
            this.arg = arg;
        }

        public void run()
        {
            asyncCallback.onSuccess(arg);
        }
    }

    /**
     * Holds a callback and an exception so a deferred Scheduler task can call onFailure later.
     */
    private static class OnFailureRunnable implements Runnable
    {

        private final AsyncCallback<?> asyncCallback;
        private final Exception finalException;

        OnFailureRunnable(AsyncCallback<?> asyncCallback, Exception finalException)
        {
            this.asyncCallback = asyncCallback;
            this.finalException = finalException;
        }

        public void run()
        {
            asyncCallback.onFailure(finalException);
        }
    }
}
