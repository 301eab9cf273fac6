// Stand-in for a device's NETCONF server (RFC 6241, 1.0 framing: messages ended by "]]>]]>"), on 127.0.0.1 with two
// free ports: the SSH subsystem "netconf" (Apache MINA sshd, password login, the algorithms trilead-ssh2 build222
// speaks, as SshCliServer) and a TLS socket (DeviceHttpServer's self-signed certificate, no client certificate). After
// the hello exchange each <rpc message-id> with a MOPS get-config is answered by an <rpc-reply> with the same id whose
// MIBData holds, for each requested MIB/Node, the stand-in's entries with the requested (Get) attributes; an attribute
// it does not hold gets error="noSuchName", a node it does not hold is left out. Other operations get an rpc-error.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetconfServer implements AutoCloseable
{
    static final String END_OF_MESSAGE = "]]>]]>";
    private static final String NETCONF_NAMESPACE = "urn:ietf:params:xml:ns:netconf:base:1.0";
    private static final String MOPS_NAMESPACE = "urn:x-mops:1.0";

    private final SshServer sshd;
    private final SSLServerSocket tlsSocket;
    /** "MIB/Node" to its entries, each attribute name to its value in ASN.1 text form */
    private final Map<String, List<Map<String, String>>> data = new ConcurrentHashMap<>();
    private final AtomicInteger sessionCount = new AtomicInteger();

    public NetconfServer(String user, String password) throws IOException
    {
        sshd = SshCliServer.server(user, password);
        sshd.setSubsystemFactories(Collections.singletonList(new SubsystemFactory()
        {
            @Override
            public String getName()
            {
                return "netconf";
            }

            @Override
            public Command createSubsystem(ChannelSession channel)
            {
                return new SshCliServer.StreamCommand("netconf-ssh-stub-session", NetconfServer.this::serve);
            }
        }));
        sshd.start();
        tlsSocket = (SSLServerSocket) DeviceHttpServer.tlsContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        DeviceHttpServer.serveConnections(tlsSocket, "netconf-tls-stub", socket -> {
            try (Socket s = socket) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException ex) {
                // the client went away
            }
        });
    }

    public int getSshPort()
    {
        return sshd.getPort();
    }

    public int getTlsPort()
    {
        return tlsSocket.getLocalPort();
    }

    /**
     * Adds an entry to a node (table or scalar group), e.g. ("SNMPv2-MIB", "system", "sysName", "646576") for "dev".
     *
     * @param namesAndValues attribute name, value in ASN.1 text form (octet strings as hex pairs, numbers in decimal),
     * name, value, ...
     */
    public void addEntry(String mib, String node, String... namesAndValues)
    {
        Map<String, String> entry = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            entry.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        data.computeIfAbsent(mib + "/" + node, k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
    }

    /**
     * One NETCONF session: hello both ways, then an answer to each rpc until the client closes.
     */
    private void serve(InputStream in, OutputStream out) throws IOException
    {
        write(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><hello xmlns=\"" + NETCONF_NAMESPACE + "\"><capabilities>"
                + "<capability>urn:ietf:params:netconf:base:1.0</capability></capabilities><session-id>"
                + sessionCount.incrementAndGet() + "</session-id></hello>");
        // The client's hello is read but never checked: its capabilities are ignored and framing
        // stays 1.0 whatever it offers, and a session-id in it does not end the session as RFC
        // 6241 asks of a server.
        if (readMessage(in) == null) {
            return;
        }
        byte[] message;
        while ((message = readMessage(in)) != null) {
            write(out, answer(message));
        }
    }

    private String answer(byte[] message) throws IOException
    {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(message));
        } catch (Exception ex) {
            throw new IOException("Not an XML message: " + new String(message, StandardCharsets.UTF_8), ex);
        }
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rpc-reply xmlns=\"").append(NETCONF_NAMESPACE)
                .append("\" message-id=\"").append(escape(doc.getDocumentElement().getAttribute("message-id"))).append("\">");
        // Only the MOPS get-config is served. A standard operation such as close-session also gets
        // this rpc-error, where an RFC 6241 server answers <ok/> and ends the session; here the
        // session ends only when the client closes its side.
        if (doc.getElementsByTagNameNS(MOPS_NAMESPACE, "get-config").getLength() == 0) {
            reply.append("<rpc-error><error-type>protocol</error-type><error-tag>operation-not-supported</error-tag>"
                    + "<error-severity>error</error-severity></rpc-error>");
        } else {
            reply.append("<MIBData xmlns=\"").append(MOPS_NAMESPACE).append("\">");
            NodeList mibs = doc.getElementsByTagNameNS(MOPS_NAMESPACE, "MIB");
            for (int m = 0; m < mibs.getLength(); m++) {
                Element mib = (Element) mibs.item(m);
                reply.append("<MIB name=\"").append(escape(mib.getAttribute("name"))).append("\">");
                NodeList nodes = mib.getElementsByTagNameNS(MOPS_NAMESPACE, "Node");
                for (int n = 0; n < nodes.getLength(); n++) {
                    appendNode(reply, mib.getAttribute("name"), (Element) nodes.item(n));
                }
                reply.append("</MIB>");
            }
            reply.append("</MIBData>");
        }
        return reply.append("</rpc-reply>").toString();
    }

    private void appendNode(StringBuilder reply, String mib, Element node)
    {
        List<Map<String, String>> entries = data.get(mib + "/" + node.getAttribute("name"));
        if (entries == null) {
            return;
        }
        reply.append("<Node name=\"").append(escape(node.getAttribute("name"))).append("\">");
        NodeList gets = node.getElementsByTagNameNS(MOPS_NAMESPACE, "Get");
        synchronized (entries) {
            for (Map<String, String> entry : entries) {
                reply.append("<Entry>");
                for (int g = 0; g < gets.getLength(); g++) {
                    String name = ((Element) gets.item(g)).getAttribute("name");
                    String value = entry.get(name);
                    reply.append("<Attribute name=\"").append(escape(name))
                            .append(value == null ? "\" error=\"noSuchName\"/>" : "\">" + escape(value) + "</Attribute>");
                }
                reply.append("</Entry>");
            }
        }
        reply.append("</Node>");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void write(OutputStream out, String message) throws IOException
    {
        out.write((message + END_OF_MESSAGE).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * @return the message without its end marker, or null when the input ends
     */
    private static byte[] readMessage(InputStream in) throws IOException
    {
        byte[] marker = END_OF_MESSAGE.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            message.write(b);
            byte[] data = message.toByteArray();
            if (data.length >= marker.length && Arrays.equals(data, data.length - marker.length, data.length, marker, 0, marker.length)) {
                return Arrays.copyOf(data, data.length - marker.length);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException
    {
        tlsSocket.close();
        sshd.stop(true);
    }

    /**
     * Arguments: [user [password]], default admin / private. Holds the SNMPv2-MIB system group with sysName "stub",
     * sysLocation "lab" and sysServices 72.
     */
    public static void main(String[] args) throws Exception
    {
        String u = args.length > 0 ? args[0] : "admin";
        String p = args.length > 1 ? args[1] : "private";
        NetconfServer server = new NetconfServer(u, p);
        server.addEntry("SNMPv2-MIB", "system", "sysName", "73747562", "sysLocation", "6c6162", "sysServices", "72");
        System.out.println("NETCONF stand-in on 127.0.0.1: SSH subsystem netconf on port " + server.getSshPort() + " (user " + u
                + ", password " + p + "), TLS on port " + server.getTlsPort());
        Thread.currentThread().join();
    }
}
