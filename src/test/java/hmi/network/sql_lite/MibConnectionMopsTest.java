package hmi.network.sql_lite;

import static hmi.network.sql_lite.MibConnectionOcfTest.dml;
import static hmi.network.sql_lite.MibConnectionOcfTest.query;
import static hmi.network.sql_lite.MibConnectionOcfTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.table.LoginException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.DeviceHttpServer;

/**
 * jdbc:mops against the device stand-in: MIBs from /mibs.xml, MOPS login, SELECT and DML as MOPS XML on /mops_data,
 * blocking and with callbacks, commit to a file, refused login and expired session.
 */
class MibConnectionMopsTest {

    static final String ROWS = "select stubIndex, stubName, stubValue, stubStatus from STUB_TABLE_MIB.stubEntry";
    static final String UPDATE = "update STUB_TABLE_MIB.stubEntry set stubValue = 11 where stubIndex = 1";
    static final String INSERT = "insert into STUB_TABLE_MIB.stubEntry (stubIndex, stubKey, stubName, stubValue) values (3, 'x', 'third', 30)";
    static final String DELETE = "delete from STUB_TABLE_MIB.stubEntry where stubIndex = 2";
    static final String SYSTEM = "select sysName, sysLocation from SNMPv2_MIB.system";
    static final String CHANGED = "1 first 11 1;3 third 30 1;";

    static MibConnection connect(DeviceHttpServer server, String password, Map<String, Object> info) throws SQLException {
        return MibConnection.getConnection("jdbc:mops:http://admin:" + password + "@127.0.0.1:" + server.getPort(), new AuthenticationScheme(null, null), info);
    }

    static SyncCallback<MibConnection> connect(DeviceHttpServer server, String password) {
        Map<String, Object> info = new HashMap<>();
        info.put(MibConnection.PROP_CHANNEL_FACTORY, new MibConnection.JavaNativeFactory());
        info.put(MibConnection.PROP_DOC_HELPER, new SynchronizedXmlJavaDocHelper());
        SyncCallback<MibConnection> connected = new SyncCallback<>();
        MibConnection.getConnection("jdbc:mops:https://admin:" + password + "@127.0.0.1:" + server.getPort() + "?DISABLE_SECURITY=true",
                new AuthenticationScheme(null, null), info, connected);
        return connected;
    }

