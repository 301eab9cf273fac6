/*
 * Runs MibConnection with a jdbc:json-rpc URL against a local JsonRpcDeviceServer, over http and
 * https and through both the blocking getConnection and the callback variant. The tests check how
 * a failed login is reported and that the device's get method shows up as a table. They also check
 * that SQL insert, update, delete and call statements reach the add, set, del and reset methods,
 * and that server error replies become SQL exceptions. Commit can write the rows read to a file.
 * Each test starts its own server, so the rows begin as port1 and port2.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.table.LoginException;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.JsonRpcDeviceServer;

/**
 * jdbc:json-rpc against the JSON-RPC device stand-in: login, spec, queries and the spec's set/add/del and callable methods.
 */
class MibConnectionJsonRpcTest {

    /**
     * Puts DISABLE_SECURITY into the caller's info map on both paths. The callback path also needs
     * a doc helper and a channel factory, and reads the connection only after the SyncCallback's
     * run has returned.
     */
    static MibConnection connect(JsonRpcDeviceServer server, String scheme, boolean callback, String password, Map<String, Object> info) throws Exception {
        String url = "jdbc:json-rpc:" + scheme + "://127.0.0.1:" + server.getPort();
        AuthenticationScheme account = new AuthenticationScheme("admin", password.getBytes());
        info.put("DISABLE_SECURITY", "true");
        if (!callback) {
            return MibConnection.getConnection(url, account, info);
        }
        info.put(MibConnection.PROP_DOC_HELPER, new XmlJavaDocHelper());
        info.put(MibConnection.PROP_CHANNEL_FACTORY, new MibConnection.JavaNativeFactory());
        SyncCallback<MibConnection> connected = new SyncCallback<>();
        MibConnection.getConnection(url, account, info, connected);
        connected.run();
        return connected.getResult();
    }

