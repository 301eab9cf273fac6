/*
 * Tests SnmpDataProvider, which fills and writes MibTable rows over a ClientChannel, against a
 * local SNMP agent that knows the community "public" and one v3 user. One MultiChannelHandler and
 * one Mib are set up before all tests and shared by them; table() links each table to its
 * provider, and await() turns each asynchronous table operation into a blocking wait. The tests
 * cover reads with v1, v2c and v3 over UDP and over HTTP after login, writes of changed values,
 * row creation and deletion through the status column, and errors from the agent, from value
 * checks and from timeouts.
 */
package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.sql_lite.SnmpOverHttpClientAuthenticator;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DeviceHttpServer;
import stubs.SnmpAgent;

class SnmpDataProviderTest
{
    private static final String USER = "admin";
    private static final String PASSWORD = "secret-12";
    private static final ObjectName SYSTEM = new ObjectName("SNMPv2-MIB::system");
    private static final ObjectName STUB_ENTRY = new ObjectName("STUB-TABLE-MIB::stubEntry");

    private static SnmpAgent agent;
    private static MultiChannelHandler handler;
    /**
     * Filled once in start() before any test builds a table from it.
     */
    private static Mib mib = new Mib();

    @BeforeAll
    static void start() throws Exception
    {
        agent = new SnmpAgent("public", USER, PASSWORD);
        handler = new MultiChannelHandler(1, -1);
        // Each MIB name is looked up first as an XML resource under /stubs/, so STUB-TABLE-MIB
        // comes from the test resources; any name not found there is opened from the standard
        // MIBs.
        MibUtils.load(mib, name -> {
            InputStream in = SnmpDataProviderTest.class.getResourceAsStream("/stubs/" + name + ".xml");
            return in != null ? in : MibUtils.STANDARD_MIBS.open(name);
        }, "SNMPv2-MIB", "STUB-TABLE-MIB");
    }

    @AfterAll
    static void stop() throws Exception
    {
        agent.close();
        // The handler's Snmp is closed after the agent, once all tests have used the shared
        // handler.
        handler.getSnmp().close();
    }

    /**
     * Timeout is in milliseconds, and retries counts repeats after the first try:
     * errorsOfTheAgentAndOfTheSyntax relies on 200 ms with 2 retries taking at least 600 ms.
     */
    private static ClientChannel udp(int timeout, int retries)
    {
        return new CommandRequesterChannel(new InetSocketAddress("127.0.0.1", agent.getPort()), timeout, retries, handler);
    }

    /**
     * Arguments alternate key and value, e.g. props("snmpCommunity", "public") gives
     * {snmpCommunity=public}; an odd count throws ArrayIndexOutOfBoundsException at keyValues[i +
     * 1], and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> props(Object... keyValues)
    {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * SNMPv3 settings for the agent's user, with MD5 authentication by the same password the agent
     * was started with.
     */
    private static final Map<String, Object> V3 = props("snmpVersion", "3", "snmpUserName", USER, "authentication", "MD5",
            "authenticationPassword", PASSWORD, "privacy", "");

    private static MibTable table(ClientChannel channel, Map<String, Object> props, ObjectName name, String... columns)
    {
        // The column list is passed to MibTable only when the caller names columns; otherwise the
        // two-argument constructor is used.
        MibTable table = columns.length == 0 ? new MibTable(mib, name) : new MibTable(mib, name, columns);
        // The provider gets the table and the table gets the provider, so both are linked before
        // any refresh or write.
        table.setDataProvider(new SnmpDataProvider(channel, props, table));
        return table;
    }

