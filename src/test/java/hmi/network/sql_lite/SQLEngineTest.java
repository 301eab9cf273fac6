/*
 * Runs SQL through a MibConnection over a local SQLTableDataProvider and checks the rows. rows
 * renders each row as its values joined by spaces, each row ending with ";", and a null shows as
 * Null. Every test gets a freshly loaded MIB, tables and statement from connect. httpget paths are
 * answered from a fixed map on the provider, so the XML and JSON functions never touch a network.
 * Error tests feed fixed TransferException and RequestException values into SQLDataProviderAdapter
 * and the provider to check which SQLState or exception type each maps to.
 */
package hmi.network.sql_lite;

import static hmi.network.sql_lite.MibConnectionOcfTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.TransferException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the local SQL engine (SQLDataProviderAdapter, Expression, NavigableResultSetImpl),
 * on the tables of MibConnectionOcfTest; http(...) answers come from the table provider's response
 * map.
 */
class SQLEngineTest {

    /**
     * Replaced before each test, so an update or a created view in one test cannot affect another.
     */
    private MibStatement st;
    /**
     * Kept so sqlStatesOfErrors can call castException on the same provider the statement uses.
     */
    private SQLTableDataProvider provider;

    @BeforeEach
    void connect() throws Exception {
        Mib mib = MibConnectionOcfTest.loadMib();
        provider = new SQLTableDataProvider(new XmlJavaDocHelper(), MibConnectionOcfTest.tables(mib));
        // Keys are the paths that httpget('/d.xml') and httpget('/d.json') ask for; the values are
        // the bodies those calls return.
        Map<String, String> http = new HashMap<>();
        http.put("/d.xml", "<r xmlns=\"urn:x\"><i id=\"1\"><n>a</n></i><i id=\"2\"><n>b</n></i></r>");
        http.put("/d.json", "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]");
        provider.setHttpResponseMap(http);
        st = new MibConnection(provider, mib, null).createStatement();
    }

    private String query(String sql) throws SQLException {
        return rows(st.executeQuery(sql));
    }

    @Test
    void joinsUnionsViewsAndPivot() throws SQLException {
        // p3 has no VLAN, yet the left join keeps it, with the missing name rendered as Null.
        assertEquals("p1 v10;p2 v30;p3 Null;", query("select p.portName, v.vlanName from portEntry p left join vlanEntry v on v.vlanPort = p.portIndex"));
        assertEquals("v10 p1;v20 p1;v30 p2;", query("select v.vlanName, p.portName from vlanEntry v inner join portEntry p on p.portIndex = v.vlanPort"));
        // union drops duplicates: two passes over p1..p3 collapse to one, and only v10 from the
        // third select is appended.
        assertEquals("p1;p2;p3;v10;", query("select portName from portEntry union select portName from portEntry union select vlanName from vlanEntry where vlanId = 10"));
        // union all keeps duplicates, so p1 appears again after p3.
        assertEquals("p1;p2;p3;p1;", query("select portName from portEntry union all select portName from portEntry where portIndex = 1"));
        // execute returns null for a create view statement rather than a result.
        assertEquals(null, st.execute("create view fast as select portIndex, portName from portEntry where portSpeed > 100"));
        // The view's own filter (speed > 100) and the query's filter both apply, leaving only port
        // 3.
        assertEquals("p3;", query("select portName from fast where portIndex = 3"));
        // pivot turns each selected column into a row. The first column names the result columns,
        // so names and speeds come out as two rows of three values.
        assertEquals("p1 p2 p3;100 200 300;", query("select * from pivot('select portIndex, portName, portSpeed from portEntry')"));
        // Columns are labelled with the first column's name plus its value: port 1 gives
        // portIndex_1.
        assertEquals("portIndex_1", st.executeQuery("select * from pivot('select portIndex, portSpeed from portEntry')").getMetaData().getColumnLabel(1));
    }

