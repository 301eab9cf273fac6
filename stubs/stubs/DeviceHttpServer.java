// Stand-in for a device's web server: HTTP/1.1 on 127.0.0.1 with a free port, several requests per connection, plain
// or over TLS (https: a self-signed certificate for 127.0.0.1, made by the JDK's keytool at the first start).
// The MOPS login, logout and password change (/mops_login, /mops_logout, /mops_changePassword) and the session check
// of /mops_data go to hmi.network.mops.MopsServerAuthenticator, the device side of the code itself; here it accepts one
// user and password and can demand a password change before login. POST /base/hmlogin_snmp.html, the SNMP-over-HTTP
// login, is answered with a ConnectionInfo document; after it, on the same connection, POST /base/snmp
// (SnmpOverHttpChannel.SNMP_URI) carries one SNMP message each way, answered by an SnmpAgent (setSnmpAgent). GET
// /mibs.xml (no login) and POST /mops_data past the session check are answered by MopsData (400 Bad Request for a
// document the MOPS schema refuses); expireSessions() makes the device forget the sessions used so far. Everything
// else gets 404 Not Found: answer() is the place to add more.
package stubs;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.Query;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.mops.MopsAuthenticatorUtils;
import hmi.network.mops.MopsServerAuthenticator;
import hmi.network.table.snmp.SnmpOverHttpChannel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceHttpServer implements AutoCloseable
{
    public static final String SNMP_LOGIN_URI = "/base/hmlogin_snmp.html";
    public static final String MIBS_URI = "/mibs.xml";
    public static final String MOPS_DATA_URI = "/mops_data";

    private static SSLContext tlsContext;

    private final ServerSocket serverSocket;
    private final String user;
    private final String password;
    private final DeviceAuthenticator mopsAuthenticator = new DeviceAuthenticator();
    private final XmlDocHelper docHelper = new SynchronizedXmlJavaDocHelper();
    private final MopsData mopsData = new MopsData();
    /** the session keys the device has seen in use, and those it has forgotten */
    private final Set<String> usedKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> expiredKeys = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionCount = new AtomicInteger();
    private volatile boolean forcePasswordChange;
    private volatile SnmpAgent snmpAgent;
    /** whether the connection served by this thread has passed the SNMP-over-HTTP login */
    private final ThreadLocal<Boolean> snmpSession = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public DeviceHttpServer(String user, String password) throws IOException
    {
        this(user, password, false);
    }

    /**
     * @param https whether to speak TLS
     */
    public DeviceHttpServer(String user, String password, boolean https) throws IOException
    {
        this.user = user;
        this.password = password;
        InetAddress address = InetAddress.getByName("127.0.0.1");
        serverSocket = https ? tlsContext().getServerSocketFactory().createServerSocket(0, 50, address) : new ServerSocket(0, 50, address);
        serveConnections(serverSocket, "http-stub", this::serve);
    }

    /**
     * The device side of the MOPS login with this stand-in's account.
     */
    private class DeviceAuthenticator extends MopsServerAuthenticator
    {
        @Override
        protected boolean isFPC()
        {
            return forcePasswordChange;
        }

        @Override
        protected String checkMopsAccess(MopsAuthenticatorUtils.LoginRequest loginRequest)
        {
            return user.equals(loginRequest.getUsername()) && password.equals(loginRequest.getPassword()) ? "Administrator" : null;
        }

        @Override
        protected String getSessionKey(HttpMessage msg)
        {
            String key = super.getSessionKey(msg);
            if (key == null || expiredKeys.contains(key)) {
                return null;
            }
            usedKeys.add(key);
            return key;
        }

        Authenticator.ProcessResponse checkSession(HttpMessage request) throws IOException
        {
            return verify(getSessionKey(request));
        }
    }

    /**
     * A TLS context with a self-signed certificate for 127.0.0.1, made once by the JDK's keytool in a temporary key
     * store; the stand-ins that speak TLS share it.
     */
    static synchronized SSLContext tlsContext() throws IOException
    {
        if (tlsContext == null) {
            File store = File.createTempFile("device-stub", ".p12");
            store.delete();
            try {
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass", "-alias", "device", "-keyalg", "EC",
                        "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keyStore.load(in, "stubpass".toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, "stubpass".toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), null, null);
                tlsContext = context;
            } catch (GeneralSecurityException | InterruptedException ex) {
                throw new IOException(ex);
            } finally {
                store.delete();
            }
        }
        return tlsContext;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the number of connections accepted so far
     */
    public int getConnectionCount()
    {
        return connectionCount.get();
    }

    /**
     * Whether a MOPS login is answered with the demand to change the password first.
     */
    public void setForcePasswordChange(boolean forcePasswordChange)
    {
        this.forcePasswordChange = forcePasswordChange;
    }

    /**
     * Makes the device forget the MOPS sessions used so far, as after their idle timeout: requests with their keys get
     * 401 Unauthorized.
     */
    public void expireSessions()
    {
        expiredKeys.addAll(usedKeys);
    }

    /**
     * The agent that answers SNMP over HTTP; its SNMPv3 user should be this stand-in's account.
     */
    public void setSnmpAgent(SnmpAgent snmpAgent)
    {
        this.snmpAgent = snmpAgent;
    }

    /**
     * Accepts connections on a daemon thread until the server socket is closed; each connection is served on a daemon
     * thread of its own. The stand-ins on plain or TLS sockets share it.
     */
    static void serveConnections(ServerSocket serverSocket, String name, Consumer<Socket> serve)
    {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve.accept(socket), name + "-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket)
    {
        connectionCount.incrementAndGet();
        sockets.add(socket);
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                HttpMessage request;
                try {
                    request = new HttpMessage(in);
                } catch (IOException ex) {
                    return; // the client has closed the connection
                }
                out.write(answer(request).getCompleteMsg());
                out.flush();
            }
        } catch (IOException ex) {
            // connection lost
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * The session check of a request past the MOPS login: processed (401 Unauthorized) unless it carries the key of a
     * session.
     */
    protected Authenticator.ProcessResponse checkSession(HttpMessage request) throws IOException
    {
        return mopsAuthenticator.checkSession(request);
    }

    protected HttpMessage answer(HttpMessage request) throws IOException
    {
        String uri = request.getRequestURI();
        if (mopsAuthenticator.getRequestURIs().contains(uri)) {
            Authenticator.ProcessResponse processed = mopsAuthenticator.process(request);
            if (processed.isProcessed()) {
                return processed.getResponse();
            }
            if (MOPS_DATA_URI.equals(uri)) {
                return mopsData(request);
            }
        } else if (MIBS_URI.equals(uri) && request.getMethod() == HttpMessage.Method.GET) {
            return content(mopsData.getMibsXml(), "text/xml");
        } else if (SNMP_LOGIN_URI.equals(uri) && request.getMethod() == HttpMessage.Method.POST) {
            return snmpLogin(request);
        } else if (SnmpOverHttpChannel.SNMP_URI.equals(uri) && request.getMethod() == HttpMessage.Method.POST) {
            return snmp(request);
        }
        return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_NOT_FOUND);
    }

    private HttpMessage mopsData(HttpMessage request) throws IOException
    {
        String answer = mopsData.answer(new String(request.getContentData(), StandardCharsets.UTF_8));
        if (answer == null) {
            return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
        }
        return content(answer.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    static HttpMessage content(byte[] content, String contentType)
    {
        HttpMessage response = new HttpMessage(HttpMessage.StatusCode.ST_SUCCESS_OK, content);
        response.setRequestProperty(HttpMessage.PARAM_CONTENT_TYPE, contentType);
        return response;
    }

    private HttpMessage snmpLogin(HttpMessage request) throws IOException
    {
        Query form = Query.parse(new String(request.getContentData(), StandardCharsets.UTF_8));
        String username = form.getStringValue("username");
        boolean access = user.equals(username) && password.equals(form.getStringValue("password"));
        snmpSession.set(access);
        return content(new ConnectionInfo(access, username).toXml(docHelper).getBytes(StandardCharsets.UTF_8), "text/xml");
    }

    private HttpMessage snmp(HttpMessage request) throws IOException
    {
        if (!snmpSession.get()) {
            return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_UNAUTHORIZED);
        }
        byte[] answer = snmpAgent == null ? null : snmpAgent.process(request.getContentData());
        if (answer == null) {
            return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE);
        }
        return content(answer, SnmpOverHttpChannel.CONTENT_TYPE);
    }

    @Override
    public void close() throws IOException
    {
        serverSocket.close();
        mopsAuthenticator.stop();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        String u = args.length > 0 ? args[0] : "admin";
        String p = args.length > 1 ? args[1] : "private12";
        boolean https = args.length > 2 && "https".equals(args[2]);
        DeviceHttpServer server = new DeviceHttpServer(u, p, https);
        SnmpAgent agent = new SnmpAgent("public", u, p);
        server.setSnmpAgent(agent);
        System.out.println("Device " + (https ? "HTTPS" : "HTTP") + " stand-in on 127.0.0.1:" + server.getPort() + " (user " + u + ", password " + p + "; SNMP over HTTP"
                + " answered by an SNMP agent stand-in also on UDP 127.0.0.1:" + agent.getPort() + ")");
        Thread.currentThread().join();
    }
}
