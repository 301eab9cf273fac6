package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.NetconfServer;
import stubs.SshCliServer;
import stubs.TelnetCliServer;
import stubs.WebServer;

/**
 * jdbc:http(s), jdbc:telnet, jdbc:ssh and NETCONF (SSH subsystem and TLS) against the stand-ins in stubs/.
 */
class MibConnectionRemoteTest {

    private static MibConnection connect(String url) throws SQLException {
        return MibConnection.getConnection(url, new AuthenticationScheme(null, null), new HashMap<>());
    }

    private static String rows(MibConnection connection, String sql) throws SQLException {
        NavigableResultSet rs = connection.createStatement().executeQuery(sql);
        StringBuilder text = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                text.append(rs.getObject(i, String.class)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
            }
        }
        return text.toString();
    }

    @Test
    void httpGetAndPostWithBasicAuthentication() throws Exception {
        try (WebServer http = new WebServer(false, "admin", "secret"); WebServer https = new WebServer(true, null, null)) {
            MibConnection c = connect("jdbc:http://admin:secret@127.0.0.1:" + http.getPort());
            assertEquals("{\"method\":\"GET\",\"uri\":\"/a?b=1\",\"body\":\"\"};", rows(c, "select * from httpget('/a?b=1')"));
            assertEquals("{\"method\":\"POST\",\"uri\":\"/p\",\"body\":\"x=1\"};", rows(c, "select * from httppost('/p', 'x=1')"));
            c.close();
            SQLException refused = assertThrows(SQLException.class,
                    () -> rows(connect("jdbc:http://admin:wrong@127.0.0.1:" + http.getPort()), "select * from httpget('/')"));
            assertEquals("28000", refused.getSQLState());
            c = connect("jdbc:https://127.0.0.1:" + https.getPort() + "?DISABLE_SECURITY=true");
            assertEquals("{\"method\":\"GET\",\"uri\":\"/j\",\"body\":\"\"};", rows(c, "select * from httpget('/j')"));
            c.close();
        }
    }

    @Test
    void commandLineOverTelnetAndSsh() throws Exception {
        try (TelnetCliServer telnet = new TelnetCliServer("admin", "private"); SshCliServer ssh = new SshCliServer("admin", "private")) {
            for (String url : new String[] {"jdbc:telnet://admin:private@127.0.0.1:" + telnet.getPort(),
                "jdbc:ssh://admin:private@127.0.0.1:" + ssh.getPort() + "?DISABLE_SECURITY=true"}) {
                MibConnection c = connect(url);
                assertEquals("one\r\ntwo\r\n;", rows(c, "select output from commandline('echo one', 'echo two') back('echo three')"), url);
                assertEquals("x1|y1;x2|y2 z;", rows(c, "select r.a, r.b from (select output from commandline('echo x1 y1', 'echo x2 y2 z')) c"
                        + " cross join lateral textarea_to_recordset(c.output) r(a text, b text)"), url);
                c.close();
            }
        }
    }

    @Test
    void netconfOverSshAndTls() throws Exception {
        try (NetconfServer server = new NetconfServer("admin", "private")) {
            server.addEntry("SNMPv2-MIB", "system", "sysName", "646576", "sysLocation", "6c6162");
            Mib mib = new Mib();
            MibUtils.load(mib, MibUtils.STANDARD_MIBS, "SNMPv2-MIB");
            Map<String, Object> info = new HashMap<>();
            info.put("DISABLE_SECURITY", "true");
            MibConnection.JavaNativeFactory factory = new MibConnection.JavaNativeFactory();
            SynchronizedXmlJavaDocHelper docHelper = new SynchronizedXmlJavaDocHelper();
            MibConnection c = new MibConnection(factory.initNETCONFDataProviderSSH("127.0.0.1", "admin", server.getSshPort(), "private".getBytes(), docHelper, info), mib, null);
            NavigableResultSet rs = c.createStatement().executeQuery("select sysName, sysLocation, sysContact from SNMPv2_MIB.system");
            assertTrue(rs.next());
            assertEquals("dev", rs.getString("sysName"));
            assertEquals("lab", rs.getString("sysLocation"));
            assertNull(rs.getObject("sysContact", String.class));
            assertFalse(rs.next());
            c.close();

            c = new MibConnection(new SQLSyncMopsDataProvider(factory.createNetconfTLSChannel("127.0.0.1", server.getTlsPort(), info), docHelper, info), mib, null);
            assertEquals("dev;", rows(c, "select sysName from SNMPv2_MIB.system"));
            c.close();
            SQLException refused = assertThrows(SQLException.class, () -> factory.createNetconfTLSChannel("127.0.0.1", server.getTlsPort(), new HashMap<>()));
            assertEquals("08M12", refused.getSQLState());
        }
    }

    @Test
    void eachSelectOfAUnionReadsItsOwnAnswer() throws Exception {
        try (WebServer http = new WebServer(false, null, null); TelnetCliServer telnet = new TelnetCliServer("admin", "private")) {
            MibConnection c = connect("jdbc:http://127.0.0.1:" + http.getPort());
            assertEquals("{\"method\":\"GET\",\"uri\":\"/b\",\"body\":\"\"};{\"method\":\"POST\",\"uri\":\"/a\",\"body\":\"x\"};",
                    rows(c, "select * from httpget('/b') union select * from httppost('/a', 'x')"));
            c.close();
            c = connect("jdbc:telnet://admin:private@127.0.0.1:" + telnet.getPort());
            assertEquals("b\r\n;a\r\n;", rows(c, "select output from commandline('echo b') union select output from commandline('echo a')"));
            c.close();
        }
    }
}