    @Test
    void whereAndAggregates() throws SQLException {
        assertEquals("p1;p3;", query("select portName from portEntry where in(portIndex, 1, 3)"));
        // and binds tighter than or: portIndex = 1 matches p1, and speed 300 with a name other
        // than p2 matches p3.
        assertEquals("p1;p3;", query("select portName from portEntry where portIndex = 1 or portSpeed = 300 and portName <> 'p2'"));
        // The parentheses keep the or inside: speed 200 with index 2 or 7 leaves only p2.
        assertEquals("p2;", query("select portName from portEntry where portSpeed = 200 and (portIndex = 2 or portIndex = 7)"));
        assertEquals("v40;", query("select vlanName from vlanEntry where vlanPort <> 1 and vlanPort <> 2"));
        // The scalar subquery returns 300, the speed of port 3, so only p3 matches.
        assertEquals("p3;", query("select portName from portEntry where portSpeed = (select portSpeed from portEntry where portIndex = 3)"));
        assertEquals("3;", query("select count(*) from portEntry"));
        assertEquals("2;", query("select count(*) from vlanEntry where vlanPort = 1"));
        // string_agg joins, in row order, only the rows the where clause keeps: speeds 200 and 300
        // give "p2,p3".
        assertEquals("p2,p3;", query("select string_agg(portName, ',') as names from portEntry where portSpeed > 100"));
        assertEquals("6;", query("select portIndex + 5 as n from portEntry where portIndex = 1"));
    }

    @Test
    void xmlAndJsonFunctions() throws SQLException {
        // The def: prefix resolves to the document's default namespace urn:x. Each i element
        // becomes one row holding its id attribute and n child.
        assertEquals("1 a;2 b;", query("select content::xml as content from xmltable('/def:r/def:i' passing httpget('/d.xml') columns id int path '@id', n text path 'def:n')"));
        // The lateral join parses each httpget body as JSON, expands it to rows, and the where
        // clause keeps only a = 2.
        assertEquals("2 y;", query("select * from httpget('/d.json') h cross join lateral json_to_recordset(h.content::json) as r(a int, b text) where a = 2"));
        assertEquals("1 x;2 y;", query("select * from json_to_recordset('[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]') as r(a int, b text)"));
        // json_each returns values as JSON text, so the string x keeps its quotes while 1 does
        // not.
        assertEquals("a 1;b \"x\";", query("select * from json_each('{\"a\":1,\"b\":\"x\"}')"));
        assertEquals("a;b;", query("select * from json_object_keys('{\"a\":1,\"b\":2}')"));
        assertEquals("object;", query("select * from json_typeof('{\"a\":1}')"));
        // Both columns in one row without a from clause: the array has length 3, and ->> returns
        // the nested b value 5 as text.
        assertEquals("3 5;", query("select json_array_length('[1,2,3]'::json) as n, '{\"a\":{\"b\":5}}'::json->'a'->>'b' as v"));
    }

    @Test
    void navigationAndTypedGetters() throws SQLException {
        NavigableResultSet rs = st.executeQuery("select portIndex, portName from portEntry");
        // Before the first next the cursor sits at row 0.
        assertEquals(0, rs.getRow());
        assertTrue(rs.next());
        assertEquals(Integer.valueOf(1), rs.getInt("portIndex"));
        assertEquals("p1", rs.getString("portName"));
        assertEquals(2, rs.findColumn("portName"));
        // absolute is 1-based, so 3 is the last port.
        assertTrue(rs.absolute(3));
        assertEquals(3, rs.getRow());
        assertEquals("p3", rs.getObject(2, String.class));
        // next from the last row returns false.
        assertFalse(rs.next());
        rs.beforeFirst();
        assertTrue(rs.last());
        assertEquals(3, rs.getRow());
        // getFirstEntry and getEntryList filter with a condition string, apart from the cursor
        // position.
        assertEquals("p2", rs.getFirstEntry("portIndex = 2").get("portName"));
        assertEquals(2, rs.getEntryList("portIndex <> 2").size());
        // For the entry of the second row this returns 1, so entry positions count from 0 while
        // getRow() counts from 1.
        assertEquals(1, rs.getRow(rs.getFirstEntry("portIndex = 2")));
        assertNull(rs.getFirstEntry("portIndex = 9"));
        NavigableResultSet json = st.executeQuery("select '{\"a\":[1]}'::json as j");
        json.next();
        assertEquals("{\"a\":[1]}", json.getString("j"));
        // getFirstEntry() with no condition takes the first row, and getLong boxes the speed of
        // port 2 as 200.
        assertEquals(Long.valueOf(200), st.executeQuery("select portSpeed from portEntry where portIndex = 2").getFirstEntry().getLong("portSpeed"));
    }

