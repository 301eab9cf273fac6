package hmi.network.sql_lite;

import static hmi.network.sql_lite.MibConnectionOcfTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.MibUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DeviceHttpServer;
import stubs.SnmpAgent;

/**
 * jdbc:snmp over UDP and SNMP over HTTP(S) against the agent and device stand-ins, the MIB modules read through a DataResource.
 */
class MibConnectionSnmpTest
{
    private static final String USER = "admin";
    private static final String PASSWORD = "secret-12";
    private static SnmpAgent agent;
    private static DeviceHttpServer http;
    private static DeviceHttpServer https;

    @BeforeAll
    static void start() throws Exception
    {
        agent = new SnmpAgent("public", USER, PASSWORD);
        http = new DeviceHttpServer(USER, PASSWORD);
        http.setSnmpAgent(agent);
        https = new DeviceHttpServer(USER, PASSWORD, true);
        https.setSnmpAgent(agent);
    }

    @AfterAll
    static void stop() throws Exception
    {
        http.close();
        https.close();
        agent.close();
    }

    static Map<String, Object> info(Object... keyValues)
    {
        Map<String, Object> info = new HashMap<>();
        MibUtils.DataResource resource = name -> {
            InputStream in = MibConnectionSnmpTest.class.getResourceAsStream("/stubs/" + name + ".xml");
            return in != null ? in : MibUtils.STANDARD_MIBS.open(name);
        };
        info.put(MibConnection.PROP_DATA_RESOURCE, resource);
        for (int i = 0; i < keyValues.length; i += 2) {
            info.put((String) keyValues[i], keyValues[i + 1]);
        }
        return info;
    }

    static MibConnection connect(String url, String password, Object... keyValues) throws SQLException
    {
        return MibConnection.getConnection(url, new AuthenticationScheme(USER, password.getBytes()), info(keyValues));
    }

    static String udp(SnmpAgent snmpAgent, String community)
    {
        return "jdbc:snmp:udp://127.0.0.1:" + snmpAgent.getPort() + "?snmpVersion=2c&snmpCommunity=" + community;
    }

    @Test
    void selectsScalarsAndTablesOverEachTransport() throws Exception
    {
        for (String url : new String[] {udp(agent, "public"), "jdbc:snmp:http://127.0.0.1:" + http.getPort(),
            "jdbc:snmp:https://127.0.0.1:" + https.getPort() + "?DISABLE_SECURITY=true"}) {
            MibConnection c = connect(url, PASSWORD);
            MibStatement st = c.createStatement();
            assertEquals("stub-agent 72;", rows(st.executeQuery("select sysName, sysServices from SNMPv2_MIB.system")), url);
            assertEquals("1 first 10;2 second 20;", rows(st.executeQuery("select stubIndex, stubName, stubValue from STUB_TABLE_MIB.stubEntry")), url);
            assertTrue(c.isValid(5), url);
            c.close();
        }
        // the threads that receive SNMP keep no program alive after its connections are closed
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("SNMP")).allMatch(Thread::isDaemon));
    }

    @Test
    void changesTheAgentsRowsAndWritesTheDataReadOnCommit(@TempDir Path dir) throws Exception
    {
        try (SnmpAgent own = new SnmpAgent("public", USER, PASSWORD)) {
            Path file = dir.resolve("data.cfg");
            MibConnection c = connect(udp(own, "public") + "&writeDataOnCommit=true", PASSWORD, "dataOnCommitFilename", file.toString());
            MibStatement st = c.createStatement();
            assertEquals(1, st.execute("insert into STUB_TABLE_MIB.stubEntry (stubIndex, stubKey, stubName, stubValue) values (3, 'xy', 'third', 30)"));
            st.execute("update STUB_TABLE_MIB.stubEntry set stubName = 'big', stubValue = 99 where stubValue > 15");
            st.execute("delete from STUB_TABLE_MIB.stubEntry where stubIndex = 1");
            assertEquals("2 big 99 1;3 big 99 1;", rows(st.executeQuery("select stubIndex, stubName, stubValue, stubStatus from STUB_TABLE_MIB.stubEntry")));

            c.commit();
            String data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            assertTrue(data.contains("<Table name=\"stubEntry\"><Entry><Attribute name=\"stubIndex\">2</Attribute>"), data);
            assertEquals(2, data.split("<Attribute name=\"stubValue\">99</Attribute>").length - 1, data);
            c.close();
        }
    }

    @Test
    void refusedLoginWrongCommunityAndUrlWithoutPort() throws Exception
    {
        String url = "jdbc:snmp:http://127.0.0.1:" + http.getPort();
        assertEquals(MibConnection.STATE_28000, assertThrows(SQLInvalidAuthorizationSpecException.class, () -> connect(url, "wrong")).getSQLState());
        SyncCallback<MibConnection> refused = new SyncCallback<>();
        MibConnection.getConnection(url, new AuthenticationScheme(USER, "wrong".getBytes()),
                info(MibConnection.PROP_DOC_HELPER, new XmlJavaDocHelper(), MibConnection.PROP_CHANNEL_FACTORY, new MibConnection.JavaNativeFactory()), refused);
        assertEquals(MibConnection.STATE_28000, ((SQLException) assertThrows(SQLInvalidAuthorizationSpecException.class, refused::run)).getSQLState());
        // an SNMPv3 user the agent does not know: its REPORT is a refused login
        MibStatement unknown = connect("jdbc:snmp:udp://127.0.0.1:" + agent.getPort() + "?snmpVersion=3&snmpUserName=nobody", PASSWORD).createStatement();
        assertEquals(MibConnection.STATE_28000, assertThrows(SQLInvalidAuthorizationSpecException.class,
                () -> unknown.executeQuery("select sysServices from SNMPv2_MIB.system")).getSQLState());

        // the agent does not answer a wrong community: the query times out, and the connection is not valid
        MibConnection c = connect(udp(agent, "wrong"), PASSWORD, MibConnection.PROP_CHANNEL_FACTORY, new MibConnection.JavaNativeFactory(200, 1, null));
        assertThrows(SQLTimeoutException.class, () -> c.createStatement().executeQuery("select sysName from SNMPv2_MIB.system"));
        assertFalse(c.isValid(5));
        assertNotNull(connect("jdbc:snmp:udp://127.0.0.1?snmpCommunity=public", PASSWORD)); // port 161
    }

    @Test
    void selectsATableQualifiedWithItsMibWhenAnotherMibNamesItToo() throws Exception
    {
        MibConnection c = connect(udp(agent, "public"), PASSWORD);
        c.loadMib("STUB-TABLE-MIB", "STUB-OTHER-MIB"); // both define stubEntry
        assertEquals("1 first;2 second;", rows(c.createStatement().executeQuery("select stubIndex, stubName from STUB_TABLE_MIB.stubEntry")));
        c.close();
    }
}