    @ParameterizedTest
    @ValueSource(strings = {"http", "https"})
    void connectsQueriesAndWritesOnCommit(String scheme) throws Exception {
        try (JsonRpcDeviceServer server = new JsonRpcDeviceServer("admin", "secret", scheme.equals("https"))) {
            File file = File.createTempFile("json-rpc", ".json");
            file.deleteOnExit();
            List<String> changed = new ArrayList<>();
            Map<String, Object> info = new HashMap<>();
            info.put(MibConnection.PROP_META_DATA_CHANGED_LISTENER, (JsonSpecMetaDataChangedListener) e -> changed.add(e.getName()));
            info.put("writeDataOnCommit", "true");
            info.put("dataOnCommitFilename", file.getPath());
            MibConnection blocking = connect(server, scheme, false, "secret", info);
            // The blocking and the callback connection are checked the same way. The callback one
            // gets a fresh map without the commit settings.
            for (MibConnection c : Arrays.asList(blocking, connect(server, scheme, true, "secret", new HashMap<>()))) {
                assertEquals("[demo\\_conf\\_get]", c.getClientInfo("methods")); // demo.conf.set etc. take params
                // The rows helper writes each row's values separated by spaces and ends each row
                // with ";". Mode appears as its number here (1 and 0).
                assertEquals("1 port1 true 1;2 port2 false 0;", MibConnectionOcfTest.rows(c.createStatement().executeQuery("select * from [demo\\_conf\\_get]")));
            }
            // The listener received the names of the spec's columns.
            assertTrue(changed.containsAll(Arrays.asList("Id", "Name", "Enabled", "Mode")));
            // Commit writes the rows read through get to the file, keyed by table name, with Mode
            // as its label ("on", "off"). Whitespace is stripped so the comparison does not depend
            // on formatting.
            blocking.commit();
            String written = new String(Files.readAllBytes(file.toPath())).replaceAll("\\s", "");
            assertEquals("{\"demo\\\\_conf\\\\_get\":[{\"key\":1,\"val\":{\"Name\":\"port1\",\"Enabled\":true,\"Mode\":\"on\"}},"
                    + "{\"key\":2,\"val\":{\"Name\":\"port2\",\"Enabled\":false,\"Mode\":\"off\"}}]}", written);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void changesDataThroughTheSpecsMethods(boolean callback) throws Exception {
        try (JsonRpcDeviceServer server = new JsonRpcDeviceServer("admin", "secret", false)) {
            Exception denied = assertThrows(Exception.class, () -> connect(server, "http", callback, "wrong", new HashMap<>()));
            // The blocking path reports a refused login as an SQLException with SQLState 28000
            // (invalid authorization). The callback path reports it as a LoginException of type
            // AUTHORIZATION_FAILED.
            assertTrue(callback ? ((LoginException) denied).getType() == LoginException.Type.AUTHORIZATION_FAILED : "28000".equals(((SQLException) denied).getSQLState()));
            MibStatement st = connect(server, "http", callback, "secret", new HashMap<>()).createStatement();
            // Id 3000000000 exceeds the int range, so it has to travel as a long; the server's row
            // key is 3000000000L. Mode 1 is stored as "on".
            assertEquals(1, st.execute("insert into [demo\\_conf\\_add] (Id, Name, Enabled, Mode) values (3000000000, 'uplink', true, 1)"));
            assertEquals("{\"Name\":\"uplink\",\"Enabled\":true,\"Mode\":\"on\"}", server.getRows().get(3000000000L).toString());
            // Two rows have Enabled = true (port1 and the new row), so two rows are updated.
            assertEquals(2, st.execute("update [demo\\_conf\\_set] set Name = 'x', Mode = 0 where Enabled = true"));
            assertEquals("{\"Name\":\"x\",\"Enabled\":true,\"Mode\":\"off\"}", server.getRows().get(3000000000L).toString());
            // Deleting port2 leaves the keys 1 and 3000000000.
            assertEquals(1, st.execute("delete from [demo\\_conf\\_del] where Name = 'port2'"));
            assertEquals("[1, 3000000000]", server.getRows().keySet().toString());
            // reset(1) clears row 1 to an empty name, false and "off".
            assertEquals(1, st.execute("call [demo\\_conf\\_reset](1)"));
            assertEquals("{\"Name\":\"\",\"Enabled\":false,\"Mode\":\"off\"}", server.getRows().get(1L).toString());

            // error replies
            SQLException refused = assertThrows(SQLJsonRequestException.class, () -> st.execute("call [demo\\_conf\\_reset](7)"));
            // The JSON-RPC error code and message are passed through unchanged into the
            // SQLException.
            assertEquals(JsonRpcDeviceServer.NO_SUCH_ROW, refused.getErrorCode());
            assertEquals("No such entry: 7", refused.getMessage());
            // An unknown column is sent on and refused by the server with INVALID_PARAMS.
            refused = assertThrows(SQLJsonRequestException.class, () -> st.execute("update [demo\\_conf\\_set] set Speed = 1 where Id = 1"));
            assertEquals(JsonRpcDeviceServer.INVALID_PARAMS, refused.getErrorCode());
            // Selecting from a method that takes parameters is refused with a message starting
            // "Server error".
            assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("select * from [demo\\_conf\\_reset]")).getMessage().startsWith("Server error"));
        }
    }

    @Test
    void anArrayOfStringsWithAQuoteIsReadBack() throws Exception {
        try (JsonRpcDeviceServer server = new JsonRpcDeviceServer("admin", "secret", false)) {
            MibConnection c = connect(server, "http", false, "secret", new HashMap<>());
            // The array with an embedded quote is written as an SQL literal and parsed back as a
            // call statement. The round trip must give the same two strings, so quoting and
            // unquoting have to match.
            CallStmt call = c.getSQLProcessor().computeSingleChecked("call [demo\\_conf\\_reset](" + SQLUtils.convertToSQLparseableValue(new Object[] {"a\"b", "c"}) + ")", CallStmt.class);
            assertArrayEquals(new Object[] {"a\"b", "c"}, (Object[]) call.getArguments().get(0));
        }
    }

    @Test
    void columnQualifiedWithItsTablesAliasIsNotClaimedByAnUnaliasedTable() throws Exception {
        try (JsonRpcDeviceServer server = new JsonRpcDeviceServer("admin", "secret", false)) {
            MibStatement st = connect(server, "http", false, "secret", new HashMap<>()).createStatement();
            // The table is joined with itself, once with alias c and once without. c.Name belongs
            // only to the aliased instance, so each name appears once and not twice.
            assertEquals("port1;port2;", MibConnectionOcfTest.rows(st.executeQuery("select c.Name from [demo\\_conf\\_get] c natural join [demo\\_conf\\_get]")));
        }
    }
}