    /** A channel whose every exchange fails with the given exception. */
    private static ClientChannel failing(TransferException ex) {
        // Calls with no result do nothing and sendRequest returns null; only sendAndReceive
        // throws, so just the synchronous path is tested.
        return new ClientChannel() {
            @Override
            public void setReadTimeout(int millis) {
            }

            @Override
            public MibMessage sendAndReceive(MibMessage msg) throws TransferException {
                throw ex;
            }

            @Override
            public Request sendRequest(MibMessage msg, RequestCallback callback) {
                return null;
            }

            @Override
            public void close() {
            }

            @Override
            public void close(AsyncCallback callback) {
            }
        };
    }

    private static String state(TransferException ex) {
        // Sends an empty HttpTunnelMessage through the failing channel and returns the SQLState of
        // the exception it is turned into.
        return assertThrows(SQLException.class, () -> SQLDataProviderAdapter.sendAndReceive(failing(ex), new HttpTunnelMessage(new byte[0]))).getSQLState();
    }

    @Test
    void sqlStatesOfErrors() throws Exception {
        // The SQLState is chosen by HTTP status: 429 gives 28M01, 503 gives 28M02 and 401 gives
        // 28000. A NOT_CONNECTED transfer gives 08M13.
        assertEquals("28M01", state(new TransferException(429)));
        assertEquals("28M02", state(new TransferException(503)));
        assertEquals("28000", state(new TransferException(401)));
        assertEquals("08M13", state(new TransferException(TransferException.Type.NOT_CONNECTED, null)));
        // The provider maps request errors by status too: 400 gives 28M03 and 401 gives 28000. A
        // timeout becomes an SQLTimeoutException.
        assertEquals("28M03", provider.castException(new RequestException(400)).getSQLState());
        assertEquals("28000", provider.castException(new RequestException(401)).getSQLState());
        assertTrue(provider.castException(new RequestTimeoutException(null)) instanceof SQLTimeoutException);
        // A JSON-RPC reply with an error member is thrown as SQLJsonRequestException, and the
        // error code 10006 is kept as its error code.
        SQLJsonRequestException json = assertThrows(SQLJsonRequestException.class, () -> new SQLSyncJsonRpcDataProvider(null, new XmlJavaDocHelper(), null)
                .checkReceivedMessage("{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":10006,\"message\":\"not found\"}}"));
        assertEquals(10006, json.getErrorCode());
        // A text value for the numeric column portSpeed is refused before anything is written,
        // with the WRONG_DATA_TYPE vendor code.
        SQLDataException wrongType = assertThrows(SQLDataException.class, () -> st.execute("update portEntry set portSpeed = 'fast' where portIndex = 1"));
        assertEquals(VendorCodeError.Error.WRONG_DATA_TYPE.getCode(), wrongType.getErrorCode());
        PreparedMibStatement prepared = st.connection.prepareStatement("select portName from portEntry where portIndex = ?");
        // The statement has one placeholder, so binding index 2 is out of range and gives 07009.
        assertEquals("07009", assertThrows(SQLException.class, () -> prepared.setInt(2, 1)).getSQLState());
        // A URL that names no known driver gives a feature-not-supported exception.
        assertThrows(SQLFeatureNotSupportedException.class, () -> MibConnection.getConnection("jdbc:nothing:", new AuthenticationScheme(null, null), new HashMap<>()));
    }