    /** Runs a table operation and waits for its callback; a failure is thrown as the ExecutionException's cause. */
    private static void await(Consumer<TableAsyncCallback> operation) throws Exception
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        operation.accept(new TableAsyncCallback()
        {
            @Override
            public void onSuccess()
            {
                done.complete(null);
            }

            @Override
            public void onFailure(Exception caught)
            {
                done.completeExceptionally(caught);
            }
        });
        // The 10-second bound makes a callback that never fires fail the test with a
        // TimeoutException instead of hanging.
        done.get(10, TimeUnit.SECONDS);
    }

    private static Exception failure(Consumer<TableAsyncCallback> operation)
    {
        // If the operation succeeds, assertThrows fails the test; otherwise the callback's
        // exception is unwrapped from the ExecutionException.
        return (Exception) assertThrows(ExecutionException.class, () -> await(operation)).getCause();
    }

    /** The rows' index values and names, e.g. "1/a=first 2/bc=second". */
    private static String rows(MibTable table)
    {
        StringBuilder sb = new StringBuilder();
        for (MibTableEntry e : table.getEntryList()) {
            // The index value is appended through its toString, while key and name are cast to
            // OctetString and decoded as UTF-8.
            sb.append(sb.length() == 0 ? "" : " ").append(e.getValue("stubIndex")).append('/')
                    .append(((OctetString) e.getValue("stubKey")).toUTF8String()).append('=').append(((OctetString) e.getValue("stubName")).toUTF8String());
        }
        return sb.toString();
    }

    private static String sysName(MibTable system)
    {
        // Reads the first row, which is the only one in the system group (see the size check in
        // the first test).
        return ((OctetString) system.getEntryAt(0).getValue("sysName")).toUTF8String();
    }

    @Test
    void refreshesOverUdpWithV2cAndV3AndWritesChangedValues() throws Exception
    {
        ClientChannel channel = udp(2000, 1);
        MibTable system = table(channel, props("snmpVersion", "2c", "snmpCommunity", "public"), SYSTEM);
        await(system::refresh);
        assertEquals(1, system.getEntryList().size());
        assertEquals("stub-agent", sysName(system));
        assertEquals(72, ((Integer32) system.getEntryAt(0).getValue("sysServices")).getValue());

        // The version is given here as the Integer 2 rather than the string "2c", and the refresh
        // must still succeed.
        MibTable stub = table(channel, props("snmpVersion", 2, "snmpCommunity", "public"), STUB_ENTRY);
        await(stub::refresh);
        assertEquals("1/a=first 2/bc=second", rows(stub));

        // v3: only the changed value is sent (sysDescr is read-only, a SET of it would fail)
        MibTable v3 = table(channel, V3, SYSTEM, "sysDescr", "sysName");
        await(v3::refresh);
        assertEquals("stub-agent", sysName(v3));
        MibTableEntry entry = v3.getEntryAt(0);
        entry.setValue("sysName", OctetString.valueOf("renamed"));
        await(entry::write);
        // A successful write leaves the entry with no pending changed values.
        assertTrue(entry.getChangedValues().isEmpty());
        // Re-reading through the v2c table shows that the agent itself stored the new name.
        await(system::refresh);
        assertEquals("renamed", sysName(system));
        // Puts the original name back, because every test shares the one agent.
        entry.setValue("sysName", OctetString.valueOf("stub-agent"));
        await(entry::write);
    }

    @Test
    void refreshesOverHttpAfterLogin() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer(USER, PASSWORD)) {
            server.setSnmpAgent(agent);
            HttpClientChannel http = new HttpClientChannel();
            http.setSocket(new Socket("127.0.0.1", server.getPort()));
            http.setReadTimeout(5000);
            // The session handler is set before login is called, since login runs through it.
            http.setSessionHandler(new SnmpOverHttpClientAuthenticator(http, new AuthenticationScheme(USER, PASSWORD.getBytes())));
            SnmpOverHttpChannel channel = new SnmpOverHttpChannel(http);
            // The user name used for SNMPv3 is taken from the login reply, so login must happen
            // before setUsername.
            Map<String, String> login = http.login();
            channel.setUsername(login.get("username"));
            channel.setAuthenticationPassword(PASSWORD.getBytes());
            MibTable stub = table(channel, V3, STUB_ENTRY, "stubName");
            await(stub::refresh);
            assertEquals("1/a=first 2/bc=second", rows(stub));
            channel.close();
        }
    }

    @Test
    void createsAndDestroysRowsThroughRowStatus() throws Exception
    {
        ClientChannel channel = udp(2000, 1);
        Map<String, Object> v1 = props("snmpVersion", "1", "snmpCommunity", "public");
        MibTable insert = table(channel, v1, STUB_ENTRY, "stubStatus", "stubName", "stubIndex", "stubKey");
        MibTableEntry row = insert.createTableEntry();
        row.setValue("stubName", OctetString.valueOf("third"));
        row.setValue("stubIndex", Integer32.valueOf(3));
        // The index stays null until both index columns, stubIndex and stubKey, are set.
        assertNull(row.getIndex());
        row.setValue("stubKey", OctetString.valueOf("xy"));
        // The index is stubIndex 3, then the key "xy" as its length 2 followed by its bytes 120
        // ('x') and 121 ('y').
        assertEquals("3.2.120.121", row.getIndex().toString());
        // Sets the status column to RowStatus createAndGo (4 in SNMPv2-TC); the refresh below then
        // reads the new row as active (1).
        row.setValue("stubStatus", Integer32.valueOf(4));
        await(row::write);

        MibTable stub = table(channel, v1, STUB_ENTRY, "stubName", "stubStatus");
        await(stub::refresh);
        assertEquals("1/a=first 2/bc=second 3/xy=third", rows(stub));
        assertEquals(1, ((Integer32) stub.getEntryAt(2).getValue("stubStatus")).getValue());

        // An entry is built for the existing row's index without reading it, and writing status 6
        // (destroy) removes the row.
        MibTableEntry destroy = insert.createEntry(stub.getEntryAt(2).getIndex());
        destroy.setValue("stubStatus", Integer32.valueOf(6));
        await(destroy::write);
        await(stub::refresh);
        assertEquals("1/a=first 2/bc=second", rows(stub));
    }

    @Test
    void errorsOfTheAgentAndOfTheSyntax() throws Exception
    {
        ClientChannel channel = udp(2000, 1);
        // No snmpVersion is given here, only the community.
        MibTable stub = table(channel, props("snmpCommunity", "public"), STUB_ENTRY, "stubName", "stubValue");
        // The agent has no row with index 9/"zz", so a SET of stubValue there is refused with
        // noCreation, and the error names that variable.
        MibTableEntry missing = stub.createTableEntry(Integer32.valueOf(9), OctetString.valueOf("zz"));
        missing.setValue("stubValue", Integer32.valueOf(5));
        ErrorPduException error = (ErrorPduException) failure(missing::write);
        assertEquals(MibTable.SnmpErrorTag.NO_CREATION, MibTable.SnmpErrorTag.getById(error.getErrorCode()));
        assertEquals("stubValue", error.getErrorVariableName());

        // The value 1001 is rejected by setValue itself, before any request, with the tag
        // "wrongValue".
        MibTableEntry.InvalidValueException invalid = assertThrows(MibTableEntry.InvalidValueException.class,
                () -> missing.setValue("stubValue", Integer32.valueOf(1001)));
        assertEquals("wrongValue", invalid.errorTag.getName());
        // sysName is not a column of stubEntry, so reading it throws rather than returning null.
        assertThrows(AttributeNotDefinedException.class, () -> missing.getValue("sysName"));

        long start = System.nanoTime();
        // The agent does not answer a wrong community, so each of the 3 tries (1 plus 2 retries)
        // waits the full 200 ms before RequestTimeoutException; start is taken before this.
        MibTable silent = table(udp(200, 2), props("snmpCommunity", "wrong"), SYSTEM);
        assertTrue(failure(silent::refresh) instanceof RequestTimeoutException);
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(600), "3 tries of 200 ms");
    }
}