    @Test
    void blockingConnectionReadsWritesAndCommits() throws Exception {
        File file = File.createTempFile("mops", ".cfg");
        file.deleteOnExit();
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            Map<String, Object> info = new HashMap<>();
            info.put("writeDataOnCommit", "true");
            info.put("dataOnCommitFilename", file.getPath());
            MibConnection c = connect(server, "secret", info);
            MibStatement s = c.createStatement();
            assertEquals("stub-device lab;", rows(s.executeQuery(SYSTEM)));
            assertEquals("1 first 10 1;2 second 20 1;", rows(s.executeQuery(ROWS)));
            assertEquals("", rows(s.executeQuery("select stubCount from STUB_TABLE_MIB.stubObjects"))); // a scalar no device holds
            c.commit();
            String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(written.contains("<Attribute name=\"sysName\">73 74 75 62 2D 64 65 76 69 63 65</Attribute></Scalar>"), written);
            assertTrue(written.contains("<Table name=\"stubEntry\"><Entry><Attribute name=\"stubIndex\">1</Attribute>"), written);
            assertTrue(written.contains("<Scalar name=\"stubObjects\"><Attribute exception=\"noSuchObject\" name=\"stubCount\"/></Scalar>"), written);

            assertEquals(1, s.execute(UPDATE)); // the active row is set notInService, written and set active again
            assertEquals(1, s.execute(INSERT));
            assertEquals(1, s.execute(DELETE));
            assertEquals(1, s.execute("update SNMPv2_MIB.system set sysLocation = 'hall'"));
            assertEquals(CHANGED, rows(s.executeQuery(ROWS)));
            assertEquals("stub-device hall;", rows(s.executeQuery(SYSTEM)));
            // the device refuses to create a row that exists
            assertEquals("inconsistentValue", assertThrows(SQLException.class, () -> s.execute(INSERT)).getMessage());
            c.close();
        }
    }

    @Test
    void callbackConnectionOverHttps() throws Exception {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret", true)) {
            SyncCallback<MibConnection> connected = connect(server, "secret");
            connected.run();
            MibStatement s = connected.getResult().createStatement();
            assertEquals("1 first 10 1;2 second 20 1;", query(s, ROWS));
            assertEquals(1, dml(s, UPDATE));
            assertEquals(1, dml(s, INSERT));
            assertEquals(1, dml(s, DELETE));
            assertEquals(1, dml(s, "update SNMPv2_MIB.system set sysLocation = 'hall'"));
            assertEquals(CHANGED, query(s, ROWS));
            assertEquals("stub-device hall;", query(s, SYSTEM));
            SyncCallback<Object> closed = new SyncCallback<>();
            connected.getResult().close(closed);
            closed.run();

            SyncCallback<MibConnection> refused = connect(server, "wrong");
            assertEquals(LoginException.Type.AUTHORIZATION_FAILED, assertThrows(LoginException.class, refused::run).getType());
        }
    }

    @Test
    void refusedLoginAndExpiredSession() throws Exception {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            assertEquals("28000", assertThrows(SQLInvalidAuthorizationSpecException.class, () -> connect(server, "wrong", new HashMap<>())).getSQLState());
            Map<String, Object> info = new HashMap<>();
            info.put(MibConnection.PROP_AUTO_RELOGIN, "true");
            MibStatement relogin = connect(server, "secret", info).createStatement();
            info.put(MibConnection.PROP_AUTO_RELOGIN, "false");
            MibStatement once = connect(server, "secret", info).createStatement();
            relogin.executeQuery(SYSTEM);
            once.executeQuery(SYSTEM);
            server.expireSessions();
            assertEquals("stub-device lab;", rows(relogin.executeQuery(SYSTEM)));
            assertEquals("28000", assertThrows(SQLInvalidAuthorizationSpecException.class, () -> once.executeQuery(SYSTEM)).getSQLState());
        }
    }

    @Test
    void aStringWithAQuoteIsWritten() throws Exception {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            MibStatement s = connect(server, "secret", new HashMap<>()).createStatement();
            assertEquals(1, s.execute("update STUB_TABLE_MIB.stubEntry set stubName = 'a\"b' where stubIndex = 1"));
            assertEquals("1 a\"b 10 1;2 second 20 1;", rows(s.executeQuery(ROWS)));
        }
    }

    @Test
    void oneRequestTakesTheIndexFromItsComparison() throws Exception {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret", true)) {
            SyncCallback<MibConnection> connected = connect(server, "secret");
            connected.run();
            MibStatement s = connected.getResult().createStatement();
            Properties oneRequest = new Properties();
            oneRequest.put("PROP_SINGLE_REQUEST", Boolean.TRUE);
            assertEquals(1, dml(s, "update STUB_TABLE_MIB.stubEntry set stubValue = 12 where stubName = 'first' and stubIndex = 1", oneRequest));
            assertEquals("1 first 12 1;2 second 20 1;", query(s, ROWS));
        }
    }

    @Test
    void orderByGoesOnToTheNextKeyWhereRowsHaveNoValue() throws Exception {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            MibStatement s = connect(server, "secret", new HashMap<>()).createStatement();
            s.execute("insert into STUB_TABLE_MIB.stubEntry (stubIndex, stubKey, stubValue) values (3, 'x', 30)");
            s.execute("insert into STUB_TABLE_MIB.stubEntry (stubIndex, stubKey, stubValue) values (4, 'y', 40)");
            assertEquals("3 Null 30;4 Null 40;1 first 10;2 second 20;",
                    rows(s.executeQuery("select stubIndex, stubName, stubValue from STUB_TABLE_MIB.stubEntry order by stubName, stubValue")));
        }
    }
}