    @Test
    void nullValuesNumbersAndNestedJsonArrays() throws SQLException {
        assertEquals("1 Null;", query("select 1 as a, null as b"));
        // ->> takes one key and #>> follows the path {a,b}; both return the number as text.
        assertEquals("1.5 2.25;", query("select '{\"a\":1.5}'::json->>'a' as v, '{\"a\":{\"b\":2.25}}'::json#>>'{a,b}' as w"));
        // The inner call yields the two inner arrays and the outer call their objects, so two
        // levels flatten to rows 1 and 2.
        assertEquals("1;2;", query("select json_array_elements(json_array_elements('[[{\"a\":{\"b\":1}}],[{\"a\":{\"b\":2}}]]'::json))->'a'->>'b' as v"));
        // The second element has no x, so ->'x' yields nothing for it and only 1 remains.
        assertEquals("1;", query("select json_array_elements(json_array_elements('[{\"x\":[{\"a\":1}]},{\"y\":2}]'::json)->'x')->>'a' as v"));
        // string_agg skips the record that has no b, giving "x,z" rather than three parts.
        assertEquals("x,z;", query("select string_agg(b, ',') as s from json_to_recordset('[{\"a\":1,\"b\":\"x\"},{\"a\":2},{\"a\":3,\"b\":\"z\"}]') as r(a int, b text)"));
    }

    @Test
    void qualifiedColumnOfSelectAndBytesAsText() throws Exception {
        SelectStmt select = st.connection.getSQLProcessor().computeSingleChecked("select portEntry.portName from portEntry", SelectStmt.class);
        // The qualified select item portEntry.portName resolves to the plain column name.
        assertEquals("portName", SQLUtils.partOfTable(st.connection, select, "portEntry", new Pair("portEntry.portName", "x")).getName());

        // A minimal MIB with one table indexed by rawIndex and one OCTET STRING column, rawData.
        String raw = "<Mibs><MIB name=\"TEST-RAW-MIB\"><ObjectIdentifier name=\"testRaw\" parent=\"experimental\" oid=\"1.3.6.1.3.98\"/>"
                + "<ObjectType name=\"rawTable\" parent=\"testRaw\" oid=\"1.3.6.1.3.98.1\" access=\"not-accessible\"/>"
                + "<ObjectType name=\"rawEntry\" parent=\"rawTable\" oid=\"1.3.6.1.3.98.1.1\" access=\"not-accessible\"><Index name=\"rawIndex\"/></ObjectType>"
                + "<ObjectType name=\"rawIndex\" parent=\"rawEntry\" oid=\"1.3.6.1.3.98.1.1.1\" access=\"not-accessible\"><Syntax type=\"Integer32\"/></ObjectType>"
                + "<ObjectType name=\"rawData\" parent=\"rawEntry\" oid=\"1.3.6.1.3.98.1.1.2\" access=\"read-only\"><Syntax type=\"OCTET STRING\"/></ObjectType>"
                + "</MIB></Mibs>";
        Mib mib = new Mib();
        // The loader returns the same XML for any MIB name it is asked for.
        MibUtils.load(mib, name -> new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)), "TEST-RAW-MIB");
        MibTable table = new MibTable(mib, new ObjectName("rawEntry", "TEST-RAW-MIB"));
        MibTableEntry entry = table.createTableEntry(Integer32.valueOf(1));
        entry.setValue("rawData", new OctetString(new byte[] {0x0a, (byte) 0xf0}));
        table.addEntry(entry);
        MibStatement raws = new MibConnection(new SQLTableDataProvider(new XmlJavaDocHelper(), new ArrayList<>(Arrays.asList(table))), mib, null).createStatement();
        // to_string prints each byte as two lowercase hex digits, separated by spaces: 0x0a, 0xf0
        // gives "0a f0".
        assertEquals("0a f0;", rows(raws.executeQuery("select to_string(rawData) as s from rawEntry")));
    }
}
